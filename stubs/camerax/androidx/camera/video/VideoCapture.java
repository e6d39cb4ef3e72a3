// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private VideoCapture() {}

    public static <T> VideoCapture<T> withOutput(T output) { return new VideoCapture<>(); }

    public void setTargetRotation(int rotation) {}
}
