package com.veldavan.face.config;

import com.alibaba.fastjson.JSONObject;

/**
 * The host's UI customisation, read from JSON; errMsg is empty when it was read.
 */
public class CustomUIConfig {
    public JSONObject config;
    public String errMsg = "";

    public boolean isValid() {
        return config != null;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
