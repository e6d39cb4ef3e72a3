// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;

    private VideoCapture(T output) { this.output = output; }

    public static <T> VideoCapture<T> withOutput(T output) { return new VideoCapture<>(output); }

    /** Unbinding ends a recording that runs through this use case. */
    @Override public void unbind() { if (output instanceof Recorder) ((Recorder) output).sourceLost(); }

    /**
     * Ignored here; CameraX uses it for the video's orientation.
     */
    public void setTargetRotation(int rotation) {}
}
