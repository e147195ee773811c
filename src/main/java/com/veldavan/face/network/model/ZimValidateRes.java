/*
 * Holds the parsed VerifyDevice answer; isValid requires Code "200" and a non-null ResultObject.
 * Both getters read ResultObject without a null check, so they throw when it is missing.
 */
package com.veldavan.face.network.model;

import com.alibaba.fastjson.JSON;

/**
 * Answer of VerifyDevice. RetCodeSub Z5120 means passed; ExtParams may carry a certifyUrl (Z5146).
 */
public class ZimValidateRes {
    public String Code;
    public Result ResultObject;

    public static class Result {
        public String RetCodeSub;
        public String RetMessageSub;
        public String ProductRetCode;
        public String ValidationRetCode;
        public String ExtParams;
    }

    public boolean isValid() {
        return "200".equals(Code) && ResultObject != null;
    }

    public String getRetCodeSub() {
        return ResultObject.RetCodeSub;
    }

    public String getRetMessageSub() {
        return ResultObject.RetMessageSub;
    }

    @Override
    public String toString() {
        // Only the nested result is serialised through fastjson, so a null ResultObject prints as
        // null instead of failing.
        return "ZimValidateRes{Code=" + Code + ", ResultObject=" + JSON.toJSONString(ResultObject) + "}";
    }
}
