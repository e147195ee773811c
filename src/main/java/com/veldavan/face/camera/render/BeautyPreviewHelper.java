package com.veldavan.face.camera.render;

/**
 * The type the face screen names for the optional beauty module. The module itself is not part
 * of this program: its BeautySurfaceView is absent, so the screen finds the module unavailable
 * and uses the plain camera view.
 */
public class BeautyPreviewHelper {

    public interface OnPreviewSwitchFailedListener {
        void onPreviewSwitchFailed();
    }
}
