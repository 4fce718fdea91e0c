// Stand-in for CameraX (ImageCapture): the still-capture use case of a stand-in camera whose frame
// is the image file named by the system property "scanner.camera.frame". takePicture writes that
// frame to the requested file (re-encoded to the file's format: .png, .webp, else JPEG) and reports
// on the given executor; when not bound to the camera, with no frame, or when writing fails, it reports an ImageCaptureException.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.camera.lifecycle.ProcessCameraProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final String FRAME_PROPERTY = "scanner.camera.frame";
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_INVALID_CAMERA = 4;

    private int flashMode = FLASH_MODE_OFF;

    private ImageCapture() {
    }

    public void setFlashMode(int flashMode) {
        if (flashMode < FLASH_MODE_AUTO || flashMode > FLASH_MODE_OFF) throw new IllegalArgumentException("Invalid flash mode: " + flashMode);
        this.flashMode = flashMode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    /**
     * In CameraX, takePicture captures a new frame from the bound camera and honours the flash
     * mode. Here it only re-encodes or copies an image file already on disk, and flashMode is
     * never read.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> {
            if (!isBoundToCamera()) {
                callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera [" + this + "]", null));
                return;
            }
            String frame = System.getProperty(FRAME_PROPERTY);
            if (frame == null || !new File(frame).isFile()) {
                callback.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED, "The camera produced no frame", null));
                return;
            }
            try {
                write(new File(frame), options.file);
            } catch (IOException | RuntimeException e) {
                callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Failed to write the capture: " + e.getMessage(), e));
                return;
            }
            callback.onImageSaved(new OutputFileResults(Uri.fromFile(options.file)));
        });
    }

    private boolean isBoundToCamera() {
        try {
            return ProcessCameraProvider.getInstance(null).get().isBound(this);
        } catch (Exception e) {
            return false;
        }
    }

    private static void write(File frame, File target) throws IOException {
        String name = target.getName().toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        if (bitmap == null) {
            Files.copy(frame.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (OutputStream os = new FileOutputStream(target)) {
            if (!bitmap.compress(format, 95, os)) throw new IOException("cannot encode " + target);
        } finally {
            bitmap.recycle();
        }
    }

    public static final class Builder {
        /**
         * CameraX's builder also takes settings such as capture mode, flash mode and target
         * rotation before build. This one takes none, so every instance starts with flash off.
         */
        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
