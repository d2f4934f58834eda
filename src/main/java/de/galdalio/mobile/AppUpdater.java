/*
 * Checks the update service for a newer release of this app's Android build, downloads the APK on
 * a worker thread and hands it to the system package installer. The downloaded file must match the
 * offered version, the SHA-256 hash from the release data, the installed package name and the
 * installed app's exact set of signing certificates. The installer's result comes back as a
 * broadcast through UpdateResultReceiver into the static receive, which finds the live instance
 * through a weak reference. A confirmation request is held until resume reports the activity as
 * visible. The run state (busy, sessionId, confirmation) is changed only inside runOnUiThread or
 * from the receiver callback.
 */
package de.galdalio.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Nimmt nur den bereits freigegebenen Android-Build aus dem Beta-Kanal entgegen. Downloads
 * bleiben dann innerhalb fester Adressen des Update-Dienstes, Größen bleiben begrenzt, und die
 * SHA-256-Prüfsumme plus Signaturvergleich kontrollieren die Datei vor der Systeminstallation.
 */
public final class AppUpdater {
    /**
     * Gets every status text; checking is true while work or a confirmation is pending and false
     * once a run ends or needs the user to act first.
     */
    public interface Reporter { void update(String message, boolean checking); }

    private static final String HUB = "https://hub.example";
    /**
     * 75 MiB, which is 78,643,200 bytes; checked against both the declared Content-Length and the
     * bytes actually read.
     */
    private static final long MAX_APK_BYTES = 75L * 1024L * 1024L;
    /**
     * Set on the PendingIntent given to the installer; receive ignores broadcasts with any other
     * action.
     */
    static final String ACTION = "de.galdalio.mobile.UPDATE_RESULT";
    /**
     * Holds the most recently constructed instance without keeping its activity alive; once it is
     * collected, receive can only abandon waiting sessions.
     */
    private static WeakReference<AppUpdater> active = new WeakReference<>(null);
    private final Activity activity;
    private final String appId;
    private final Reporter reporter;
    /**
     * Set in start and cleared only by finish, so a second tap while a run is in progress does
     * nothing.
     */
    private boolean busy;
    private boolean resumed;
    private Intent confirmation;
    /**
     * -1 means no committed session; receive drops results whose session id differs, such as
     * results from an earlier run.
     */
    private int sessionId = -1;

    public AppUpdater(Activity activity, String appId, Reporter reporter) {
        this.activity = activity;
        this.appId = appId;
        this.reporter = reporter;
        // Replaces any earlier instance, so results for that instance's sessions no longer match
        // and are ignored.
        active = new WeakReference<>(this);
    }

    /**
     * Delivers a confirmation that arrived while the activity was paused.
     */
    public void resume() {
        resumed = true;
        showConfirmation();
    }

    public void pause() {
        resumed = false;
    }

    /**
     * The expectedVersionCode is the version the user was offered; the run aborts if the service
     * now reports a different one.
     */
    public void start(int expectedVersionCode) {
        activity.runOnUiThread(() -> {
            if (busy) return;
            // Returns without setting busy, so the user can tap again after granting the
            // permission in settings.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                reporter.update("Erlaube Android die Installation aus dieser App. Tippe danach erneut auf „Update installieren“.", false);
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException error) {
                    reporter.update("Öffne die Android-Einstellungen und erlaube dieser App das Installieren von Updates.", false);
                }
                return;
            }
            busy = true;
            reporter.update("Das Update wird in der App heruntergeladen …", true);
            // Network and file work stays off the UI thread; every path through downloadAndInstall
            // ends in finish or hands off to the installer.
            new Thread(() -> downloadAndInstall(expectedVersionCode), "Afford17-Update").start();
        });
    }

    private HttpsURLConnection open(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Without redirects a 3xx answer reaches the caller as a non-200 code and is rejected, so
        // requests never leave the given URL.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Fetches the release record, limits it to 64 KiB, checks that it names this appId and returns
     * its platforms.android object; missing keys raise JSONException, which leads to the generic
     * error text.
     */
    private JSONObject release() throws Exception {
        HttpsURLConnection connection = open(HUB + "/api/apps/releases/" + appId);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Versionsdienst nicht erreichbar.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The limit is checked before writing. For example, 64,000 bytes already
                    // buffered plus a 2,048-byte read gives 66,048, which is over 65,536 and
                    // throws.
                    if (output.size() + read > 64 * 1024) throw new IOException("Versionsdaten sind ungültig.");
                    output.write(buffer, 0, read);
                }
                JSONObject payload = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                if (!appId.equals(payload.optString("appId"))) throw new IOException("Update gehört zu einer anderen App.");
                return payload.getJSONObject("platforms").getJSONObject("android");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * From Android P the long version code is used, which also covers the major part; older
     * releases only have the int field.
     */
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * Hashes each signing certificate to lowercase hex and sorts the results, so binarySearch and
     * Arrays.equals compare sets without depending on order.
     */
    private static String[] signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException("Signatur fehlt.");
        String[] result = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            result[index] = hex(MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray()));
        }
        Arrays.sort(result);
        return result;
    }

    /**
     * Two lowercase digits per byte, high nibble first. Byte 0xAB (-85) masks to 171, 171 >>> 4 is
     * 10 ('a') and 171 & 0x0f is 11 ('b'), giving "ab". Without the mask, sign extension would
     * give a wrong digit.
     */
    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (byte value : data) {
            result.append(Character.forDigit((value & 0xff) >>> 4, 16));
            result.append(Character.forDigit(value & 0x0f, 16));
        }
        return result.toString();
    }

    private void downloadAndInstall(int expectedVersionCode) {
        File apk = null;
        int createdSession = -1;
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        try {
            JSONObject android = release();
            String ownPackage = activity.getPackageName();
            PackageInfo installed = activity.getPackageManager().getPackageInfo(ownPackage, signatureFlags());
            long remoteVersion = android.getInt("versionCode");
            // The remote build must be newer than the installed one, equal to the offered code,
            // for this package and on the direct-beta channel.
            if (remoteVersion <= version(installed) || remoteVersion != expectedVersionCode
                    || !ownPackage.equals(android.optString("packageId"))
                    || !"direct-beta".equals(android.optString("channel"))) {
                throw new IOException("Die freigegebene Version hat sich geändert. Prüfe erneut auf Updates.");
            }
            String url = android.getString("url");
            String allowedPrefix = HUB + "/downloads/" + appId + "/";
            // Only a single file-name segment ending in .apk is accepted under this app's download
            // folder; "/" is outside the character class, so a URL such as .../x/y.apk fails.
            if (!url.startsWith(allowedPrefix)
                    || !url.substring(allowedPrefix.length()).matches("[A-Za-z0-9._-]+\\.apk")) {
                throw new IOException("Die Download-Adresse ist ungültig.");
            }
            String expectedHash = android.getString("sha256").toLowerCase(Locale.ROOT);
            String expectedSigner = android.getString("signerSha256").toLowerCase(Locale.ROOT);
            String[] installedSigners = signers(installed);
            // The hash must be exactly 64 hex digits after lowercasing, and the release's signer
            // must be one of the installed signers (binarySearch relies on the sorted array).
            if (!expectedHash.matches("[0-9a-f]{64}") || Arrays.binarySearch(installedSigners, expectedSigner) < 0) {
                throw new IOException("Prüfsumme oder Signatur des Updates ist ungültig.");
            }
            // Created in the app cache and deleted in the finally block on every path.
            apk = File.createTempFile("afford-update-", ".apk", activity.getCacheDir());
            download(url, apk, expectedHash);
            notifyStatus("Prüfe die Signatur und bereite Android-Installation vor …", true);
            // Reads the archive's manifest and signers without installing it, then requires the
            // same package, version code, version name and full signer set as the installed app.
            PackageInfo downloaded = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), signatureFlags());
            if (downloaded == null || !ownPackage.equals(downloaded.packageName)
                    || remoteVersion != version(downloaded)
                    || !android.getString("version").equals(downloaded.versionName)
                    || !Arrays.equals(installedSigners, signers(downloaded))) {
                throw new IOException("Das Paket passt nicht zur installierten App.");
            }

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(ownPackage);
            params.setSize(apk.length());
            // From Android S this asks the system to always show its confirmation dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            createdSession = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(createdSession)) {
                // Streams must be closed before the session is committed.
                try (FileInputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[32768];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output);
                }
                int finalSession = createdSession;
                // Posted to the UI thread before commit, so that receive can match the installer's
                // result to this run.
                activity.runOnUiThread(() -> sessionId = finalSession);
                Intent result = new Intent(activity, UpdateResultReceiver.class).setAction(ACTION);
                int mutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                // Using the session id as request code keeps one PendingIntent per session; the
                // mutable flag on S and later lets the installer add its status extras.
                PendingIntent pending = PendingIntent.getBroadcast(activity, createdSession, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | mutability);
                session.commit(pending.getIntentSender());
            }
            // The session is committed, so the catch below must not abandon it.
            createdSession = -1;
        } catch (Exception error) {
            // Abandons a session that was created but not committed.
            if (createdSession >= 0) {
                try { installer.abandonSession(createdSession); } catch (RuntimeException ignored) {}
            }
            // Own IOException texts are shown as they are. Socket errors, timeouts (a
            // SocketTimeoutException is an InterruptedIOException), JSON errors and other
            // exceptions get the generic retry text.
            finish(error instanceof IOException && error.getMessage() != null
                    && !(error instanceof SocketException) && !(error instanceof InterruptedIOException)
                    ? error.getMessage() : "Das Update konnte nicht installiert werden. Versuche es erneut.");
        } finally {
            if (apk != null) apk.delete();
        }
    }

    /**
     * A missing Content-Length (-1) passes the first check, and the running total still enforces
     * the cap. Every chunk is hashed and written, and an empty body or a hash mismatch throws.
     */
    private void download(String url, File target, String expectedHash) throws Exception {
        HttpsURLConnection connection = open(url);
        long total = 0;
        try {
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > MAX_APK_BYTES) {
                throw new IOException("Das Update konnte nicht heruntergeladen werden.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[32768];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    if (total > MAX_APK_BYTES) throw new IOException("Das Update ist zu groß.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            if (total == 0 || !expectedHash.equals(hex(digest.digest()))) {
                throw new IOException("Prüfsumme des Downloads stimmt nicht.");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs from UpdateResultReceiver; the status defaults to failure when the extra is absent.
     */
    static void receive(Context context, Intent result) {
        if (!ACTION.equals(result.getAction())) return;
        AppUpdater updater = active.get();
        int receivedSession = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (updater == null || updater.sessionId != receivedSession) {
            // With no live instance, a session waiting for the user is abandoned rather than left
            // open; other unmatched results are ignored.
            if (updater == null && receivedSession >= 0 && status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                try { context.getPackageManager().getPackageInstaller().abandonSession(receivedSession); }
                catch (RuntimeException ignored) {}
            }
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // EXTRA_INTENT carries the system activity that asks the user to confirm.
            updater.confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (updater.confirmation == null) {
                updater.finish("Android konnte die Installationsbestätigung nicht öffnen.");
                return;
            }
            updater.reporter.update("Bestätige das Update im Android-Dialog.", true);
            updater.showConfirmation();
        } else {
            updater.finish(status == PackageInstaller.STATUS_SUCCESS ? "Update installiert."
                    : status == PackageInstaller.STATUS_FAILURE_ABORTED ? "Installation abgebrochen. Du kannst das Update erneut starten."
                    : "Android konnte das Update nicht installieren. Versuche es erneut.");
        }
    }

    /**
     * Clears confirmation before starting it so the dialog opens once; if it cannot start, the
     * session is abandoned and the run ends.
     */
    private void showConfirmation() {
        if (!resumed || confirmation == null || activity.isFinishing() || activity.isDestroyed()) return;
        Intent next = confirmation;
        confirmation = null;
        try { activity.startActivity(next); }
        catch (RuntimeException error) {
            try { activity.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
            catch (RuntimeException ignored) {}
            finish("Android konnte die Installationsbestätigung nicht öffnen.");
        }
    }

    /**
     * Needed because downloadAndInstall runs on the worker thread.
     */
    private void notifyStatus(String message, boolean checking) {
        activity.runOnUiThread(() -> reporter.update(message, checking));
    }

    /**
     * Resets all run state on the UI thread, which lets start accept a new run.
     */
    private void finish(String message) {
        activity.runOnUiThread(() -> {
            busy = false;
            confirmation = null;
            sessionId = -1;
            reporter.update(message, false);
        });
    }
}
