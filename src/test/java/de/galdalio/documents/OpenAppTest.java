package de.galdalio.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: open the app from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    /** The launcher intent starts MainActivity; returns its WebView. */
    static WebView launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.galdalio.documents");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebResourceResponse get(WebView web, String method, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(method, url, false));
    }

    static byte[] bytes(InputStream input) throws Exception {
        try (InputStream in = input) { return in.readAllBytes(); }
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void opensThePageAndServesOnlyItsAssets() throws Exception {
        WebView web = launch();
        MainActivity activity = (MainActivity) web.getContext();
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());

        byte[] page = bytes(activity.getAssets().open("web/index.html"));
        for (String url : new String[] {"https://appassets.androidplatform.net/index.html",
                "https://appassets.androidplatform.net/"}) {
            WebResourceResponse served = get(web, "GET", url);
            assertEquals("text/html", served.getMimeType());
            assertArrayEquals(page, bytes(served.getData()));
        }
        // Every listed asset, the OCR files from npm among them, is in the resource APK and served.
        Field assets = MainActivity.class.getDeclaredField("ASSETS");
        assets.setAccessible(true);
        for (Object name : (Set<?>) assets.get(null)) {
            assertTrue(name.toString(), bytes(get(web, "GET",
                    "https://appassets.androidplatform.net/" + name).getData()).length > 0);
        }
        for (String[] refused : new String[][] {
                {"GET", "https://appassets.androidplatform.net/secret.txt"},
                {"GET", "https://appassets.androidplatform.net/%69ndex.html"},
                {"POST", "https://appassets.androidplatform.net/index.html"},
                {"GET", "https://example.org/index.html"}}) {
            assertEquals(refused[1], 403, get(web, refused[0], refused[1]).getStatusCode());
        }

        // A main-frame https link to another host opens outside the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("GET", "https://example.org/hilfe", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/hilfe", view.getDataString());
    }

    @Test
    public void backKeyAsksThePage() {
        WebView web = launch();
        MainActivity activity = (MainActivity) web.getContext();
        activity.onBackPressed();
        assertEquals("window.onAffordDocumentsBack && window.onAffordDocumentsBack()",
                shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void confirmShowsADialog() {
        WebView web = launch();
        boolean[] answers = new boolean[2];
        for (int index = 0; index < 2; index++) {
            int slot = index;
            JsResult result = new JsResult(done -> answers[slot] = done.getResult());
            assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web,
                    "https://appassets.androidplatform.net/index.html", "Seite entfernen?", result));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Seite entfernen?", shadowOf(dialog).getMessage());
            dialog.getButton(index == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                    .performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(answers[0]);
        assertFalse(answers[1]);
    }
}
