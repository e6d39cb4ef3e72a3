// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class Recording {
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final int error;
    private boolean stopped;

    Recording(Executor executor, Consumer<VideoRecordEvent> listener, int error) {
        this.executor = executor; this.listener = listener; this.error = error;
    }

    public void stop() { end(error); }

    /** Reports Finalize once, on the recording's executor. */
    synchronized void end(int code) {
        if (stopped) return;
        stopped = true;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(code)));
    }
}
