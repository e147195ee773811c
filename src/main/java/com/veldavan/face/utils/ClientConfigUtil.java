package com.veldavan.face.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.AndroidClientConfig;

/**
 * Settings taken from the protocol's client config for one verification.
 */
public class ClientConfigUtil {

    /** Forgets the settings of the last verification. */
    public static void reset() {
        needBackupUrl = false;
        needBackupDomainWhenTimeout = false;
    }

    // The switches below are flags of the client config's clientExtParamStr (a JSON object).

    public static boolean needBackupUrl = false;

    public static boolean needBackupDomainWhenTimeout = false;

    private static boolean extFlag(AndroidClientConfig config, String key) {
        if (config == null || TextUtils.isEmpty(config.clientExtParamStr)) {
            return false;
        }
        try {
            return JSONObject.parseObject(config.clientExtParamStr).getBooleanValue(key);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean enableFileLog(AndroidClientConfig config) {
        return extFlag(config, "NEED_FILE_LOG");
    }

    public static boolean enableEnvPriority(AndroidClientConfig config) {
        return extFlag(config, "ENABLE_ENV_PRIORITY");
    }

    public static boolean forceModelDownload(AndroidClientConfig config) {
        return extFlag(config, "FORCE_MODEL_DOWNLOAD");
    }

    public static void setNeedBackupUrl(AndroidClientConfig config) {
        needBackupUrl = extFlag(config, "NEED_BACKUP_URL");
    }

    public static void setNeedBackupDomainWhenTimeout(AndroidClientConfig config) {
        needBackupDomainWhenTimeout = extFlag(config, "BACKUP_DOMAIN_WHEN_TIMEOUT");
    }

    public static void setOkhttpUseThreadPool() {
        ToygerConfig.getInstance().setOkHttpOpt(extFlag(ToygerConfig.getInstance().getAndroidClientConfig(), "OKHTTP_USE_THREAD_POOL"));
    }

    // The model files the algorithm needs: arrays of {"name", "url", "md5"} in the client config's
    // algorithm object, under faceModel, qualityModel and mouthModel.

    private static JSONArray models(AndroidClientConfig config, String key) {
        if (config == null || config.getAlgorithm() == null) {
            return null;
        }
        return config.getAlgorithm().getJSONArray(key);
    }

    public static JSONArray getModelFiles(AndroidClientConfig config) {
        return models(config, "faceModel");
    }

    public static JSONArray getQualityModelFiles(AndroidClientConfig config) {
        return models(config, "qualityModel");
    }

    public static JSONArray getMouthModelFiles(AndroidClientConfig config) {
        return models(config, "mouthModel");
    }

    // The face screen's switches: the interrupt box on pause and the sign-in page on Z5146 are on
    // unless the client config turns them off; the beauty preview is off unless it turns it on.

    public static boolean showInterruptDialog() {
        return !extFlag(ToygerConfig.getInstance().getAndroidClientConfig(), "HIDE_INTERRUPT_DIALOG");
    }

    public static boolean enableAuthDegrade() {
        return !extFlag(ToygerConfig.getInstance().getAndroidClientConfig(), "DISABLE_AUTH_DEGRADE");
    }

    public static boolean getBeautyEnable() {
        return extFlag(ToygerConfig.getInstance().getAndroidClientConfig(), "BEAUTY_ENABLE");
    }
}
