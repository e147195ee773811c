/*
 * Returns the first failed device check as an EnvErrorType, testing in order the OS level, then a
 * front camera, then the CPU ABIs. A device below Lollipop reports ENV_ERROR_LOW_OS even when it
 * also lacks a front camera.
 */
package com.veldavan.face.utils;

import android.hardware.Camera;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Checks that the device can run a verification: the Android version, a front camera and a CPU
 * the face algorithm library is built for.
 */
public class EnvCheck {

    public enum EnvErrorType {
        ENV_SUCCESS,
        ENV_ERROR_LOW_OS,
        ENV_ERROR_NO_FRONT_CAMERA,
        ENV_ERROR_UNSUPPORTED_CPU
    }

    private static final List<String> SUPPORTED_ABIS = Arrays.asList("armeabi-v7a", "arm64-v8a", "x86", "x86_64");

    public static EnvErrorType check() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return EnvErrorType.ENV_ERROR_LOW_OS;
        }
        boolean hasFront = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Zero cameras leave hasFront false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFront = true;
            }
        }
        if (!hasFront) {
            return EnvErrorType.ENV_ERROR_NO_FRONT_CAMERA;
        }
        // A single match is enough: an arm64 device that lists arm64-v8a passes.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (SUPPORTED_ABIS.contains(abi)) {
                return EnvErrorType.ENV_SUCCESS;
            }
        }
        return EnvErrorType.ENV_ERROR_UNSUPPORTED_CPU;
    }
}
