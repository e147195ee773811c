package com.veldavan.toyger.base.algorithm;

import android.graphics.Rect;

/**
 * Attributes of the kept face frame: the face region in frame pixels, the detection confidence
 * (0..1) and the quality score (0..100).
 */
public class TGFaceAttr {
    public Rect faceRegion;
    public float confidence;
    public float quality;
}
