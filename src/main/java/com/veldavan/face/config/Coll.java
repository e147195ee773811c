/*
 * Capture settings bound from a flow's coll object; only captureFrameLimit has a getter, and the
 * other fields are read directly.
 */
package com.veldavan.face.config;

/**
 * Capture settings of a flow.
 */
public class Coll {
    public int captureFrameLimit;
    public String opType;
    public int retry;
    public int time;
    public String multiLangVer;

    public int getCaptureFrameLimit() {
        return captureFrameLimit;
    }
}
