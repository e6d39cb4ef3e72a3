// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.video;

import java.io.File;

public final class FileOutputOptions {
    final File file;

    private FileOutputOptions(File f) { file = f; }

    public static final class Builder {
        private final File file;

        public Builder(File file) { this.file = file; }
        public FileOutputOptions build() { return new FileOutputOptions(file); }
    }
}
