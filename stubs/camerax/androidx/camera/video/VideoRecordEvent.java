// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

public abstract class VideoRecordEvent {
    public static final class Start extends VideoRecordEvent {}

    public static final class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_SOURCE_INACTIVE = 4;

        private final int error;

        Finalize(int error) { this.error = error; }

        public boolean hasError() { return error != ERROR_NONE; }
        public int getError() { return error; }
    }
}
