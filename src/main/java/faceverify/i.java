package faceverify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ZIMFinallImage;
import com.veldavan.toyger.base.ToygerBiometricInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files and extra images a capture hands on: extra images (b) with their meta info (a),
 * metadata files (d) and recordings (h). m stops the writing once the screen is gone.
 */
public class i {
    public ToygerBiometricInfo a;
    public final List<h> h = new ArrayList<h>();
    public boolean m;
    private final List<h> images = new ArrayList<h>();
    private final List<h> metas = new ArrayList<h>();

    public List<h> b() {
        return images;
    }

    public List<h> d() {
        return metas;
    }

    /**
     * Makes the extra images from the NV21 frames (each as "multipic_face<n>") and the meta info
     * that names them by uuid: {"images":[{"name":uuid,"index":n}],"retry":retry}.
     */
    public void a(List<byte[]> frames, int width, int height, int rotation, int retry) {
        JSONArray names = new JSONArray();
        for (byte[] frame : frames) {
            byte[] jpeg = ZIMFinallImage.jpeg(frame, width, height, rotation);
            if (jpeg == null) {
                continue;
            }
            h image = new h();
            image.c = "multipic_face" + (images.size() + 1);
            image.g = jpeg;
            image.f = true;
            image.j = new HashMap<String, String>();
            image.j.put("uuid", UUID.randomUUID().toString());
            images.add(image);
            JSONObject name = new JSONObject();
            name.put("name", image.j.get("uuid"));
            name.put("index", images.size());
            names.add(name);
        }
        JSONObject meta = new JSONObject();
        meta.put("images", names);
        meta.put("retry", retry);
        a = new ToygerBiometricInfo();
        a.extras = new HashMap<String, String>();
        a.extras.put("verifyMetaInfo", meta.toJSONString());
    }

    /**
     * Writes the JPEG frames as a recording (a zip of frame_000.jpg …) to file and lists it
     * under id. Returns its path, or "" when nothing was written.
     */
    public String a(File file, List<byte[]> jpegs, String id) {
        if (jpegs.isEmpty()) {
            return "";
        }
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int index = 0; index < jpegs.size(); index++) {
                synchronized (this) {
                    if (m) {
                        return "";
                    }
                }
                out.putNextEntry(new ZipEntry(String.format("frame_%03d.jpg", index)));
                out.write(jpegs.get(index));
                out.closeEntry();
            }
        } catch (Exception ex) {
            return "";
        }
        h recording = new h();
        recording.c = id;
        recording.e = file.getAbsolutePath();
        recording.f = true;
        h.add(recording);
        return recording.e;
    }

    /** Lists a metadata file under id. */
    public void a(File file, String id) {
        h meta = new h();
        meta.c = id;
        meta.e = file.getAbsolutePath();
        meta.f = true;
        metas.add(meta);
    }
}
