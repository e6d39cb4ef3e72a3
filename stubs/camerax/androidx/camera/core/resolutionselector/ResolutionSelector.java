// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    private ResolutionSelector() {}

    public static final class Builder {
        /**
         * Ignores the strategy, which CameraX keeps.
         */
        public Builder setResolutionStrategy(ResolutionStrategy s) { return this; }
        public ResolutionSelector build() { return new ResolutionSelector(); }
    }
}
