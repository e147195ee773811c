package com.veldavan.face.camera;

/**
 * Receives the preview frames, on the camera thread.
 */
public interface ICameraCallback {
    /**
     * One NV21 preview frame of width x height as the sensor gives it; rotation is the clockwise
     * turn in degrees that makes it upright.
     */
    void onPreviewFrame(byte[] nv21, int width, int height, int rotation);
}
