// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core;

/** What ProcessCameraProvider binds: VideoCapture and ImageCapture. */
public abstract class UseCase {
    public void unbind() {}
}
