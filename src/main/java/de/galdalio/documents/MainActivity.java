/*
 * Hosts a single-page web app in a WebView and connects it to Android for scanning photos,
 * importing PDFs, saving generated PDFs, copying recognized text and fetching release and ad
 * metadata. Every page request is intercepted: allow-listed bundled assets, staged scan images and
 * the one imported PDF are streamed from the app under fixed paths on a virtual https origin, and
 * anything else gets an empty 403. The page calls native code through the Bridge object, whose
 * calls hop to the UI thread and start the camera or system pickers. Results arrive in
 * onActivityResult, are staged on worker threads, and go back to the page by evaluating window
 * callbacks. Scan progress survives activity recreation through the saved instance state.
 */
package de.galdalio.documents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.galdalio.mobile.AppUpdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base URL for getMetadata; only fixed API paths are appended to it.
     */
    private static final String CENTRAL = "https://central.example";
    /**
     * Virtual origin the page is loaded from; local() accepts only this host over https on the
     * default port.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Path prefixes under the virtual origin; whatever follows the prefix is treated as the scan
     * or PDF id.
     */
    private static final String SCAN_PATH = "/scan-input/";
    private static final String PDF_PATH = "/pdf-input/";
    /**
     * 64 MiB (67,108,864 bytes) cap on an exported PDF draft, checked in appendPdf before each
     * chunk is written.
     */
    private static final long MAX_PDF_BYTES = 64L * 1024 * 1024;
    /**
     * 32 MiB (33,554,432 bytes) cap on a copied PDF import, which matches the "Maximal 32 MB"
     * message shown on failure.
     */
    private static final long MAX_IMPORT_BYTES = 32L * 1024 * 1024;
    /**
     * Request codes that tell results apart in onActivityResult; scanRequest holds one of the
     * first two while a scan is running and zero otherwise.
     */
    private static final int PICK_IMAGES = 210;
    private static final int CAPTURE_IMAGE = 211;
    private static final int SAVE_PDF = 212;
    private static final int PICK_PDF = 214;
    /**
     * Allow-list of paths relative to the web/ asset folder; a request must name an entry exactly,
     * so nothing else in the assets can be fetched.
     */
    private static final Set<String> ASSETS = new HashSet<>(Arrays.asList(
            "index.html", "app.js", "core.js", "page-geometry.js",
            "recognition.js", "app.css",
            "icon.svg", "ocr/tesseract.min.js", "ocr/worker.min.js",
            "ocr/core/tesseract-core-lstm.wasm.js",
            "ocr/core/tesseract-core-simd-lstm.wasm.js",
            "ocr/lang/deu.traineddata.gz", "ocr/lang/eng.traineddata.gz",
            "icon-192.png", "icon-512.png", "manifest.webmanifest"));

    /**
     * Exposed to the page as AffordDocumentsAndroid; it also receives the SAVE_PDF result from
     * onActivityResult.
     */
    private final Bridge bridge = new Bridge();
    private WebView web;
    private ScanFiles scanFiles;
    private AppUpdater appUpdater;
    /**
     * Cache file name the camera activity writes to; null when no capture is outstanding.
     */
    private String captureName;
    /**
     * Id the page supplied for the running scan; it is echoed back in the callback and must match
     * in releaseScans.
     */
    private String scanTarget;
    private int scanRequest;
    /**
     * Maximum number of images to stage: 1 for the camera, 1 to 30 for the picker.
     */
    private int scanLimit;
    /**
     * Set when restored state shows an unfinished scan, so onResume can fail it if no result was
     * delivered.
     */
    private boolean resumedAfterRestore;
    private boolean preparingScans;
    /**
     * Blocks a second PDF import while the picker is open or a copy is still running.
     */
    private boolean choosingPdf;
    /**
     * Volatile because shouldInterceptRequest reads these on a WebView background thread while the
     * UI thread replaces them.
     */
    private volatile ScanBatch pendingScans;
    private volatile String importedPdfId;
    /**
     * sendScans delivers the pending batch only after the page has called readyForScans, and
     * scanSent stops the same batch from being delivered twice until it is reset.
     */
    private boolean scanPageReady;
    private boolean scanSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanFiles = new ScanFiles(getCacheDir());
        appUpdater = new AppUpdater(this, "afforddocuments", (message, checking) ->
                javascript("window.onAffordUpdateStatus(" +
                        JSONObject.quote(message) + "," + checking + ")"));
        if (savedInstanceState != null) {
            String savedCapture = savedInstanceState.getString("captureName");
            // The restored name is accepted only if isOutputName approves it, because it is later
            // turned into a cache file path that gets deleted.
            if (ScanCameraActivity.isOutputName(savedCapture)) captureName = savedCapture;
            scanTarget = savedInstanceState.getString("scanTarget");
            scanRequest = savedInstanceState.getInt("scanRequest");
            // A non-zero request here means the scan was still running when the state was saved,
            // for example when the camera was open as the process died.
            resumedAfterRestore = scanRequest != 0;
            scanLimit = savedInstanceState.getInt("scanLimit", 1);
            ArrayList<String> ids = savedInstanceState.getStringArrayList("scanIds");
            if (ids != null) pendingScans = new ScanBatch(ids,
                    savedInstanceState.getString("scanMessage", ""),
                    savedInstanceState.getBoolean("scanError"));
        }
        // Runs before the page loads, so leftovers from earlier sessions are removed first.
        cleanCache();
        web = new WebView(this);
        // The same paper tone goes on the WebView and both system bars so they match while the
        // page loads.
        int paper = Color.rgb(243, 241, 233);
        web.setBackgroundColor(paper);
        getWindow().setStatusBarColor(paper);
        getWindow().setNavigationBarColor(paper);
        // Light bar flags make the status and navigation icons dark, so they stay visible on the
        // pale background.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Pad the WebView by the system bar insets and consume them.
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(web);
        // File and content access, mixed content and popups are all off, so the page reaches
        // resources only through shouldInterceptRequest below.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        web.addJavascriptInterface(bridge, "AffordDocumentsAndroid");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only GET requests on the local origin are served; every other request falls
                // through to the 403 at the end.
                if (local(uri) && "GET".equals(request.getMethod())) {
                    String path = uri.getEncodedPath();
                    if (path != null && path.startsWith(SCAN_PATH)) {
                        String id = path.substring(SCAN_PATH.length());
                        ScanBatch batch = pendingScans;
                        // An image is served only if its id is valid and belongs to the current
                        // pending batch; for example "/scan-input/abc" works only while "abc" is
                        // in batch.ids. no-store keeps the WebView from holding a copy after the
                        // files are released.
                        if (batch != null && ScanFiles.validId(id) && batch.ids.contains(id)) {
                            try {
                                Map<String, String> headers = Collections.singletonMap(
                                        "Cache-Control", "no-store");
                                return new WebResourceResponse("image/jpeg", null, 200, "OK",
                                        headers, scanFiles.open(id));
                            } catch (IOException ignored) {}
                        }
                    }
                    if (path != null && path.startsWith(PDF_PATH)) {
                        String id = path.substring(PDF_PATH.length());
                        // Only the currently imported id is served; a released or unknown id falls
                        // through to the asset lookup and then to the 403.
                        if (id.equals(importedPdfId)) try {
                            return new WebResourceResponse("application/pdf", null, 200, "OK",
                                    Collections.singletonMap("Cache-Control", "no-store"),
                                    new FileInputStream(pdfImportFile(id)));
                        } catch (IOException ignored) {}
                    }
                    // A missing path or "/" maps to index.html; otherwise the leading slash is
                    // dropped, so "/ocr/lang/deu.traineddata.gz" becomes
                    // "ocr/lang/deu.traineddata.gz".
                    String entry = path == null || path.equals("/") ? "index.html" : path.substring(1);
                    // The decoded path must also name the same entry or be the root, so an encoded
                    // path that decodes to something else is refused.
                    if (ASSETS.contains(entry) && (("/" + entry).equals(uri.getPath())
                            || "/".equals(uri.getPath()))) {
                        try {
                            return new WebResourceResponse(mime(entry), "UTF-8",
                                    getAssets().open("web/" + entry));
                        } catch (IOException ignored) {}
                    }
                }
                // Empty 403 for everything not served above, including requests to any other host.
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only navigation to the app's own index or root stays inside the WebView.
                if (local(uri) && ("/index.html".equals(uri.getPath()) || "/".equals(uri.getPath())))
                    return false;
                // Main-frame https links with a host open in an external browser; every other
                // navigation is cancelled by returning true.
                if (request.isForMainFrame() && "https".equals(uri.getScheme()) && uri.getHost() != null)
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (Exception ignored) { toast("Kein Browser zum Öffnen des Links gefunden."); }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("Bestätigen", (dialog, which) -> result.confirm())
                        .setNegativeButton("Abbrechen", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }
        });
        // Loading through the virtual origin sends even the first document through
        // shouldInterceptRequest.
        web.loadUrl(ORIGIN + "/index.html");
    }

    private static boolean local(Uri uri) {
        // A port of -1 means the URL gives none, which is the https default.
        return "https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static String mime(String path) {
        // Chosen by suffix only, so anything unmatched, including index.html, is served as
        // text/html.
        if (path.endsWith(".gz")) return "application/gzip";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        return "text/html";
    }

    /**
     * Deletes camera outputs, scan staging files, PDF drafts and PDF imports (both start with
     * "afford-pdf-") that were last modified more than 24 hours (86,400,000 ms) ago; newer files
     * stay.
     */
    private void cleanCache() {
        File[] files = getCacheDir().listFiles();
        if (files == null) return;
        long threshold = System.currentTimeMillis() - 24L * 3_600_000L;
        for (File file : files) {
            if ((file.getName().startsWith(ScanCameraActivity.PREFIX) || ScanFiles.isTemporary(file.getName())
                    || file.getName().startsWith("afford-pdf-"))
                    && file.lastModified() < threshold) file.delete();
        }
    }

    private void launchScan(String target, boolean camera, int count) {
        // Refused while a scan is running or a batch is still pending, so the page must call
        // releaseScans before starting another scan.
        if (!ScanFiles.validId(target) || scanRequest != 0 || pendingScans != null) return;
        scanTarget = target;
        scanRequest = camera ? CAPTURE_IMAGE : PICK_IMAGES;
        // The picker count is clamped to 1..30, so a request for 0 becomes 1 and a request for 45
        // becomes 30.
        scanLimit = camera ? 1 : Math.max(1, Math.min(30, count));
        if (camera) {
            // A random name with the camera prefix, so cleanCache can find the file if it is
            // abandoned.
            captureName = ScanCameraActivity.PREFIX + UUID.randomUUID() + ".jpg";
            try {
                Intent scanner = new Intent(this, ScanCameraActivity.class)
                        .putExtra(ScanCameraActivity.OUTPUT, captureName);
                startActivityForResult(scanner, CAPTURE_IMAGE);
            } catch (RuntimeException error) {
                captureName = null;
                // If the camera cannot start, an empty error batch is delivered so the page gets a
                // callback instead of waiting.
                completeScan(Collections.emptyList(),
                        "Die Scan-Kamera konnte nicht geöffnet werden.", true);
            }
            return;
        }
        try {
            // Multiple selection is offered only when more than one image is allowed.
            startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, scanLimit > 1),
                    PICK_IMAGES);
        } catch (RuntimeException error) {
            completeScan(Collections.emptyList(),
                    "Kein Android-Bildwähler verfügbar.", true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves enough to resume the scan flow after recreation; pending ids are kept so their
        // files can still be served and released.
        if (captureName != null) outState.putString("captureName", captureName);
        outState.putString("scanTarget", scanTarget);
        outState.putInt("scanRequest", scanRequest);
        outState.putInt("scanLimit", scanLimit);
        ScanBatch batch = pendingScans;
        if (batch != null) {
            outState.putStringArrayList("scanIds", batch.ids);
            outState.putString("scanMessage", batch.message);
            outState.putBoolean("scanError", batch.error);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUpdater.resume();
        if (!resumedAfterRestore) return;
        resumedAfterRestore = false;
        // A zero request or a running staging job means a result already arrived before this
        // resume.
        if (scanRequest == 0 || preparingScans) return;
        // A scan request survived a restore without delivering a result.
        if (captureName != null) {
            // Discards any partly written camera file, since no result will ever stage it.
            new File(getCacheDir(), captureName).delete();
            captureName = null;
        }
        completeScan(Collections.emptyList(),
                "Die Fotoaufnahme wurde unterbrochen. Bitte erneut versuchen.", true);
    }

    @Override
    protected void onPause() {
        appUpdater.pause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A scan result counts only if its code matches the active request, so a stale or
        // duplicate result is ignored.
        if ((request == CAPTURE_IMAGE || request == PICK_IMAGES) && request == scanRequest) {
            // captureName is cleared here because the worker thread now owns the captured file and
            // deletes it.
            File captured = captureName == null ? null : new File(getCacheDir(), captureName);
            captureName = null;
            if (result == RESULT_OK && scanTarget != null) {
                int limit = scanLimit;
                // The limit is copied into a local so the worker never reads the field.
                preparingScans = true;
                // Stage the selected images off the UI thread.
                new Thread(() -> prepareScans(request, data, captured, limit), "scan-import").start();
                return;
            }
            if (captured != null) captured.delete();
            // The camera activity may send error text in an extra; a cancel without that extra is
            // reported as an ordinary cancel, not an error.
            String scannerError = request == CAPTURE_IMAGE ? data == null ? null :
                    data.getStringExtra(ScanCameraActivity.ERROR) : null;
            if (scanTarget != null) completeScan(Collections.emptyList(),
                    scannerError == null ? "Aufnahme oder Auswahl abgebrochen." : scannerError,
                    scannerError != null);
        } else if (request == PICK_PDF) {
            choosingPdf = false;
            Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
            // Only content: URIs are accepted. choosingPdf is set again for the copy, so pickPdf
            // stays refused until the copy finishes.
            if (selected == null || !"content".equals(selected.getScheme())) return;
            choosingPdf = true;
            new Thread(() -> preparePdfImport(selected), "AffordDocuments-PDF-Import").start();
        } else if (request == SAVE_PDF) {
            // A cancelled save passes null, which writePdf turns into a "cancelled" status.
            bridge.writePdf(result == RESULT_OK && data != null ? data.getData() : null);
        }
    }

    private File pdfImportFile(String id) {
        // The name starts with afford-pdf-, so cleanCache also removes imports that were
        // abandoned.
        return new File(getCacheDir(), "afford-pdf-import-" + id);
    }

    /**
     * Copies a picked PDF into the cache on a worker thread, then announces its id and display
     * name to the page. A 40 MiB file fails once more than 33,554,432 bytes have been copied, and
     * the partial copy is deleted. If the name query fails, the default label is kept.
     */
    private void preparePdfImport(Uri uri) {
        String id = UUID.randomUUID().toString();
        File stagedFile = pdfImportFile(id);
        String label = "Importiertes Dokument.pdf";
        try {
            try (Cursor metadata = getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (metadata != null && metadata.moveToFirst() && !metadata.isNull(0)) {
                    label = metadata.getString(0);
                    // Display names are cut to 110 characters.
                    label = label.substring(0, Math.min(label.length(), 110));
                }
            } catch (RuntimeException ignored) {}
            long copied = 0;
            try (InputStream input = getContentResolver().openInputStream(uri);
                    OutputStream staged = new FileOutputStream(stagedFile)) {
                if (input == null) throw new IOException();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    if (copied > MAX_IMPORT_BYTES) throw new IOException();
                    staged.write(buffer, 0, read);
                }
            }
            String displayName = label;
            runOnUiThread(() -> {
                choosingPdf = false;
                // web is null only after onDestroy, so the copy has no consumer and is removed.
                if (web == null) {
                    stagedFile.delete();
                    return;
                }
                // The id is set before the callback runs, so the page's request for
                // /pdf-input/<id> is served.
                importedPdfId = id;
                javascript("window.onAffordPdfPicked(" + JSONObject.quote(id) + "," +
                        JSONObject.quote(displayName) + ")");
            });
        } catch (IOException | RuntimeException error) {
            stagedFile.delete();
            runOnUiThread(() -> {
                choosingPdf = false;
                exportStatus("Die PDF-Datei konnte nicht gelesen werden. Maximal 32 MB.", true);
            });
        }
    }

    /**
     * Stages scan images on a worker thread and reports them back on the UI thread. With the
     * picker, each image that fails is skipped while the others are kept. For example, 35 picked
     * with a limit of 30 stages 30 and adds the "more photos" note.
     */
    private void prepareScans(int request, Intent data, File capture, int limit) {
        ArrayList<String> staged = new ArrayList<>();
        // Starts out as an error; only a successful capture or a fully successful pick clears it.
        boolean error = true;
        String message = "";
        try {
            if (request == CAPTURE_IMAGE) {
                if (capture == null) throw new IOException("Scan output missing");
                staged.add(scanFiles.stage(capture));
                error = false;
            } else {
                boolean rejected = false;
                ClipData clip = data == null ? null : data.getClipData();
                int count = clip != null ? clip.getItemCount() :
                        data != null && data.getData() != null ? 1 : 0;
                for (int index = 0; index < Math.min(limit, count); index++) {
                    Uri uri = clip == null ? data.getData() : clip.getItemAt(index).getUri();
                    try { staged.add(scanFiles.stage(getContentResolver(), uri)); }
                    catch (IOException | RuntimeException ignored) { rejected = true; }
                }
                error = rejected || staged.isEmpty();
                message = error ? "Mindestens ein Foto konnte nicht gelesen werden. " +
                        "Wähle bei Bedarf eine JPG- oder PNG-Datei." : "";
                if (count > limit) message += (message.isEmpty() ? "" : " ") +
                        "Weitere Fotos passen nicht in dieses Dokument.";
            }
        } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            error = true;
            message = "Das Foto konnte nicht für den Scan vorbereitet werden.";
        } finally {
            // The camera's output file is always deleted here, whether staging worked or not.
            if (capture != null) capture.delete();
        }
        String finalMessage = message;
        boolean finalError = error;
        runOnUiThread(() -> {
            // After destruction nobody can use the staged files, so they are released right away.
            if (isDestroyed()) {
                for (String id : staged) scanFiles.release(id);
            } else completeScan(staged, finalMessage, finalError);
        });
    }

    /**
     * Clears the running-request state and replaces the pending batch; resetting scanSent lets
     * sendScans deliver the new batch.
     */
    private void completeScan(List<String> ids, String message, boolean error) {
        scanRequest = 0;
        preparingScans = false;
        pendingScans = new ScanBatch(ids, message, error);
        scanSent = false;
        sendScans();
    }

    /**
     * Calls the page with the target, the id array, the message and the error flag. The batch
     * stays pending after delivery until releaseScans, so a later readyForScans, for example after
     * a page reload, sends it again.
     */
    private void sendScans() {
        ScanBatch batch = pendingScans;
        if (!scanPageReady || scanSent || batch == null || scanTarget == null) return;
        scanSent = true;
        javascript("window.onAffordDocumentsScans(" +
                JSONObject.quote(scanTarget) + "," + new JSONArray(batch.ids) + "," +
                JSONObject.quote(batch.message) + "," + batch.error + ")");
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void javascript(String call) {
        // Always posts to the UI thread, so worker threads can call this; after onDestroy the call
        // is dropped.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(call, null); });
    }

    private void exportStatus(String message, boolean error) {
        javascript("window.onAffordDocumentsExport(" + JSONObject.quote(message) + "," + error + ")");
    }

    @Override
    public void onBackPressed() {
        if (web == null) return;
        // Only a literal "true" from the page's back handler keeps the app in front; otherwise the
        // task moves to the background instead of finishing.
        web.evaluateJavascript("window.onAffordDocumentsBack && window.onAffordDocumentsBack()", value -> {
            if (!"true".equals(value)) moveTaskToBack(true);
        });
    }

    @Override
    protected void onDestroy() {
        // Staged scans are released only when the activity is really finishing; on recreation
        // their ids live on in the saved state.
        if (isFinishing() && pendingScans != null)
            for (String id : pendingScans.ids) scanFiles.release(id);
        bridge.cancelPdf();
        if (importedPdfId != null) pdfImportFile(importedPdfId).delete();
        if (web != null) { web.removeJavascriptInterface("AffordDocumentsAndroid"); web.destroy(); web = null; }
        super.onDestroy();
    }

    private static final class ScanBatch {
        /**
         * Ids are copied into an ArrayList, so later changes to the caller's list don't affect the
         * batch and the list can go straight into the Bundle.
         */
        final ArrayList<String> ids;
        final String message;
        final boolean error;
        ScanBatch(List<String> ids, String message, boolean error) {
            this.ids = new ArrayList<>(ids);
            this.message = message;
            this.error = error;
        }
    }

    /**
     * Methods called by the page on a WebView background thread. Scan and PDF-picker calls are
     * posted to the UI thread, while export methods are synchronized because onActivityResult and
     * onDestroy also touch their state. Export runs startPdf, then appendPdf chunks, then
     * finishPdf, then writePdf; cancelPdf resets it at any point.
     */
    private final class Bridge {
        private File draft;
        private FileOutputStream output;
        private String filename;
        /**
         * True while the save picker is open, so finishPdf cannot open a second one.
         */
        private boolean choosing;

        @JavascriptInterface
        public void captureScan(String target) {
            runOnUiThread(() -> launchScan(target, true, 1));
        }

        @JavascriptInterface
        public void pickScans(String target, int maxPhotos) {
            runOnUiThread(() -> launchScan(target, false, maxPhotos));
        }

        @JavascriptInterface
        public void readyForScans() {
            runOnUiThread(() -> {
                scanPageReady = true;
                scanSent = false;
                sendScans();
            });
        }

        @JavascriptInterface
        public void releaseScans(String target) {
            runOnUiThread(() -> {
                ScanBatch batch = pendingScans;
                // Only the current target can release the batch; clearing both fields allows the
                // next launchScan.
                if (batch == null || !ScanFiles.validId(target) || !target.equals(scanTarget)) return;
                pendingScans = null;
                scanTarget = null;
                for (String id : batch.ids) scanFiles.release(id);
            });
        }

        @JavascriptInterface
        public void pickPdf() {
            runOnUiThread(() -> {
                // One import at a time: refused while a pick or copy is running or the previous
                // import has not been released.
                if (choosingPdf || importedPdfId != null) return;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf");
                try {
                    startActivityForResult(picker, PICK_PDF);
                    // Set only after the picker really started.
                    choosingPdf = true;
                } catch (RuntimeException error) {
                    exportStatus("Kein Android-Dateimanager verfügbar.", true);
                }
            });
        }

        @JavascriptInterface
        public void releasePdf(String id) {
            runOnUiThread(() -> {
                // Only the current import can be released, and releasing it allows a new pickPdf.
                if (id == null || !id.equals(importedPdfId)) return;
                importedPdfId = null;
                pdfImportFile(id).delete();
            });
        }

        @JavascriptInterface
        public boolean copyRecognizedText(String text) {
            // Accepts 1 to 50,000 characters and returns at once; the clipboard is written later
            // on the UI thread.
            if (text == null || text.isEmpty() || text.length() > 50_000) return false;
            runOnUiThread(() -> {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("AffordDocuments · Erkannter Text", text);
                PersistableBundle extras = new PersistableBundle();
                // Marks the clip as sensitive so the system can hide its content in clipboard
                // previews.
                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(extras);
                clipboard.setPrimaryClip(clip);
            });
            return true;
        }

        @JavascriptInterface
        public synchronized boolean startPdf(String requestedName) {
            // Refused while another draft exists. The name may be at most 85 characters of
            // letters, digits, spaces, dots, underscores and hyphens ending in .pdf, so "Scan
            // 2.pdf" passes and "a/b.pdf" fails.
            if (draft != null || requestedName == null || requestedName.length() > 85
                    || !requestedName.matches("[\\p{L}\\p{N} ._-]+\\.pdf")) return false;
            try {
                draft = File.createTempFile("afford-pdf-", ".pdf", getCacheDir());
                output = new FileOutputStream(draft);
                filename = requestedName;
                return true;
            } catch (IOException error) { cancelPdf(); return false; }
        }

        @JavascriptInterface
        public synchronized boolean appendPdf(String encoded) {
            // A chunk is at most 65,536 Base64 characters, about 49,152 bytes once decoded;
            // invalid Base64 or a write failure returns false.
            if (output == null || encoded == null || encoded.length() > 65_536) return false;
            try {
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                // The file position is the number of bytes written so far, so the whole draft, not
                // just one chunk, is held to MAX_PDF_BYTES.
                if (output.getChannel().position() + bytes.length > MAX_PDF_BYTES) return false;
                output.write(bytes);
                return true;
            } catch (IllegalArgumentException | IOException error) { return false; }
        }

        @JavascriptInterface
        public synchronized void finishPdf() {
            // Closes the draft and opens the save picker; the draft itself stays until writePdf or
            // cancelPdf.
            if (output == null || choosing) return;
            try {
                output.close();
                output = null;
                choosing = true;
                String suggestedName = filename;
                runOnUiThread(() -> {
                    try {
                        Intent destination = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_TITLE, suggestedName);
                        startActivityForResult(destination, SAVE_PDF);
                    } catch (Exception error) { cancelPdf(); exportStatus("Kein Android-Dateimanager verfügbar.", true); }
                });
            } catch (IOException error) { cancelPdf(); exportStatus("Das PDF konnte nicht vorbereitet werden.", true); }
        }

        @JavascriptInterface
        public synchronized void cancelPdf() {
            // Safe to call repeatedly: it closes and deletes whatever exists and clears every
            // export field.
            try { if (output != null) output.close(); } catch (IOException ignored) {}
            output = null;
            if (draft != null) draft.delete();
            draft = null;
            choosing = false;
        }

        synchronized void writePdf(Uri destination) {
            // Takes the finished draft and clears the fields at once, so a new export can start
            // while the copy runs.
            File finished = draft;
            draft = null;
            choosing = false;
            if (finished == null || destination == null) {
                if (finished != null) finished.delete();
                exportStatus("PDF-Speichern abgebrochen.", false); return;
            }
            new Thread(() -> {
                try {
                    try (InputStream input = new FileInputStream(finished);
                         OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                        if (output == null) throw new IOException();
                        byte[] buffer = new byte[16 * 1024]; int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        output.flush();
                    }
                    exportStatus("PDF gespeichert.", false);
                } catch (IOException | SecurityException error) {
                    exportStatus("Das PDF konnte nicht gespeichert werden. Prüfe den gewählten Speicherort.", true);
                } finally { finished.delete(); }
            }, "AffordDocuments-PDF").start();
        }

        @JavascriptInterface
        public void installUpdate(int versionCode) {
            // Passes the version code the page asked for on to the updater.
            appUpdater.start(versionCode);
        }

        @JavascriptInterface
        public void checkRelease() {
            getMetadata("/api/apps/releases/afforddocuments", "onAffordDocumentsRelease");
        }

        @JavascriptInterface
        public void checkAd() {
            getMetadata("/api/apps/ads/afforddocuments-discover", "onAffordDocumentsAd");
        }

        /**
         * Fetches a small body on a worker thread and always calls the page callback exactly once.
         * A non-200 status, a redirect (none are followed), a timeout after 4.5 seconds or any I/O
         * failure yields an empty string.
         */
        private void getMetadata(String path, String callback) {
            new Thread(() -> {
                String body = "";
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(CENTRAL + path).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(4500);
                    connection.setReadTimeout(4500);
                    if (connection.getResponseCode() == 200) try (InputStream input =
                            connection.getInputStream(); ByteArrayOutputStream output =
                            new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[2048]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Stops once the total would pass 65,536 bytes, and the empty body is
                            // reported instead.
                            if (output.size() + read > 64 * 1024) throw new IOException();
                            output.write(buffer, 0, read);
                        }
                        body = new String(output.toByteArray(), StandardCharsets.UTF_8);
                    } catch (IOException ignored) {}
                } catch (IOException ignored) {
                } finally { if (connection != null) connection.disconnect(); }
                javascript("window." + callback + "(" + JSONObject.quote(body) + ")");
            }, "AffordDocuments-Metadaten").start();
        }
    }
}
