package com.veldavan.face.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.CustomUIConfig;

import java.io.File;
import java.io.FileInputStream;

/**
 * The host's UI customisation.
 */
public class CustomConfigUtil {

    /** The customisation in force, null when the host gave none. */
    public static JSONObject customConfig;

    public static void reset() {
        customConfig = null;
    }

    /**
     * Reads the customisation: paramType 0 is inline JSON, 1 a file path, 2 an asset name. The
     * result carries the error text when it could not be read.
     */
    public static CustomUIConfig setCustomConfig(int paramType, String value) {
        CustomUIConfig config = new CustomUIConfig();
        try {
            String json;
            if (paramType == 0) {
                json = value;
            } else if (paramType == 1) {
                json = InputStreamUtils.input2String(new FileInputStream(new File(value)));
            } else if (paramType == 2) {
                json = InputStreamUtils.input2String(ToygerConfig.getInstance().getContext().getAssets().open(value));
            } else {
                config.errMsg = "unknown paramType " + paramType;
                return config;
            }
            config.config = TextUtils.isEmpty(json) ? null : JSONObject.parseObject(json);
            if (config.config == null) {
                config.errMsg = "empty config";
            } else {
                customConfig = config.config;
            }
        } catch (Throwable e) {
            config.errMsg = String.valueOf(e.getMessage());
        }
        return config;
    }

    public static final GuideConfig guideConfig = new GuideConfig();

    /**
     * The loading screen's part of the customisation, its "guide" object: transparentLoading,
     * loadingPageColor (e.g. "#FFFFFF") and lightStatusBar.
     */
    public static class GuideConfig {
        private JSONObject guide() {
            return customConfig == null ? null : customConfig.getJSONObject("guide");
        }

        public boolean needTransparentLoading(Context context) {
            return guide() != null && guide().getBooleanValue("transparentLoading");
        }

        public boolean hasLoadingPageColor() {
            return guide() != null && !TextUtils.isEmpty(guide().getString("loadingPageColor"));
        }

        public boolean isLightStatusBar() {
            return guide() != null && guide().getBooleanValue("lightStatusBar");
        }

        public int getLoadingPageColor(Context context, int defaultColorId) {
            if (hasLoadingPageColor()) {
                return Color.parseColor(guide().getString("loadingPageColor"));
            }
            return context.getResources().getColor(defaultColorId, null);
        }
    }
}
