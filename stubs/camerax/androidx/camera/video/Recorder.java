// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

import android.content.Context;

public final class Recorder {
    private Recorder() {}

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(options.file);
    }

    public static final class Builder {
        public Builder setQualitySelector(QualitySelector selector) { return this; }
        public Builder setTargetVideoEncodingBitRate(int bitRate) { return this; }
        public Recorder build() { return new Recorder(); }
    }
}
