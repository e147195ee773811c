package faceverify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chameleon frames: the first FRAMES face frames of a capture as JPEG, their object names
 * (the same names in requestFileNames for the verify request) and their meta ("chameleon" holds
 * the JSON list of {name, quality, timestamp}).
 */
public class ChameleonFrames {
    public static final int FRAMES = 3;

    public final List<byte[]> jpegs = new ArrayList<byte[]>();
    public final List<String> fileNames = new ArrayList<String>();
    public final List<String> requestFileNames = new ArrayList<String>();
    public JSONObject metaInfo;
    private final String prefix;
    private final JSONArray frames = new JSONArray();

    /** prefix: the chameleon object-name prefix of the upload config. */
    public ChameleonFrames(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public synchronized boolean hasRoom() {
        return jpegs.size() < FRAMES;
    }

    /** Keeps one face frame (JPEG) of the given quality while fewer than FRAMES are kept. */
    public synchronized void add(byte[] jpeg, int quality) {
        if (jpeg == null || !hasRoom()) {
            return;
        }
        String name = prefix + "chameleon_" + jpegs.size() + ".jpeg";
        jpegs.add(jpeg);
        fileNames.add(name);
        requestFileNames.add(name);
        JSONObject frame = new JSONObject();
        frame.put("name", name);
        frame.put("quality", quality);
        frame.put("timestamp", System.currentTimeMillis());
        frames.add(frame);
        metaInfo = new JSONObject();
        metaInfo.put("chameleon", frames.toJSONString());
    }

    /** Lets the frames go. */
    public synchronized void clear() {
        jpegs.clear();
        fileNames.clear();
        requestFileNames.clear();
        frames.clear();
        metaInfo = null;
    }
}
