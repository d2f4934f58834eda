/*
 * Drives MainActivity's bridge calls for the camera scan, photo picking, saving and importing
 * PDFs, and copying text. System pickers and ScanCameraActivity are emulated by feeding their
 * results back with receiveResult. Native graphics mode runs real JPEG encoding and decoding, and
 * the camera shadows supply a valid preview and capture frames. ready() calls readyForScans first,
 * as the page does on load. Results are read with await on window callbacks, and images are
 * fetched through the request interceptor.
 */
package de.galdalio.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.Size;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Jobs 2 to 6 from the page's bridge calls: camera scan, photo pick, PDF save and import, text copy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraShadows.Preview.class, CameraShadows.Session.class, CameraShadows.JpegImage.class,
        ShadowImageReader.class})
public class ScanJobsTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    // A random target per test instance; scan callbacks echo it as their first argument.
    private final String target = UUID.randomUUID().toString();

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed at quality 90 gives real JPEG bytes of the given size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
        return output.toByteArray();
    }

    private static Uri content(Page page, String path, byte[] data) {
        Uri uri = Uri.parse("content://documents/" + path);
        // A supplier is registered, so each open of the URI gets a fresh stream over the same
        // bytes.
        shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    private static Intent picked(Uri... uris) {
        // The first URI starts the ClipData with an empty label and the rest are added as items,
        // so at least one URI is required.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int index = 1; index < uris.length; index++) clip.addItem(new ClipData.Item(uris[index]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** ScanCameraActivity as MainActivity starts it, with a back camera that offers JPEG and preview sizes. */
    private static ActivityController<ScanCameraActivity> scanner(Intent intent) {
        // The back camera has sensor orientation 90 and offers two output formats, at 2592x1944
        // and 1280x960, and is added as camera "0" before the activity is built and resumed.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics values = Shadow.extract(back);
        values.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        values.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        values.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(2592, 1944)).addOutputSize(0x22, new Size(1280, 960)).build());
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        return Robolectric.buildActivity(ScanCameraActivity.class, intent).setup();
    }

    // Layout of the scans callback: target, array of ids, message, error flag.
    private static void assertScans(JSONArray scans, String target, int count, String message, boolean error) throws Exception {
        assertEquals(target, scans.getString(0));
        assertEquals(count, scans.getJSONArray(1).length());
        assertEquals(message, scans.getString(2));
        assertEquals(error, scans.getBoolean(3));
    }

    /** MainActivity once its page has called readyForScans, as the page does on load. */
    private static Page ready() throws Exception {
        Page page = Page.launch();
        page.call("readyForScans");
        return page;
    }

    /** The intent of the picker or scanner that the activity started last. */
    private static Intent started(Page page) {
        // Each call consumes the next recorded start-for-result, so calls return starts in order.
        return shadowOf(page.activity).getNextStartedActivityForResult().intent;
    }

    private static Bitmap served(Page page, String id) throws Exception {
        // Scan images are served as JPEG under /scan-input/ by id.
        WebResourceResponse image = page.get("GET", ORIGIN + "/scan-input/" + id);
        assertEquals("image/jpeg", image.getMimeType());
        byte[] jpeg = Page.bytes(image.getData());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void cameraScan() throws Exception {
        Page page = ready();
        page.call("captureScan", target);
        Intent intent = started(page);
        assertTrue(ScanCameraActivity.isOutputName(intent.getStringExtra("scan-output")));

        // CAMERA is granted before the scanner is built, and the sensor JPEG is set before any
        // capture.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraShadows.jpeg = jpeg(2592, 1944);
        ScanCameraActivity camera = scanner(intent).get();
        ArrayList<View> found = new ArrayList<>();
        camera.getWindow().getDecorView().findViewsWithText(found, "Scan aufnehmen", View.FIND_VIEWS_WITH_TEXT);
        // The shutter is found by its text and enabled once the camera is ready; waitUntil pumps
        // the main looper meanwhile.
        View shutter = found.stream().filter(view -> view instanceof android.widget.Button).findFirst().get();
        page.waitUntil(shutter::isEnabled);
        shutter.performClick();
        page.waitUntil(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The cached output must equal the sensor JPEG byte for byte, so the capture is stored as
        // delivered.
        assertArrayEquals(CameraShadows.jpeg, Files.readAllBytes(
                new File(camera.getCacheDir(), intent.getStringExtra("scan-output")).toPath()));

        // The scanner's result goes back to MainActivity with the same intent and no data.
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_OK, null);
        JSONArray scans = page.await("onAffordDocumentsScans");
        assertScans(scans, target, 1, "", false);
        String id = scans.getJSONArray(1).getString(0);
        // The served image of the 2592-wide capture is 2400 wide.
        assertEquals(2400, served(page, id).getWidth());
        page.call("releaseScans", target);
        // After releaseScans the id is refused with 403.
        assertEquals(403, page.get("GET", ORIGIN + "/scan-input/" + id).getStatusCode());
    }

    @Test
    public void cameraRefusedOrCancelled() throws Exception {
        Page page = ready();
        page.call("captureScan", target);
        Intent intent = started(page);
        ScanCameraActivity camera = scanner(intent).get();
        // Request code 1 with a denied camera permission makes the scanner finish with a cancelled
        // result whose intent carries the reason; the page then gets an error message.
        camera.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(camera).getResultIntent());
        assertScans(page.await("onAffordDocumentsScans"), target, 0, "Kamerazugriff abgelehnt. Erlaube ihn "
                + "in den Android-Einstellungen für AffordDocuments.", true);

        page.call("releaseScans", target);
        page.call("captureScan", target);
        intent = started(page);
        // A cancel without data is a plain abort: no error flag.
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertScans(page.await("onAffordDocumentsScans"), target, 0, "Aufnahme oder Auswahl abgebrochen.", false);
    }

    @Test
    public void photoPick() throws Exception {
        Page page = ready();
        // 5 is the most photos this batch may take; the picker must allow multiple images.
        page.call("pickScans", target, 5);
        Intent picker = started(page);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK,
                picked(content(page, "large", jpeg(3000, 2000)), content(page, "small", jpeg(640, 480))));
        JSONArray scans = page.await("onAffordDocumentsScans");
        assertScans(scans, target, 2, "", false);
        Bitmap large = served(page, scans.getJSONArray(1).getString(0));
        // A 3000x2000 photo keeps its aspect ratio at 2400x1600, while a 640-wide photo is served
        // at its own width.
        assertEquals(2400, large.getWidth());
        assertEquals(1600, large.getHeight());
        assertEquals(640, served(page, scans.getJSONArray(1).getString(1)).getWidth());
    }

    @Test
    public void photoPickErrorsAndRecreation() throws Exception {
        Page page = ready();
        page.call("pickScans", target, 5);
        shadowOf(page.activity).receiveResult(started(page),
                Activity.RESULT_OK, picked(content(page, "good", jpeg(40, 30)), content(page, "bad", new byte[] {1, 2, 3})));
        assertScans(page.await("onAffordDocumentsScans"), target, 1, "Mindestens ein Foto konnte nicht gelesen "
                + "werden. Wähle bei Bedarf eine JPG- oder PNG-Datei.", true);
        page.call("releaseScans", target);

        // A limit of 2 with three photos keeps two and adds a notice that is not an error.
        page.call("pickScans", target, 2);
        byte[] photo = jpeg(40, 30);
        shadowOf(page.activity).receiveResult(started(page),
                Activity.RESULT_OK, picked(content(page, "1", photo), content(page, "2", photo), content(page, "3", photo)));
        JSONArray scans = page.await("onAffordDocumentsScans");
        assertScans(scans, target, 2, "Weitere Fotos passen nicht in dieses Dokument.", false);

        // The batch is still pending when the activity is recreated; the new page gets it again.
        page.controller.recreate();
        Page recreated = new Page(page.controller);
        recreated.call("readyForScans");
        JSONArray again = recreated.await("onAffordDocumentsScans");
        assertEquals(scans.toString(), again.toString());
        assertEquals(40, served(recreated, again.getJSONArray(1).getString(1)).getWidth());
    }

    @Test
    public void pdfSave() throws Exception {
        Page page = Page.launch();
        // 120000 seeded random bytes are sent in 49152-byte chunks: 49152, 49152 and 21696, each
        // Base64-encoded.
        byte[] pdf = new byte[120_000];
        new java.util.Random(7).nextBytes(pdf);
        assertEquals(true, page.call("startPdf", "Scan 1.pdf"));
        for (int at = 0; at < pdf.length; at += 49_152) {
            byte[] chunk = java.util.Arrays.copyOfRange(pdf, at, Math.min(pdf.length, at + 49_152));
            assertEquals(true, page.call("appendPdf", Base64.getEncoder().encodeToString(chunk)));
        }
        page.call("finishPdf");
        Intent create = started(page);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Scan 1.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri destination = Uri.parse("content://documents/saved");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The registered stream collects what the app writes to the chosen document.
        shadowOf(page.activity.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(page.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(destination));
        // The callback arguments are the message and a false error flag.
        assertEquals("[\"PDF gespeichert.\",false]", page.await("onAffordDocumentsExport").toString());
        assertArrayEquals(pdf, saved.toByteArray());
    }

    @Test
    public void pdfSaveRefusedOrCancelled() throws Exception {
        Page page = Page.launch();
        // Refused names: a path with "..", a non-PDF extension and an 86-character name. startPdf
        // returns false for each.
        for (String name : new String[] {"../Scan.pdf", "Scan.txt", "a".repeat(82) + ".pdf"}) {
            assertEquals(name, false, page.call("startPdf", name));
        }
        assertEquals(true, page.call("startPdf", "Scan 2.pdf"));
        assertEquals(true, page.call("appendPdf", "JVBERi0="));
        page.call("finishPdf");
        shadowOf(page.activity).receiveResult(started(page),
                Activity.RESULT_CANCELED, null);
        assertEquals("[\"PDF-Speichern abgebrochen.\",false]", page.await("onAffordDocumentsExport").toString());
    }

    @Test
    public void pdfImport() throws Exception {
        Page page = Page.launch();
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
        page.call("pickPdf");
        Intent picker = started(page);
        assertEquals("application/pdf", picker.getType());
        Uri document = content(page, "vertrag", pdf);
        // The cursor answers every column with the display name, which comes back as the second
        // argument of onAffordPdfPicked.
        shadowOf(page.activity.getContentResolver()).setCursor(document, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public boolean isNull(int column) { return false; }
            @Override public String getString(int column) { return "Vertrag.pdf"; }
            @Override public void close() {}
        });
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        JSONArray imported = page.await("onAffordPdfPicked");
        assertEquals("Vertrag.pdf", imported.getString(1));
        WebResourceResponse served = page.get("GET", ORIGIN + "/pdf-input/" + imported.getString(0));
        assertEquals("application/pdf", served.getMimeType());
        assertArrayEquals(pdf, Page.bytes(served.getData()));
        page.call("releasePdf", imported.getString(0));
        // After releasePdf the id is refused with 403.
        assertEquals(403, page.get("GET", ORIGIN + "/pdf-input/" + imported.getString(0)).getStatusCode());

        page.call("pickPdf");
        shadowOf(page.activity).receiveResult(started(page),
                Activity.RESULT_OK, new Intent().setData(content(page, "large", new byte[32 * 1024 * 1024 + 1])));
        assertEquals("[\"Die PDF-Datei konnte nicht gelesen werden. Maximal 32 MB.\",true]",
                page.await("onAffordDocumentsExport").toString());
    }

    @Test
    public void textCopy() throws Exception {
        Page page = Page.launch();
        // copyRecognizedText returns true before the clipboard is written; the pump runs the
        // posted work.
        assertEquals(true, page.call("copyRecognizedText", "Rechnung Nummer 4711"));
        page.pump();
        ClipData clip = ((ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Rechnung Nummer 4711", clip.getItemAt(0).getText().toString());
        // The clip is marked sensitive through the description's extras.
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        // Empty text is refused with false.
        assertEquals(false, page.call("copyRecognizedText", ""));
        assertFalse(page.activity.isFinishing());
    }
}
