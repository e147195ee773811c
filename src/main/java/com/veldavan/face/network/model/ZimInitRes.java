/*
 * Holds the parsed InitDevice answer: a top-level Code and a nested Result whose fields carry the
 * sub-code, the OSS credentials, buckets and endpoints, and protocol strings. isValid checks that
 * Code is "200" and that a result is present. Every getter reads straight from resultObject, so
 * callers must check isValid first; on a null resultObject each getter throws
 * NullPointerException.
 */
package com.veldavan.face.network.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Answer of InitDevice: the protocol of this certify and the OSS credentials for its uploads.
 */
public class ZimInitRes {
    public String Code;
    /**
     * The annotation binds this field to the JSON key ResultObject, whose case differs from the
     * field name.
     */
    @JSONField(name = "ResultObject")
    public Result resultObject;

    public static class Result {
        public String RetCodeSub;
        public String RetMessageSub;
        public String AccessKeyId;
        public String AccessKeySecret;
        public String SecurityToken;
        public String BucketName;
        public String FileName;
        public String OssEndPoint;
        public String BackupOssEndPoint;
        public String BackupBucketName;
        public String WishContent;
        public String ControlConfig;
        public String Protocol;
        public String ExtParams;
        public String wishControlBiz;
        public String ossConfigBiz;
    }

    /**
     * Both conditions are needed: a "200" Code with no ResultObject still counts as invalid, and
     * any other Code is invalid even with a result.
     */
    public boolean isValid() {
        return "200".equals(Code) && resultObject != null;
    }

    public String getAccessKeyId() {
        return resultObject.AccessKeyId;
    }

    public String getAccessKeySecret() {
        return resultObject.AccessKeySecret;
    }

    public String getSecurityToken() {
        return resultObject.SecurityToken;
    }

    public String getBucketName() {
        return resultObject.BucketName;
    }

    public String getFileName() {
        return resultObject.FileName;
    }

    public String getOssEndPoint() {
        return resultObject.OssEndPoint;
    }

    /**
     * The backup endpoint and bucket are returned as received; nothing here falls back to them
     * when the main ones are empty.
     */
    public String getBackupOssEndPoint() {
        return resultObject.BackupOssEndPoint;
    }

    public String getBackupBucketName() {
        return resultObject.BackupBucketName;
    }

    public String getWishContent() {
        return resultObject.WishContent;
    }

    public String getControlConfig() {
        return resultObject.ControlConfig;
    }
}
