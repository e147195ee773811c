package com.veldavan.face.ui.toyger;

import android.os.Bundle;

/**
 * One face tip: the algorithm's tip code, its static message (action id) and extra data. Two tips
 * match when code and static message are equal.
 */
public class FaceTipState {
    private final int faceCode;
    private final int staticMessage;
    private final Bundle extraInfo;

    public FaceTipState(int faceCode, int staticMessage, Bundle extraInfo) {
        this.faceCode = faceCode;
        this.staticMessage = staticMessage;
        this.extraInfo = extraInfo;
    }

    public boolean matches(int code, int message) {
        return faceCode == code && staticMessage == message;
    }

    public boolean matches(FaceTipState other) {
        return other != null && matches(other.faceCode, other.staticMessage);
    }

    public int getFaceCode() {
        return faceCode;
    }

    public int getStaticMessage() {
        return staticMessage;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
