/*
 * Wraps a launched MainActivity's controller together with its WebView and the object registered
 * as AffordDocumentsAndroid. call invokes a bridge method reflectively and then pump runs the main
 * looper, queuing each newly evaluated script. await and waitUntil consume that queue, so a test
 * calls first and awaits afterwards. The scripts queue and seen are shared by these methods for
 * the Page's whole life.
 */
package de.galdalio.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * MainActivity as the launcher intent starts it, driven as its page drives it: calls into the
 * bridge AffordDocumentsAndroid, and the window.on… scripts that the shell evaluates in return.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    private final Object bridge;
    /**
     * FIFO of evaluated scripts that no await has consumed yet.
     */
    private final Deque<String> scripts = new ArrayDeque<>();
    /**
     * Last script recorded. It is compared by identity, so only a different String object counts
     * as new.
     */
    private String seen;

    static Page launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.galdalio.documents");
        // The launcher intent must resolve to MainActivity; setup runs it through create, start
        // and resume.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return new Page(Robolectric.buildActivity(MainActivity.class, launcher).setup());
    }

    Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // The WebView must be the first child of the content view, or the cast fails.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("AffordDocumentsAndroid");
    }

    Object call(String name, Object... args) throws Exception {
        // A method matches on name and argument count only, and the first declared match is
        // invoked. The pump that follows captures scripts from posted work before the method
        // returns.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                pump();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper's tasks one at a time and keeps each script the shell evaluates. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            // Only the last evaluated script is visible, so it is checked before every task. If
            // one task evaluates two scripts, only the second is kept.
            String last = shadowOf(web).getLastEvaluatedJavascript();
            if (last != null && last != seen) scripts.add(seen = last);
            // Idleness is tested after recording, so the script of the final task is not missed.
            if (looper.isIdle()) return;
            looper.runOneTask();
        } while (true);
    }

    /** Pumps the main looper, while background threads post to it, until the condition holds. */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 30-second deadline. Each round pumps, tests the condition and sleeps 10 ms so
        // background threads can post; a timeout names the last script seen.
        long end = System.currentTimeMillis() + 30_000;
        for (pump(); !condition.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end) fail("timed out after " + seen);
            Thread.sleep(10);
        }
    }

    /** The arguments of the next window.<callback>(…) call that the shell evaluates. */
    JSONArray await(String callback) throws Exception {
        String prefix = "window." + callback + "(";
        String[] found = new String[1];
        // Non-matching scripts are polled off the queue and dropped, so callbacks for other names
        // that arrive first are lost to later awaits.
        waitUntil(() -> {
            while (found[0] == null && !scripts.isEmpty()) {
                String script = scripts.poll();
                if (script.startsWith(prefix)) found[0] = script;
            }
            return found[0] != null;
        });
        // The prefix and the final character are cut, and the rest is wrapped in brackets. For
        // example, window.cb("a",false) becomes the array ["a",false]. This assumes the script
        // ends with ")".
        return new JSONArray("[" + found[0].substring(prefix.length(), found[0].length() - 1) + "]");
    }

    WebResourceResponse get(String method, String url) {
        // The request is marked as not for the main frame, as asset and image fetches are.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(method, url, false));
    }

    static byte[] bytes(InputStream input) throws Exception {
        // try-with-resources closes the stream that was passed in after reading it fully.
        try (InputStream in = input) { return in.readAllBytes(); }
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        // A fixed request: no redirect, a user gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
