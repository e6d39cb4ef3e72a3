// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/** Takes a still: a small grey JPEG, handed over as plane 0. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private final int quality;

    private ImageCapture(int quality) { this.quality = quality; }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!frame.compress(Bitmap.CompressFormat.JPEG, quality, jpeg) || jpeg.size() == 0) {
                callback.onError(new ImageCaptureException("no frame"));
                return;
            }
            ByteBuffer plane = ByteBuffer.wrap(jpeg.toByteArray());
            callback.onCaptureSuccess(new ImageProxy() {
                @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] { () -> plane }; }
                // close() frees nothing here; in CameraX it releases the image's buffer.
                @Override public void close() {}
            });
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {}
        public void onError(ImageCaptureException exception) {}
    }

    public static final class Builder {
        private int quality = 95;

        /**
         * Capture mode and resolution selector are ignored here; CameraX uses them to choose
         * latency versus quality and the output size.
         */
        public Builder setCaptureMode(int mode) { return this; }
        public Builder setJpegQuality(int q) { quality = q; return this; }
        public Builder setResolutionSelector(ResolutionSelector r) { return this; }
        public ImageCapture build() { return new ImageCapture(quality); }
    }
}
