package com.veldavan.face.camera;

import android.hardware.Camera;

/**
 * The opened camera; getCamera is null once the camera is stopped.
 */
public interface ICameraInterface {
    Camera getCamera();

    /** Stops the preview and releases the camera. */
    void stopCamera();

    void stopPreview();
}
