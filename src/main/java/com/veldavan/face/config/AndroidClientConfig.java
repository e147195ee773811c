/*
 * Holds the face flow's settings, filled field by field from the protocol's JSON. The getters
 * return the fields as they are, so any part missing from the JSON stays null, or 0 for ui.
 */
package com.veldavan.face.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The face flow's part of the protocol.
 */
public class AndroidClientConfig {
    public String token;
    /**
     * This may be null after parsing; ToygerExtConfig.checkProtocol replaces null with an empty
     * map before the guide page writes its answers into it.
     */
    public Map<String, String> suitable;
    public String faceBeauty;
    public String clientExtParamStr;
    public int ui;
    public NavigatePage navi;
    /**
     * simpleFlags and algorithm stay raw JSON objects rather than typed classes, so their keys are
     * read where they are used.
     */
    public JSONObject simpleFlags;
    public ArrayList<SDKAction> sdkActionList;
    public Upload upload;
    public Coll coll;
    public JSONObject algorithm;
    public SceneEnv sceneEnv;

    public static class Upload {
        public boolean encryptionDegrade;
        public boolean chameleonFrameEnable;
    }

    public int getUi() {
        return ui;
    }

    public NavigatePage getNavi() {
        return navi;
    }

    public JSONObject getSimpleFlags() {
        return simpleFlags;
    }

    public ArrayList<SDKAction> getSdkActionList() {
        return sdkActionList;
    }

    public Upload getUpload() {
        return upload;
    }

    public Coll getColl() {
        return coll;
    }

    public JSONObject getAlgorithm() {
        return algorithm;
    }

    public SceneEnv getSceneEnv() {
        return sceneEnv;
    }
}
