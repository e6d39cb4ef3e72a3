// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    /**
     * CameraX's constructor also takes an error code and a cause.
     */
    public ImageCaptureException(String message) { super(message); }
}
