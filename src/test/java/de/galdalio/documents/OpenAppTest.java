/*
 * Launches MainActivity through Page and checks its WebView shell: the start URL, which requests
 * the request interceptor answers with asset bytes and which with 403, the hand-off of foreign
 * links to another app, surviving a rotation, routing the back key through the page, and confirm
 * dialogs. Every test starts from Page.launch and then calls the WebView's clients directly
 * through their shadows, so no page script runs.
 */
package de.galdalio.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: open the app from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void opensThePageAndServesOnlyItsAssets() throws Exception {
        Page page = Page.launch();
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(page.web).getLastLoadedUrl());

        // Reference bytes from the packaged web/index.html; both the file URL and the bare root
        // must serve exactly these, so the root maps to index.html.
        byte[] index = Page.bytes(page.activity.getAssets().open("web/index.html"));
        for (String url : new String[] {"https://appassets.androidplatform.net/index.html",
                "https://appassets.androidplatform.net/"}) {
            WebResourceResponse served = page.get("GET", url);
            assertEquals("text/html", served.getMimeType());
            assertArrayEquals(index, Page.bytes(served.getData()));
        }
        // Every listed asset, the OCR files from npm among them, is in the resource APK and served.
        Field assets = MainActivity.class.getDeclaredField("ASSETS");
        assets.setAccessible(true);
        for (Object name : (Set<?>) assets.get(null)) {
            assertTrue(name.toString(), Page.bytes(page.get("GET",
                    "https://appassets.androidplatform.net/" + name).getData()).length > 0);
        }
        // Refused cases: an unlisted file, a percent-encoded path that would decode to index.html
        // but is not decoded into a match, a POST, and a foreign host. Each must get 403, and the
        // URL is the failure message.
        for (String[] refused : new String[][] {
                {"GET", "https://appassets.androidplatform.net/secret.txt"},
                {"GET", "https://appassets.androidplatform.net/%69ndex.html"},
                {"POST", "https://appassets.androidplatform.net/index.html"},
                {"GET", "https://example.org/index.html"}}) {
            assertEquals(refused[1], 403, page.get(refused[0], refused[1]).getStatusCode());
        }

        // A main-frame https link to another host opens outside the app.
        assertTrue(shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web,
                Page.request("GET", "https://example.org/hilfe", true)));
        // Returning true above keeps the WebView from loading the link; instead the activity
        // starts an ACTION_VIEW intent carrying the same URL.
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/hilfe", view.getDataString());
    }

    @Test
    public void turningThePhoneKeepsThePage() {
        // The page holds the document's pages only in its WebView, so a rotation must not recreate it.
        Page page = Page.launch();
        // Adding the land qualifier and then calling configurationChange emulates a rotation.
        // assertSame shows the controller still holds the first activity, so no recreation
        // happened.
        RuntimeEnvironment.setQualifiers("+land");
        page.controller.configurationChange();
        assertSame(page.activity, page.controller.get());
        assertFalse(shadowOf(page.web).wasDestroyCalled());
    }

    @Test
    public void backKeyAsksThePage() {
        Page page = Page.launch();
        // Back only asks the page; the answer arrives through the evaluation callback. "true"
        // means the page handled it, and the task stays in front.
        page.activity.onBackPressed();
        assertEquals("window.onAffordDocumentsBack && window.onAffordDocumentsBack()",
                shadowOf(page.web).getLastEvaluatedJavascript());
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        page.activity.onBackPressed();
        // A "null" answer, as from a page without the handler, moves the task to the back.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void confirmShowsADialog() {
        Page page = Page.launch();
        // Slot 0 clicks the positive button and slot 1 the negative one; each JsResult writes its
        // confirm or cancel outcome into its own slot.
        boolean[] answers = new boolean[2];
        for (int index = 0; index < 2; index++) {
            int slot = index;
            JsResult result = new JsResult(done -> answers[slot] = done.getResult());
            // Returning true tells the WebView that the app shows the dialog itself and will
            // answer the result.
            assertTrue(shadowOf(page.web).getWebChromeClient().onJsConfirm(page.web,
                    "https://appassets.androidplatform.net/index.html", "Seite entfernen?", result));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Seite entfernen?", shadowOf(dialog).getMessage());
            dialog.getButton(index == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                    .performClick();
            // Idling the main looper runs the click handling the button posted, so the slot is
            // filled before the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(answers[0]);
        assertFalse(answers[1]);
    }
}
