package faceverify;

import android.graphics.Bitmap;
import android.util.Pair;

import com.veldavan.face.network.model.Meta;
import com.veldavan.face.network.request.ValidateParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the face screen: the uploaded file references of a validate body (a file whose
 * upload failed is left out), action names and blur.
 */
public class CollectInfoUtil {

    /** Adds the photinus meta and video files. */
    public static void addPhotinusFiles(Meta meta, ValidateParams params, List<String> failedFiles) {
        String metaFile = params.getOssPhotinusMetaFile();
        if (metaFile != null && !isFailedUpload(metaFile, failedFiles)) {
            meta.collectInfo.put("photinusMetaFile", metaFile);
        }
        String videoFile = params.getOssPhotinusVideoFile();
        if (videoFile != null && !isFailedUpload(videoFile, failedFiles)) {
            meta.collectInfo.put("photinusVideoFile", videoFile);
        }
    }

    /** Adds the chameleon files and their meta info. */
    public static void addChameleonFiles(Map<String, Object> collectInfo, ValidateParams params, List<String> failedFiles) {
        List<String> fileNames = new ArrayList<>();
        if (params.getChameleonFileName() != null) {
            for (String fileName : params.getChameleonFileName()) {
                if (!isFailedUpload(fileName, failedFiles)) {
                    fileNames.add(fileName);
                }
            }
        }
        collectInfo.put("chameleonFileNames", fileNames);
        if (params.getChameleonMetaInfo() != null) {
            collectInfo.put("chameleonMetaInfo", params.getChameleonMetaInfo());
        }
    }

    /** Adds each optional file under the id the collector's meta uses for it. */
    public static void addOptionalFiles(Meta meta, ValidateParams params, List<String> failedFiles) {
        List optionalFiles = params.getOssOptionalFiles();
        if (optionalFiles == null) {
            return;
        }
        for (Object item : optionalFiles) {
            Pair pair = (Pair) item;
            String path = (String) pair.second;
            if (path != null && !isFailedUpload(path, failedFiles)) {
                meta.collectInfo.put(String.valueOf(pair.first), path);
            }
        }
    }

    /** Whether the path names a file whose upload failed. */
    private static boolean isFailedUpload(String path, List<String> failedFiles) {
        if (failedFiles != null) {
            for (String failed : failedFiles) {
                if (failed != null && path.contains(failed)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The liveness name of an action id, "null" for none or an unknown one. */
    public static String livenessName(int action) {
        switch (action) {
            case 0:
                return "NoLiveness";
            case 1:
                return "zfaceBlinkLiveness";
            case 2:
                return "LeftYawLiveness";
            case 3:
                return "RightYawLiveness";
            case 5:
                return "LipMovementLiveness";
            case 6:
                return "PhotinusLiveness";
            case 7:
                return "NearFarLiveness";
            case 8:
                return "EquipmentLiveness";
            default:
                return "null";
        }
    }

    /**
     * Box blur: each pixel becomes the mean of its (2 * radius + 1) square, clipped at the edges.
     * The bitmap itself is changed when canReuseInBitmap is set, else a copy.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? source : source.copy(source.getConfig(), true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] blurred = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int count = 0;
                int[] sum = new int[4];
                for (int dy = Math.max(0, y - radius); dy <= Math.min(height - 1, y + radius); dy++) {
                    for (int dx = Math.max(0, x - radius); dx <= Math.min(width - 1, x + radius); dx++) {
                        int pixel = pixels[dy * width + dx];
                        for (int shift = 0; shift < 4; shift++) {
                            sum[shift] += (pixel >>> (shift * 8)) & 0xff;
                        }
                        count++;
                    }
                }
                int pixel = 0;
                for (int shift = 0; shift < 4; shift++) {
                    pixel |= (sum[shift] / count) << (shift * 8);
                }
                blurred[y * width + x] = pixel;
            }
        }
        bitmap.setPixels(blurred, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
