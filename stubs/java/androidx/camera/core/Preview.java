// Stand-in for CameraX (Preview): the live-preview use case. The stand-in camera's frame is the
// image named by the system property "scanner.camera.frame"; a surface provider is handed that
// frame when it is attached.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        /** Receives the camera's current frame (null when the camera has none). */
        void onSurfaceRequested(Bitmap frame);
    }

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        if (provider == null) return;
        String frame = System.getProperty(ImageCapture.FRAME_PROPERTY);
        provider.onSurfaceRequested(frame == null ? null : BitmapFactory.decodeFile(frame));
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
