package com.veldavan.face.camera;

/**
 * Camera settings shared by the capture screens.
 */
public class CameraConstants {
    /** Smallest preview width the camera view picks; the screen sets it before init. */
    public static int CAMERA_MIN_WIDTH = 640;
}
