package faceverify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chameleon frames: the first FRAMES face frames of a capture as JPEG (o), their object
 * names (q, the same names in p for the verify request) and their meta (r: "chameleon" holds the
 * JSON list of {name, quality, timestamp}).
 */
public class m {
    public static final int FRAMES = 3;

    public final List<byte[]> o = new ArrayList<byte[]>();
    public final List<String> q = new ArrayList<String>();
    public final List<String> p = new ArrayList<String>();
    public JSONObject r;
    private final String prefix;
    private final JSONArray frames = new JSONArray();

    /** prefix: the chameleon object-name prefix of the upload config. */
    public m(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public synchronized boolean b() {
        return o.size() < FRAMES;
    }

    /** Keeps one face frame (JPEG) of the given quality while fewer than FRAMES are kept. */
    public synchronized void a(byte[] jpeg, int quality) {
        if (jpeg == null || !b()) {
            return;
        }
        String name = prefix + "chameleon_" + o.size() + ".jpeg";
        o.add(jpeg);
        q.add(name);
        p.add(name);
        JSONObject frame = new JSONObject();
        frame.put("name", name);
        frame.put("quality", quality);
        frame.put("timestamp", System.currentTimeMillis());
        frames.add(frame);
        r = new JSONObject();
        r.put("chameleon", frames.toJSONString());
    }

    /** Lets the frames go. */
    public synchronized void a() {
        o.clear();
        q.clear();
        p.clear();
        frames.clear();
        r = null;
    }
}
