/*
 * Runs a one-shot document capture screen on the camera2 API and hands back one JPEG in the app
 * cache directory. onCreate checks the file name from the launching intent and picks a camera and
 * sizes. openIfReady opens the device once the activity is resumed, the preview surface is valid
 * and camera permission is granted. startPreview then sets up a session, takeScan asks for one
 * still image, and saveCapture writes it to a temp file on a background thread and renames it to
 * the destination on the UI thread. closeCamera bumps the generation and shot counters so late
 * callbacks see they are stale, and every failure leaves through returnError.
 */
package de.galdalio.documents;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera, session and capture callbacks are delivered on the main-looper handler, so most fields
 * are only touched on the UI thread. The image thread reads only reader, shot and capturing, which
 * is why those three are volatile.
 */
public final class ScanCameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Intent extra carrying a bare file name, which is resolved inside the cache directory.
     */
    static final String OUTPUT = "scan-output";
    /**
     * Result extra holding the user-facing message when the screen ends with an error.
     */
    static final String ERROR = "scan-error";
    /**
     * Shared by accepted output names and by the temp files written in saveCapture.
     */
    static final String PREFIX = "capture-";

    private static final int PERMISSION = 1;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private HandlerThread imageThread;
    private Handler images;
    private CameraManager manager;
    private TextView status;
    private SurfaceView preview;
    private Button shutter;
    private ScanGuide guide;

    private File destination;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private volatile ImageReader reader;
    private String cameraId;
    private Size photoSize;
    private Size previewSize;
    private int sensorOrientation;
    /**
     * Incremented for each open attempt and by closeCamera; open and session callbacks compare
     * their captured value against it.
     */
    private int generation;
    /**
     * Incremented for each shot and by closeCamera; the watchdog, the failure callback and the
     * save step compare their captured value against it.
     */
    private volatile int shot;
    private volatile boolean capturing;
    private boolean resumed;
    private boolean opening;
    private boolean front;
    private boolean continuousFocus;

    /**
     * Accepts only PREFIX + id + ".jpg" whose id passes ScanFiles.validId. For "capture-abc.jpg",
     * substring(8, 11) yields "abc". The prefix ends in '-' and the suffix starts with '.', so
     * they cannot overlap and the substring never has start greater than end.
     */
    static boolean isOutputName(String output) {
        return output != null && output.startsWith(PREFIX) && output.endsWith(".jpg")
                && ScanFiles.validId(output.substring(PREFIX.length(), output.length() - 4));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String output = getIntent().getStringExtra(OUTPUT);
        if (!isOutputName(output)) {
            returnError("Die Scan-Kamera konnte nicht gestartet werden.");
            return;
        }
        destination = new File(getCacheDir(), output);
        // Default result, so Cancel or Back ends as canceled without an error extra.
        setResult(RESULT_CANCELED);

        setupView();
        // ImageReader callbacks run on this thread, which keeps the JPEG file write off the UI
        // thread.
        imageThread = new HandlerThread("AffordDocuments-Scanbild");
        imageThread.start();
        images = new Handler(imageThread.getLooper());

        manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            chooseCamera();
            // Fixing the surface buffer to the chosen preview size gives the camera a size it
            // supports; fitPreview then scales the view to that buffer's aspect.
            preview.getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());
            preview.getHolder().addCallback(this);
        } catch (CameraAccessException | RuntimeException ignored) {
            returnError("Für die Scan-Kamera ist keine Kamera verfügbar.");
            return;
        }
        // Without permission the camera is not opened here; onRequestPermissionsResult calls
        // openIfReady once access is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            status.setText("Erlaube den Kamerazugriff für AffordDocuments.");
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION);
        }
    }

    private void setupView() {
        int background = Color.rgb(19, 44, 41);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(background);
        int inset = dp(18);
        // Pads by the system bar insets plus the base inset whenever insets are dispatched. The
        // plain padding below covers the time before they arrive.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft() + inset,
                    insets.getSystemWindowInsetTop() + inset,
                    insets.getSystemWindowInsetRight() + inset,
                    insets.getSystemWindowInsetBottom() + inset);
            return insets;
        });
        layout.setPadding(inset, inset, inset, inset);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);

        layout.addView(label("AFFORDDOCUMENTS · SCAN-KAMERA", 13));
        TextView title = label("Dokument scannen", 27);
        title.setPadding(0, dp(5), 0, dp(6));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        layout.addView(title);

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.rgb(8, 18, 17));
        preview = new SurfaceView(this);
        preview.setContentDescription("Livebild der AffordDocuments Scan-Kamera");
        frame.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        guide = new ScanGuide();
        frame.addView(guide, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Refits the preview whenever the frame is laid out, for example after rotation or a size
        // change.
        frame.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> fitPreview());
        // A height of 0 with weight 1 gives the frame all vertical space left by the labels and
        // buttons.
        layout.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        status = label("Scan-Kamera wird geöffnet …", 15);
        status.setPadding(0, dp(10), 0, dp(6));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);

        shutter = new Button(this);
        shutter.setText("Scan aufnehmen");
        shutter.setTextSize(17);
        shutter.setAllCaps(false);
        // Stays disabled until startPreview has a repeating request running.
        shutter.setEnabled(false);
        shutter.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(187, 225, 175)));
        shutter.setTextColor(background);
        shutter.setMinHeight(dp(52));
        shutter.setOnClickListener(view -> takeScan());
        layout.addView(shutter, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Button cancel = new Button(this);
        cancel.setText("Abbrechen");
        cancel.setAllCaps(false);
        cancel.setMinHeight(dp(48));
        cancel.setOnClickListener(view -> finish());
        layout.addView(cancel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(layout);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) = round(49.5) = 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The first back-facing camera in the list wins, and the loop stops there. Without one, the
     * first listed camera is used. With ids ["1" front, "0" back], "1" is taken first, then
     * replaced by "0". An empty list throws.
     */
    private void chooseCamera() throws CameraAccessException {
        CameraCharacteristics selected = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics values = manager.getCameraCharacteristics(id);
            Integer facing = values.get(CameraCharacteristics.LENS_FACING);
            if (selected == null || Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                    .equals(facing)) {
                selected = values;
                cameraId = id;
            }
            if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing)) {
                break;
            }
        }
        if (selected == null) {
            throw new IllegalStateException("No camera");
        }
        // Only a front lens flips the sign of the display rotation in rotation().
        front = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
                .equals(selected.get(CameraCharacteristics.LENS_FACING));
        Integer orientation = selected.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation == null ? 0 : orientation;

        int[] modes = selected.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Continuous-picture autofocus is requested later only if the camera lists it.
        continuousFocus = modes != null && Arrays.stream(modes)
                .anyMatch(mode -> mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        StreamConfigurationMap map = selected.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new IllegalStateException("No camera formats");
        }
        photoSize = photoSize(map.getOutputSizes(ImageFormat.JPEG));
        previewSize = previewSize(map.getOutputSizes(SurfaceHolder.class), photoSize);
    }

    private static int side(Size size) {
        return Math.max(size.getWidth(), size.getHeight());
    }

    private static long pixels(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    /**
     * Picks the largest JPEG size by pixel count whose longer side is at most 2800. If none
     * qualifies, it picks the smallest overall. From 4000x3000, 2592x1944 and 1920x1080 it returns
     * 2592x1944. If every size exceeds 2800, it returns the smallest.
     */
    private static Size photoSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("No JPEG format");
        }
        Size fallback = sizes[0];
        Size selected = null;
        for (Size size : sizes) {
            if (pixels(size) < pixels(fallback)) {
                fallback = size;
            }
            if (side(size) <= 2800
                    && (selected == null || pixels(size) > pixels(selected))) {
                selected = size;
            }
        }
        return selected == null ? fallback : selected;
    }

    /**
     * Among sizes whose longer side is 640 to 1280, picks the one whose aspect ratio is closest to
     * the photo's, breaking ties by more pixels. If none is in range, it picks the smallest. For
     * photo 2592x1944 (ratio 1.333), 960x720 (difference 0) beats 1280x720 (difference 0.444).
     */
    private static Size previewSize(Size[] sizes, Size photo) {
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("No preview format");
        }
        Size fallback = sizes[0];
        Size selected = null;
        double target = photo.getWidth() / (double) photo.getHeight();
        double best = Double.MAX_VALUE;
        for (Size size : sizes) {
            if (pixels(size) < pixels(fallback)) {
                fallback = size;
            }
            if (side(size) > 1280 || side(size) < 640) {
                continue;
            }
            double ratio = size.getWidth() / (double) size.getHeight();
            double difference = Math.abs(ratio - target);
            // The first in-range size always beats Double.MAX_VALUE, so the tie branch only runs
            // once selected is set.
            if (difference < best
                    || difference == best && pixels(size) > pixels(selected)) {
                best = difference;
                selected = size;
            }
        }
        return selected == null ? fallback : selected;
    }

    /**
     * Combines sensor orientation with display rotation (index times 90). For a back sensor at 90:
     * portrait gives 90, and rotation 1 gives (90 - 90 + 360) % 360 = 0. For a front sensor at 270
     * with rotation 1: (270 + 90 + 360) % 360 = 0.
     */
    private int rotation() {
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        return (sensorOrientation + (front ? degrees : -degrees) + 360) % 360;
    }

    /**
     * The SurfaceView is stretched to fill the frame, so scaling it to the buffer's aspect
     * letterboxes the image instead of distorting it. For view 1080x1500 with a rotated 960x720
     * buffer, it is treated as 720x960, fit = min(1.5, 1.5625) = 1.5, scaleX = 1.0 and scaleY =
     * 0.96.
     */
    private void fitPreview() {
        int width = preview.getWidth();
        int height = preview.getHeight();
        if (previewSize == null || width == 0 || height == 0) {
            return;
        }
        boolean rotated = rotation() % 180 != 0;
        int bufferWidth = rotated ? previewSize.getHeight() : previewSize.getWidth();
        int bufferHeight = rotated ? previewSize.getWidth() : previewSize.getHeight();
        float fit = Math.min(width / (float) bufferWidth, height / (float) bufferHeight);
        preview.setScaleX(bufferWidth * fit / width);
        preview.setScaleY(bufferHeight * fit / height);
        // The guide sizes itself from the preview's scale, so it must be redrawn.
        guide.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        openIfReady();
    }

    @Override
    protected void onPause() {
        // Clearing resumed first makes any open still in flight close its device on arrival.
        resumed = false;
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (imageThread != null) {
            // Lets the image thread finish messages already queued, then stops it.
            imageThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode != PERMISSION) {
            return;
        }
        // An empty result array, as from an interrupted request, counts as denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            openIfReady();
        } else {
            returnError("Kamerazugriff abgelehnt. Erlaube ihn in den Android-Einstellungen "
                    + "für AffordDocuments.");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        fitPreview();
        openIfReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera while the surface is gone; surfaceCreated reopens it if the activity
        // is still resumed.
        closeCamera();
    }

    private void openIfReady() {
        // Called from onResume, the surface callbacks and the permission result. The opening and
        // camera checks let only one open be in flight at a time.
        if (!resumed || isFinishing() || cameraId == null || opening || camera != null
                || preview == null || !preview.getHolder().getSurface().isValid()
                || checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        opening = true;
        // Captures the attempt number; a closeCamera in between makes the callbacks below unequal
        // and therefore ignored.
        int attempt = ++generation;
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // A stale or paused open closes its device at once rather than keeping it.
                    if (!resumed || attempt != generation) {
                        device.close();
                        return;
                    }
                    opening = false;
                    camera = device;
                    startPreview(attempt);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    // Only the current attempt reports an error; disconnects from superseded
                    // attempts are silent.
                    if (attempt == generation) {
                        returnError("Die Kamera wurde getrennt. Öffne den Scanner erneut.");
                    }
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    if (attempt == generation) {
                        returnError("Die Scan-Kamera ist gerade nicht verfügbar. "
                                + "Schließe andere Kamera-Apps und versuche es erneut.");
                    }
                }
            }, ui);
        } catch (CameraAccessException | RuntimeException ignored) {
            returnError("Die Scan-Kamera konnte nicht geöffnet werden.");
        }
    }

    /**
     * The ImageReader (JPEG, photoSize, up to 2 images) joins the preview surface in one session.
     * A still capture can then target the reader without reconfiguring, while the repeating
     * request feeds only the preview.
     */
    private void startPreview(int attempt) {
        Surface surface = preview.getHolder().getSurface();
        try {
            reader = ImageReader.newInstance(
                    photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(this::saveCapture, images);
            camera.createCaptureSession(
                    Arrays.asList(surface, reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession created) {
                            // A session that arrives after a close or a newer open is closed and
                            // not kept.
                            if (attempt != generation || !resumed) {
                                created.close();
                                return;
                            }
                            session = created;
                            try {
                                CaptureRequest.Builder request = camera
                                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                request.addTarget(surface);
                                setFocus(request);
                                // With no capture callback, preview frames are not observed.
                                session.setRepeatingRequest(request.build(), null, ui);
                                // The shutter is enabled only once the live image is running.
                                shutter.setEnabled(true);
                                status.setText("Richte das Dokument im Rahmen aus und tippe "
                                        + "auf „Scan aufnehmen“.");
                            } catch (CameraAccessException | RuntimeException ignored) {
                                returnError("Das Livebild der Scan-Kamera konnte nicht "
                                        + "gestartet werden.");
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            failed.close();
                            if (attempt == generation) {
                                returnError("Das Livebild der Scan-Kamera konnte nicht "
                                        + "gestartet werden.");
                            }
                        }
                    }, ui);
        } catch (CameraAccessException | RuntimeException ignored) {
            returnError("Die Scan-Kamera konnte nicht vorbereitet werden.");
        }
    }

    private void setFocus(CaptureRequest.Builder request) {
        if (continuousFocus) {
            request.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
    }

    private void takeScan() {
        // The capturing flag blocks a second tap while a shot is pending.
        if (camera == null || session == null || reader == null || capturing) {
            return;
        }
        shutter.setEnabled(false);
        status.setText("Scan wird aufgenommen …");
        // The shot number identifies this capture to the failure callback, the watchdog and
        // saveCapture.
        int attempt = ++shot;
        capturing = true;
        try {
            CaptureRequest.Builder request = camera
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface());
            // Sets the JPEG orientation from the current display rotation so the saved image
            // matches how the device is held.
            request.set(CaptureRequest.JPEG_ORIENTATION, rotation());
            setFocus(request);
            session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession finished,
                        CaptureRequest failed, CaptureFailure failure) {
                    // Reports failure only if this shot is still pending and not superseded or
                    // already saved.
                    if (capturing && shot == attempt) {
                        returnError("Die Aufnahme wurde unterbrochen. "
                                + "Öffne den Scanner erneut.");
                    }
                }
            }, ui);
            // Watchdog: if after 12000 ms the same shot is still pending, no image was saved and
            // the screen ends with an error. A successful save clears capturing, and closeCamera
            // bumps shot, so either makes it a no-op.
            ui.postDelayed(() -> {
                if (capturing && shot == attempt) {
                    returnError("Die Kamera hat keine Aufnahme geliefert. "
                            + "Öffne den Scanner erneut.");
                }
            }, 12000);
        } catch (CameraAccessException | RuntimeException ignored) {
            returnError("Der Scan konnte nicht aufgenommen werden.");
        }
    }

    // Runs on the image thread; the result is handed back to the UI thread.
    private void saveCapture(ImageReader source) {
        // Snapshot of the shot being served. The UI-thread step compares it again so a close or
        // new shot in between discards the file.
        int attempt = shot;
        File temporary = null;
        try {
            // acquireLatestImage drops older buffered images, so only the newest is written.
            Image image = source.acquireLatestImage();
            try {
                // source != reader catches an image from a reader that closeCamera has cleared.
                // The finally below still closes the image on this early return.
                if (image == null || source != reader || !capturing) {
                    return;
                }
                // Writing to a temp file first means the destination name only appears through a
                // complete rename.
                temporary = File.createTempFile(PREFIX, ".tmp", getCacheDir());
                // For JPEG, plane 0 holds the whole compressed stream; it is copied out in 32 KiB
                // chunks.
                ByteBuffer bytes = image.getPlanes()[0].getBuffer();
                byte[] buffer = new byte[32768];
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    while (bytes.hasRemaining()) {
                        int count = Math.min(bytes.remaining(), buffer.length);
                        bytes.get(buffer, 0, count);
                        output.write(buffer, 0, count);
                    }
                }
            } finally {
                if (image != null) {
                    image.close();
                }
            }
            // An effectively final copy for the lambda.
            File file = temporary;
            ui.post(() -> {
                // Rechecked on the UI thread because the activity may have paused, finished or
                // started another shot since the image arrived.
                if (!capturing || shot != attempt || !resumed || isFinishing()) {
                    file.delete();
                    return;
                }
                // Cleared before the rename so the watchdog and failure callback ignore this shot
                // whatever the rename result.
                capturing = false;
                if (!file.renameTo(destination)) {
                    file.delete();
                    returnError("Das Kamerabild konnte nicht übernommen werden.");
                    return;
                }
                // No data is attached; the caller reads the file whose name it supplied.
                setResult(RESULT_OK);
                finish();
            });
        } catch (IOException | RuntimeException ignored) {
            // IOException from createTempFile or the write lands here; a partly written temp file
            // is removed.
            if (temporary != null) {
                temporary.delete();
            }
            ui.post(() -> {
                // An error is reported only if this shot is still the pending one.
                if (capturing && shot == attempt) {
                    returnError("Das Kamerabild konnte nicht gespeichert werden.");
                }
            });
        }
    }

    /**
     * Called from onPause, surfaceDestroyed and returnError, and every field is nulled after
     * closing, so repeated calls are harmless. returnError can call it from onCreate before any
     * view exists, hence the shutter null check.
     */
    private void closeCamera() {
        // Bumping the counters makes pending camera and capture callbacks stale.
        generation++;
        // Reset so a later openIfReady is not blocked by an open that will now be ignored.
        opening = false;
        capturing = false;
        shot++;
        if (shutter != null) {
            shutter.setEnabled(false);
        }
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        // Nulled before closing so the image thread's source != reader check sees the old reader
        // as gone.
        ImageReader old = reader;
        reader = null;
        if (old != null) {
            old.close();
        }
    }

    /**
     * Replaces the default result with one carrying the message under ERROR, then finishes.
     */
    private void returnError(String message) {
        closeCamera();
        Intent result = new Intent().putExtra(ERROR, message);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    /**
     * Dashed rounded rectangle over the preview marking where to place the document; hidden from
     * accessibility services.
     */
    private final class ScanGuide extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanGuide() {
            super(ScanCameraActivity.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            line.setColor(Color.WHITE);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(dp(2));
            line.setPathEffect(new DashPathEffect(new float[]{dp(8), dp(5)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Half extents are 43% of the scaled preview, so the box covers 86% of the visible
            // image in each axis. The view scales about its centre by default, so the box stays
            // centred on the image. For width 1080 and scaleX 1.0, halfWidth is 464.4.
            float halfWidth = getWidth() * preview.getScaleX() * 0.43f;
            float halfHeight = getHeight() * preview.getScaleY() * 0.43f;
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            RectF rectangle = new RectF(centerX - halfWidth, centerY - halfHeight,
                    centerX + halfWidth, centerY + halfHeight);
            canvas.drawRoundRect(rectangle, dp(8), dp(8), line);
        }
    }
}
