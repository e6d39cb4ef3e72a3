// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

public final class QualitySelector {
    private QualitySelector() {}

    /**
     * Drops both arguments, unlike CameraX.
     */
    public static QualitySelector from(Quality quality, FallbackStrategy fallback) { return new QualitySelector(); }
}
