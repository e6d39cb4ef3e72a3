// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    private final ResolutionStrategy strategy;

    private ResolutionSelector(ResolutionStrategy s) { strategy = s; }

    public int width() { return strategy != null ? strategy.bound.getWidth() : 640; }
    public int height() { return strategy != null ? strategy.bound.getHeight() : 480; }

    public static final class Builder {
        private ResolutionStrategy strategy;

        public Builder setResolutionStrategy(ResolutionStrategy s) { strategy = s; return this; }
        public ResolutionSelector build() { return new ResolutionSelector(strategy); }
    }
}
