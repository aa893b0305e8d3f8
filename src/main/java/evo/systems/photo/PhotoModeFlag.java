/*
 * Chooses, for each frame, whether the level is rendered from the photo capture's viewpoint or
 * from the live camera.
 */
package evo.systems.photo;

/**
 * Picks the viewpoint the level is rendered from each frame.
 */
public final class PhotoModeFlag {

    private PhotoModeFlag() {
    }

    /**
     * Returns the viewpoint to render this frame from: the photo camera while a photo frame
     * override is active, otherwise the live camera.
     */
    public static Viewpoint active() {
        PhotoCapture capture = PhotoCapture.getInstance();
        // beginFrameOverride is called on every request, before the viewpoint is read.
        if (capture.beginFrameOverride()) {
            return capture.viewpoint();
        }
        return CameraController.getInstance().liveViewpoint();
    }
}
