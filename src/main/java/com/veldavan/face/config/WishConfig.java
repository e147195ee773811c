package com.veldavan.face.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * The read-aloud ("wish") steps and their control settings.
 */
public class WishConfig {
    public List<WishContent> wishContent;
    public ControlConfig controlConfig;

    public static class WishContent {
        public String recognizeType;
        public String recognizeTypeName;
        public List<WishItem> content;
    }

    public static class WishItem {
        public String answerType;
        public String question;
        public String answerTitle;
        public int time;
    }

    public static class ControlConfig {
        public boolean screenEvidence;
        /** How the voice is recorded and how long all items may take together. */
        public VoiceConfig voiceConfig;
    }

    /**
     * Builds the config from the server's WishContent (a JSON array) and ControlConfig (a JSON
     * object); null when there is no wish content.
     */
    public static WishConfig parse(String wishContent, String controlConfig) {
        if (TextUtils.isEmpty(wishContent)) {
            return null;
        }
        WishConfig config = new WishConfig();
        config.wishContent = JSON.parseArray(wishContent, WishContent.class);
        if (!TextUtils.isEmpty(controlConfig)) {
            config.controlConfig = JSON.parseObject(controlConfig, ControlConfig.class);
        }
        return config;
    }
}
