package com.veldavan.face.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.thread.ThreadControl;

import java.io.File;

/**
 * The local algorithm models: one folder per model type ("FACE", "MOUTH", ...) under
 * MODEL_DIR in the app's files folder.
 */
public class ModelDownloadUtil {
    public static final String MODEL_DIR = "dtf/model";

    /** The folder that holds the model files of a type. */
    public static File getModelDir(Context context, String type) {
        return new File(new File(context.getFilesDir(), MODEL_DIR), type);
    }

    /** Deletes every local model. */
    public static void cleanLocalModel(Context context) {
        FileUtil.deleteFile(new File(context.getFilesDir(), MODEL_DIR));
    }

    /** Deletes the local model files of one type. */
    public static void cleanLocalModel(Context context, String type) {
        FileUtil.deleteFile(getModelDir(context, type));
    }

    /**
     * On a background thread, makes sure each model file the protocol names ({"name", "url", "md5"})
     * is in its type's folder with the right MD5, fetching the missing or changed ones (all of them
     * when forceDownload). Calls back once: onSuccess, or onError("Z1040", type, file name) for the
     * first file that could not be had.
     */
    public static void checkAndDownloadModelAsync(final Context context, final JSONArray faceModels, final JSONArray qualityModels,
                                                  final JSONArray mouthModels, final boolean forceDownload, final APICallback<String> callback) {
        ThreadControl.runOnMultiThread(new Runnable() {
            @Override
            public void run() {
                String[] types = {"FACE", "QUALITY", "MOUTH"};
                JSONArray[] models = {faceModels, qualityModels, mouthModels};
                for (int i = 0; i < types.length; i++) {
                    String failed = fetchModels(context, types[i], models[i], forceDownload);
                    if (failed != null) {
                        callback.onError("Z1040", types[i], failed);
                        return;
                    }
                }
                callback.onSuccess("FACE");
            }
        });
    }

    /** The name of the first file that could not be had, or null. */
    private static String fetchModels(Context context, String type, JSONArray models, boolean forceDownload) {
        if (models == null) {
            return null;
        }
        File dir = getModelDir(context, type);
        for (int i = 0; i < models.size(); i++) {
            JSONObject model = models.getJSONObject(i);
            String name = model.getString("name");
            String md5 = model.getString("md5");
            if (!forceDownload && md5 != null && md5.equalsIgnoreCase(MiscUtil.getFileMd5(new File(dir, name).getPath()))) {
                continue;
            }
            if (!DownloadUtil.downloadFileSync(model.getString("url"), dir.getPath(), name, md5, 1)) {
                return name;
            }
        }
        return null;
    }
}
