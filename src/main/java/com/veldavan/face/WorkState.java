package com.veldavan.face;

/**
 * Where the capture stands: INIT judging frames, PHOTINUS during the colour flash,
 * FACE_COMPLETED once the face is captured, PAUSE while the screen shows a box, RET once the
 * result has been handed back.
 */
public enum WorkState {
    INIT, PHOTINUS, FACE_COMPLETED, PAUSE, RET
}
