package com.veldavan.face.network.model;

import android.graphics.Rect;

/**
 * One face found in the face image of a BlobElem.
 */
public class FaceInfo {
    public Rect rect;
    public float confidence;
    public String feaVersion;
}
