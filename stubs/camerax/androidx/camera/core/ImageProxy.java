// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    PlaneProxy[] getPlanes();

    @Override void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
