// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

public final class Quality {
    public static final Quality HD = new Quality();

    private Quality() {}
}
