// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

public final class FallbackStrategy {
    private FallbackStrategy() {}

    /**
     * Ignores the quality, which CameraX keeps.
     */
    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) { return new FallbackStrategy(); }
}
