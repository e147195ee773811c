package com.veldavan.face;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * What the last capture produced, for the host to read after the result.
 */
public class ToygerResponse {
    private static final ToygerResponse INSTANCE = new ToygerResponse();

    /** Path of the verify recording, "" when there is none. */
    public String videoFilePath;
    /** The face image as JPEG. */
    public byte[] bitmap;
    public byte[] ocrFrontBitmap;
    public byte[] ocrBackBitmap;
    /** The kept face frame, upright. */
    public Bitmap lastBitmap;
    /** The face image as base64 JPEG. */
    public String faceImageContent;
    public Map<String, String> extInfo;
    /** Path of the colour-flash recording, null when there is none. */
    public String photinusVideoFilePath;

    public static ToygerResponse getInstance() {
        return INSTANCE;
    }
}
