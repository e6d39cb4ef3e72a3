// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

import androidx.core.util.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/** Starting writes the target file (an MP4 file-type box, no frames) and reports Start. */
public final class PendingRecording {
    private final Recorder recorder;
    private final File target;

    PendingRecording(Recorder recorder, File target) { this.recorder = recorder; this.target = target; }

    /**
     * Audio stays off in this stub; CameraX records sound and needs the record-audio permission
     * for it.
     */
    public PendingRecording withAudioEnabled() { return this; }

    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        int error = VideoRecordEvent.Finalize.ERROR_NONE;
        try (FileOutputStream o = new FileOutputStream(target)) {
            o.write(new byte[] { 0, 0, 0, 16 });
            o.write("ftypisom\0\0\2\0".getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            error = 1;   // any code but ERROR_NONE: the file could not be written
        }
        executor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
        return recorder.active = new Recording(executor, listener, error);
    }
}
