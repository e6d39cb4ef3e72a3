// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;

    /**
     * Drops both; CameraX stores them.
     */
    public ResolutionStrategy(Size boundSize, int fallbackRule) {}
}
