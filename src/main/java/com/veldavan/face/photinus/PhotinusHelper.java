package com.veldavan.face.photinus;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ZIMFinallImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The colour flash: a random sequence of COLOURS screen colours, each shown for
 * FRAMES_PER_COLOUR preview frames. The last frame of each colour is kept as JPEG; the recording
 * and the meta file go to <cacheDir>/Phontinus.
 */
public class PhotinusHelper {
    public static final int COLOURS = 4;
    public static final int FRAMES_PER_COLOUR = 5;
    private static final int[] PALETTE = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};

    private final int[] colours = new int[COLOURS];
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final JSONArray sequence = new JSONArray();
    private final File dir;
    private int frame;
    private int width;
    private int height;

    public PhotinusHelper(Context context) {
        dir = new File(context.getCacheDir(), "Phontinus");
        Random random = new Random();
        for (int i = 0; i < COLOURS; i++) {
            do {
                colours[i] = PALETTE[random.nextInt(PALETTE.length)];
            } while (i > 0 && colours[i] == colours[i - 1]);
        }
    }

    /**
     * Takes the next preview frame of the sequence. Returns the colour (ARGB) to show from now on,
     * or 0 when the colour stays.
     */
    public synchronized int nextFrame(byte[] nv21, int frameWidth, int frameHeight, int rotation) {
        int step = frame / FRAMES_PER_COLOUR;
        int position = frame % FRAMES_PER_COLOUR;
        frame++;
        if (position == FRAMES_PER_COLOUR - 1) {
            byte[] jpeg = ZIMFinallImage.jpeg(nv21, frameWidth, frameHeight, rotation);
            if (jpeg != null) {
                width = rotation % 180 == 0 ? frameWidth : frameHeight;
                height = rotation % 180 == 0 ? frameHeight : frameWidth;
                JSONObject shot = new JSONObject();
                shot.put("color", String.format("#%08X", colours[step]));
                shot.put("frame", frames.size());
                shot.put("timestamp", System.currentTimeMillis());
                sequence.add(shot);
                frames.add(jpeg);
            }
        }
        return position == 0 ? colours[step] : 0;
    }

    public synchronized boolean isDone() {
        return frame >= COLOURS * FRAMES_PER_COLOUR;
    }

    /** The kept frames, one per colour, in order. */
    public synchronized List<byte[]> getFrames() {
        return new ArrayList<byte[]>(frames);
    }

    /** Where the recording of the kept frames goes. */
    public File getVideoFile() {
        return new File(dir, "photinusVideoFileId.mp4");
    }

    /**
     * Writes the meta file ({"width","height","colors":[{"color","frame","timestamp"}]}, frame
     * being the index in the recording) and returns it, or null when it can't be written.
     */
    public synchronized File writeMeta() {
        JSONObject meta = new JSONObject();
        meta.put("width", width);
        meta.put("height", height);
        meta.put("colors", sequence);
        File file = new File(dir, "photinusMetadata.json");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(meta.toJSONString().getBytes("UTF-8"));
            return file;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Drops the sequence and its kept frames; the helper is not used again. */
    public synchronized void discard() {
        frames.clear();
        sequence.clear();
    }
}
