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
 * The files and extra images a capture hands on: extra images with their meta info, metadata
 * files and recordings. stopped stops the writing once the screen is gone.
 */
public class CaptureFiles {
    public ToygerBiometricInfo biometricInfo;
    public final List<CollectedFile> recordings = new ArrayList<CollectedFile>();
    public boolean stopped;
    private final List<CollectedFile> images = new ArrayList<CollectedFile>();
    private final List<CollectedFile> metas = new ArrayList<CollectedFile>();

    public List<CollectedFile> getImages() {
        return images;
    }

    public List<CollectedFile> getMetaFiles() {
        return metas;
    }

    /**
     * Makes the extra images from the NV21 frames (each as "multipic_face<n>") and the meta info
     * that names them by uuid: {"images":[{"name":uuid,"index":n}],"retry":retry}.
     */
    public void makeExtraImages(List<byte[]> frames, int width, int height, int rotation, int retry) {
        JSONArray names = new JSONArray();
        for (byte[] frame : frames) {
            byte[] jpeg = ZIMFinallImage.jpeg(frame, width, height, rotation);
            if (jpeg == null) {
                continue;
            }
            CollectedFile image = new CollectedFile();
            image.id = "multipic_face" + (images.size() + 1);
            image.jpeg = jpeg;
            image.usable = true;
            image.attributes = new HashMap<String, String>();
            image.attributes.put("uuid", UUID.randomUUID().toString());
            images.add(image);
            JSONObject name = new JSONObject();
            name.put("name", image.attributes.get("uuid"));
            name.put("index", images.size());
            names.add(name);
        }
        JSONObject meta = new JSONObject();
        meta.put("images", names);
        meta.put("retry", retry);
        biometricInfo = new ToygerBiometricInfo();
        biometricInfo.extras = new HashMap<String, String>();
        biometricInfo.extras.put("verifyMetaInfo", meta.toJSONString());
    }

    /**
     * Writes the JPEG frames as a recording (a zip of frame_000.jpg …) to file and lists it
     * under id. Returns its path, or "" when nothing was written.
     */
    public String writeRecording(File file, List<byte[]> jpegs, String id) {
        if (jpegs.isEmpty()) {
            return "";
        }
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int index = 0; index < jpegs.size(); index++) {
                synchronized (this) {
                    if (stopped) {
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
        CollectedFile recording = new CollectedFile();
        recording.id = id;
        recording.path = file.getAbsolutePath();
        recording.usable = true;
        recordings.add(recording);
        return recording.path;
    }

    /** Lists a metadata file under id. */
    public void addMetaFile(File file, String id) {
        CollectedFile meta = new CollectedFile();
        meta.id = id;
        meta.path = file.getAbsolutePath();
        meta.usable = true;
        metas.add(meta);
    }
}
