// Stand-in for CameraX (UseCase): what a camera can be bound to (preview, capture).
package androidx.camera.core;

public abstract class UseCase {
}
