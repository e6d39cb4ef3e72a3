// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

import android.content.Context;

public final class Recorder {
    Recording active;

    private Recorder() {}

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(this, options.file);
    }

    /** The camera went away: the running recording finalizes on its own. */
    void sourceLost() {
        if (active != null) active.end(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE);
    }

    public static final class Builder {
        /**
         * Both setters are ignored here; CameraX uses them to pick video quality and encoding bit
         * rate.
         */
        public Builder setQualitySelector(QualitySelector selector) { return this; }
        public Builder setTargetVideoEncodingBitRate(int bitRate) { return this; }
        public Recorder build() { return new Recorder(); }
    }
}
