/*
 * Before each test, builds a release folder and an ad file in a temporary root and serves them
 * over HTTPS on port 443 through ReleaseService. The tests then drive the bridge calls
 * checkRelease, checkAd and installUpdate and read the answers with Page.await. The server is
 * stopped after every test. The shadows named in Config are active in all tests of this class, and
 * the install tests also register the app with the release's signer and the install permission.
 */
package de.galdalio.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.util.apk.ShadowMemoryMappedFileDataSource;

import com.sun.net.httpserver.HttpsServer;

import de.galdalio.mobile.UpdateResultReceiver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.ReleaseService;

/** Jobs 7, 8 and 9 against the stand-in in stubs/, reached as central.example and hub.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowArchiveSigningInfo.class})
public class ReleaseServicesTest {
    // Prebuilt inputs: the version-2 APK, the signer certificate and the server keystore.
    private static final Path BUILT = Path.of("target/stub");
    // The ad JSON is stored verbatim; discoverCardShowsTheStoredAd expects this exact string back.
    private static final String AD = "{\"title\":\"Vorlagen\",\"text\":\"Neue Vorlagen für Rechnungen.\","
            + "\"link\":\"https://example.org/vorlagen\"}";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer service;
    private Path apk;
    private byte[] signer;

    @Before
    public void publish() throws Exception {
        // Layout under the served root: releases/afforddocuments for the APK and its properties,
        // and ads for the discover file.
        Path release = folder.newFolder("releases", "afforddocuments").toPath();
        apk = Files.copy(BUILT.resolve("afforddocuments-2.apk"), release.resolve("afforddocuments-2.apk"));
        signer = Files.readAllBytes(BUILT.resolve("signer.crt"));
        // signerSha256 is the hex digest of the certificate bytes, the same bytes
        // installedWithSigner gives the installed package. versionCode 2 is the version that
        // installUpdate is called with.
        Files.writeString(release.resolve("release.properties"), "file=afforddocuments-2.apk\n"
                + "versionCode=2\nversion=1.1\npackageId=de.galdalio.documents\nchannel=direct-beta\n"
                + "signerSha256=" + sha256(signer) + "\n");
        Files.writeString(folder.newFolder("ads").toPath().resolve("afforddocuments-discover.json"), AD);
        // The keystore at server.p12 and its password serve TLS on port 443.
        service = ReleaseService.start(folder.getRoot().toPath(), BUILT.resolve("server.p12"),
                "changeit".toCharArray(), 443);
    }

    @After
    public void stop() {
        // A zero delay stops the server at once.
        service.stop(0);
    }

    private static String sha256(byte[] data) throws Exception {
        // HexFormat.of() yields lowercase hex without separators, the form written into
        // release.properties.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    public void releaseCheckReadsThePublishedRelease() throws Exception {
        Page page = Page.launch();
        page.call("checkRelease");
        JSONObject release = new JSONObject(page.await("onAffordDocumentsRelease").getString(0));
        assertEquals("afforddocuments", release.getString("appId"));
        JSONObject android = release.getJSONObject("platforms").getJSONObject("android");
        assertEquals(2, android.getInt("versionCode"));
        // The reported digest must equal the SHA-256 of the APK file as published.
        assertEquals(sha256(Files.readAllBytes(apk)), android.getString("sha256"));
        assertEquals("https://hub.example/downloads/afforddocuments/afforddocuments-2.apk", android.getString("url"));

        // With the server down, the check answers with an empty string instead of release JSON.
        service.stop(0);
        page.call("checkRelease");
        assertEquals("", page.await("onAffordDocumentsRelease").getString(0));
    }

    @Test
    public void discoverCardShowsTheStoredAd() throws Exception {
        Page page = Page.launch();
        page.call("checkAd");
        assertEquals(AD, page.await("onAffordDocumentsAd").getString(0));
    }

    /** The installed app as a device has it: the release's signer and the install permission. */
    private void installedWithSigner(Page page) throws Exception {
        PackageManager packages = page.activity.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(page.activity.getPackageName(), 0);
        // The signatures are set to the certificate bytes, so the installed signer's digest equals
        // signerSha256. Installing the info then replaces the app's package entry.
        installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(
                new Signature[] {new Signature(signer)});
        shadowOf(packages).installPackage(installed);
        shadowOf(packages).setCanRequestPackageInstalls(true);
    }

    private static String outcome(Page page) throws Exception {
        JSONArray status;
        // A true second argument marks an intermediate status, so the loop returns the text of the
        // first status whose second argument is false.
        do status = page.await("onAffordUpdateStatus"); while (status.getBoolean(1));
        return status.getString(0);
    }

    @Test
    public void installsTheUpdate() throws Exception {
        Page page = Page.launch();
        installedWithSigner(page);
        PackageInstaller installer = page.activity.getPackageManager().getPackageInstaller();
        page.call("installUpdate", 2);
        // This intent must match the one the app uses, because FLAG_NO_CREATE only returns an
        // existing PendingIntent, with the session id as request code. The wait ends once a
        // session exists and the app has registered its reply for it.
        Intent result = new Intent(page.activity, UpdateResultReceiver.class)
                .setAction("de.galdalio.mobile.UPDATE_RESULT");
        PendingIntent[] reply = new PendingIntent[1];
        page.waitUntil(() -> !installer.getAllSessions().isEmpty() && (reply[0] = PendingIntent.getBroadcast(
                page.activity, installer.getAllSessions().get(0).getSessionId(), result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)) != null);
        int session = installer.getAllSessions().get(0).getSessionId();

        // The installer asks for the user's confirmation; it is started once the activity is resumed.
        page.controller.pause();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The reply emulates the installer asking for the user's confirmation, with the confirm
        // intent as EXTRA_INTENT.
        reply[0].send(page.activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        JSONArray status = page.await("onAffordUpdateStatus");
        while (!status.getString(0).startsWith("Bestätige")) status = page.await("onAffordUpdateStatus");
        assertEquals("Bestätige das Update im Android-Dialog.", status.getString(0));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        page.controller.resume();
        assertEquals(confirm.getAction(), shadowOf(page.activity).getNextStartedActivity().getAction());

        // A success status for the same session ends the flow with the final message.
        reply[0].send(page.activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Update installiert.", outcome(page));
    }

    @Test
    public void updateErrors() throws Exception {
        Page page = Page.launch();
        // Without installedWithSigner the app may not request installs, so it answers with a
        // message and opens the unknown-sources settings for its own package.
        page.call("installUpdate", 2);
        assertEquals("Erlaube Android die Installation aus dieser App. Tippe danach erneut auf "
                + "„Update installieren“.", outcome(page));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:de.galdalio.documents", settings.getDataString());

        installedWithSigner(page);
        // Version 3 differs from the published versionCode 2, so the app refuses before
        // downloading.
        page.call("installUpdate", 3);
        assertEquals("Die freigegebene Version hat sich geändert. Prüfe erneut auf Updates.", outcome(page));

        // The page checks first, so the release is published; then the file changes on the server.
        page.call("checkRelease");
        page.await("onAffordDocumentsRelease");
        // After the check has published the digest, four bytes are appended to the APK, so the
        // downloaded file no longer matches. The session list stays empty and the activity stays
        // open.
        Files.write(apk, new byte[] {'P', 'K', 3, 4}, java.nio.file.StandardOpenOption.APPEND);
        page.call("installUpdate", 2);
        assertEquals("Prüfsumme des Downloads stimmt nicht.", outcome(page));
        assertTrue(page.activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(page.activity.isFinishing());
    }
}
