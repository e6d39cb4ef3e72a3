// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
