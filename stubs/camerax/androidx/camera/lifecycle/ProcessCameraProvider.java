// Stand-in for CameraX (not served here; the camera is a device): only what RecorderService calls.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The back camera, ready at once; it takes any use cases. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> f = ResolvableFuture.create();
        f.set(INSTANCE);
        return f;
    }

    private final List<UseCase> bound = new ArrayList<>();

    /**
     * Ignores owner and selector and returns nothing; CameraX returns a Camera and ties the use
     * cases to that lifecycle.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
    }

    public void unbindAll() {
        for (UseCase u : bound) u.unbind();
        bound.clear();
    }
}
