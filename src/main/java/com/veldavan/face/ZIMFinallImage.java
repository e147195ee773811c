package com.veldavan.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * The kept face frame of the capture (NV21, width x height pixels, rotation to upright) and the
 * judgements of the latest frames, which the screen logs when a capture fails.
 */
public class ZIMFinallImage {
    private static final ZIMFinallImage INSTANCE = new ZIMFinallImage();
    private static final int MAX_ATTRS = 10;

    public byte[] nv21;
    public int width;
    public int height;
    public int rotation;
    /** nv21 as an upright Bitmap, made on first use. */
    public Bitmap bitmap;
    private final JSONArray attrs = new JSONArray();

    public static ZIMFinallImage getInstance() {
        return INSTANCE;
    }

    /** Notes the judgement of one frame; only the latest ten are kept. */
    public synchronized void addAttr(int tip, int quality) {
        JSONObject attr = new JSONObject();
        attr.put("tip", tip);
        attr.put("quality", quality);
        attrs.add(attr);
        if (attrs.size() > MAX_ATTRS) {
            attrs.remove(0);
        }
    }

    public synchronized String getAttrArrayString() {
        return attrs.toJSONString();
    }

    public synchronized void clean() {
        attrs.clear();
        nv21 = null;
        bitmap = null;
    }

    /** The kept frame, upright, or null when there is none. */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = toBitmap(nv21, width, height, rotation, false);
        }
        return bitmap;
    }

    /**
     * The NV21 frame as an upright Bitmap, mirrored when asked (as the front camera's preview
     * shows it). Null without a frame or when it can't be encoded.
     */
    public Bitmap toBitmap(byte[] nv21, int width, int height, int rotation, boolean mirror) {
        byte[] jpeg = nv21 == null ? null : jpeg(nv21, width, height, 0);
        if (jpeg == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null || (rotation == 0 && !mirror)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The NV21 frame turned clockwise by rotation (0, 90, 180, 270) and encoded as JPEG with
     * YuvImage; null when the encoder gives nothing.
     */
    public static byte[] jpeg(byte[] nv21, int width, int height, int rotation) {
        if (rotation % 180 != 0) {
            nv21 = rotate(nv21, width, height, rotation);
            int swap = width;
            width = height;
            height = swap;
        } else if (rotation == 180) {
            nv21 = rotate(nv21, width, height, rotation);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        if (!image.compressToJpeg(new Rect(0, 0, width, height), 90, out) || out.size() == 0) {
            return null;
        }
        return out.toByteArray();
    }

    /** Turns an NV21 frame clockwise by 90, 180 or 270 degrees. */
    private static byte[] rotate(byte[] nv21, int width, int height, int rotation) {
        byte[] out = new byte[width * height * 3 / 2];
        int outWidth = rotation == 180 ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] to = turn(x, y, width, height, rotation);
                out[to[1] * outWidth + to[0]] = nv21[y * width + x];
            }
        }
        int frame = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                int[] to = turn(x, y, width / 2, height / 2, rotation);
                int from = frame + y * width + x * 2;
                int target = frame + to[1] * outWidth + to[0] * 2;
                out[target] = nv21[from];
                out[target + 1] = nv21[from + 1];
            }
        }
        return out;
    }

    private static int[] turn(int x, int y, int width, int height, int rotation) {
        switch (rotation) {
            case 90:
                return new int[]{height - 1 - y, x};
            case 180:
                return new int[]{width - 1 - x, height - 1 - y};
            default:
                return new int[]{y, width - 1 - x};
        }
    }
}
