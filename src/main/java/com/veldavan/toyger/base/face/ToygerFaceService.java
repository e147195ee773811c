package com.veldavan.toyger.base.face;

/**
 * The face algorithm of the native library "toyger". It judges each NV21 preview frame, keeps
 * the best face frame of a run and says when the capture is complete. The calls are serialised
 * because the camera thread and the screen both reach it.
 */
public class ToygerFaceService {
    /** Indexes of the array process returns. */
    public static final int TIP = 0, QUALITY = 1, COMPLETE = 2, LEFT = 3, TOP = 4, RIGHT = 5, BOTTOM = 6, LIP = 7;
    /** Indexes of the array getBestInfo returns. */
    public static final int BEST_WIDTH = 0, BEST_HEIGHT = 1, BEST_QUALITY = 2, BEST_LEFT = 3, BEST_TOP = 4,
            BEST_RIGHT = 5, BEST_BOTTOM = 6, BEST_CONFIDENCE = 7;

    static {
        System.loadLibrary("toyger");
    }

    /** Starts a run with the algorithm parameters (JSON); false when the library refuses. */
    public synchronized boolean init(String params) {
        return nativeInit(params);
    }

    /** Hands changed algorithm parameters (JSON) to the running algorithm. */
    public synchronized void config(String params) {
        nativeConfig(params);
    }

    /**
     * Judges one frame: {tip code (0 face fine, 1 no face, 8 bad brightness), quality 0..100,
     * 1 when the capture is complete, face left, top, right, bottom, 1 when the lips moved}.
     */
    public synchronized int[] process(byte[] nv21, int width, int height) {
        return nativeProcess(nv21, width, height);
    }

    /** A copy of the kept NV21 frame, or null when the run has none. */
    public synchronized byte[] getBestFrame() {
        return nativeBestFrame();
    }

    /** {width, height, quality, face left, top, right, bottom, confidence 0..100} of the kept frame. */
    public synchronized int[] getBestInfo() {
        return nativeBestInfo();
    }

    /**
     * Tells the algorithm what the screen did: 102 face regions (JSON), 106 the action shown,
     * 107 a retry (its count), 108 the countdown ran out, 109 the user pressed close.
     */
    public synchronized void updateNativeState(int code, String payload) {
        nativeUpdateState(code, payload);
    }

    /** Starts the run again: the good-frame count and the kept frame are dropped. */
    public synchronized void reset() {
        nativeReset();
    }

    public synchronized void release() {
        nativeRelease();
    }

    private static native boolean nativeInit(String params);

    private static native void nativeConfig(String params);

    private static native int[] nativeProcess(byte[] nv21, int width, int height);

    private static native byte[] nativeBestFrame();

    private static native int[] nativeBestInfo();

    private static native void nativeUpdateState(int code, String payload);

    private static native void nativeReset();

    private static native void nativeRelease();
}
