/*
 * Three Robolectric shadows let the camera flow run on the host. Preview hands out one holder
 * whose Surface reports valid. Session answers a still capture by posting a frame to every target
 * surface. JpegImage exposes the shared static jpeg array as the single plane of each image. Tests
 * must set jpeg before an image's planes are read, since getPlanes wraps whatever array is set at
 * that moment.
 */
package de.galdalio.documents;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;

/** Test shadows for the camera host gaps that HOST-NOTES names: preview surface, shots, JPEG planes. */
public final class CameraShadows {
    /** The JPEG that the camera's sensor delivers for a still capture. */
    static byte[] jpeg;

    /** A preview whose holder has a valid Surface, as a laid-out SurfaceView has. */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowSurfaceView {
        /**
         * Only isValid is overridden, so code that checks the surface before using it goes ahead.
         */
        private final Surface surface = new Surface() {
            @Override public boolean isValid() { return true; }
        };
        /**
         * One holder per shadow is returned on every call, so all callers share the same
         * always-valid surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A capture session that, like the camera, delivers a frame to each target of a still capture. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // Locking and posting a canvas pushes one frame into each target surface, so a
            // consumer attached to it sees a frame arrive.
            for (Surface target : request.getTargets()) {
                Canvas frame = target.lockCanvas(null);
                target.unlockCanvasAndPost(frame);
            }
            // The fixed 1 is returned as the sequence id; this method never calls the callback or
            // uses the handler.
            return 1;
        }
    }

    /** An ImageReader image with one plane holding the JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[] {new Image.Plane() {
                // The buffer is created once per plane, so repeated getBuffer calls share one
                // position; wrapping a null jpeg throws NullPointerException.
                private final ByteBuffer buffer = ByteBuffer.wrap(jpeg);
                // Both strides are zero because the plane carries compressed bytes, not a pixel
                // grid.
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
