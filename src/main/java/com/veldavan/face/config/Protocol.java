package com.veldavan.face.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * The protocol the server sends at init (its "Protocol" field), bound by fastjson.
 */
public class Protocol {
    public ProtocolContent protocolContent;

    /** The certify id the protocol was parsed for. */
    public String zimId;

    /** The server's ext params, kept as parsed by parseExtParams. */
    public JSONObject extParams;

    /** Binds the protocol to the running certify id. */
    public boolean parse(String zimId) {
        this.zimId = zimId;
        return protocolContent != null;
    }

    /**
     * Returns "" when the ext params are empty or a JSON object, else the error text.
     */
    public String parseExtParams(String extParamsStr) {
        if (TextUtils.isEmpty(extParamsStr)) {
            return "";
        }
        try {
            extParams = JSONObject.parseObject(extParamsStr);
            return "";
        } catch (Throwable e) {
            return "extParams is not a JSON object: " + e.getMessage();
        }
    }

    @JSONField(serialize = false)
    public boolean isValid() {
        return protocolContent != null && !TextUtils.isEmpty(zimId);
    }
}
