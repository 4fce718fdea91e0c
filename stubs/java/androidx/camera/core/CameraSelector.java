// Stand-in for CameraX (CameraSelector): which camera to use; the stand-in device has one, at the back.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
