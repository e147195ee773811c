package com.veldavan.face.config;

/**
 * Where and with which STS credentials the evidence is uploaded.
 */
public class OSSConfig {
    public String OssEndPoint;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String BucketName;
    public String FileNamePrefix;
    public String backupOssEndPoint;
    public String backupBucketName;
    public String chameleonFileNamePrefix;
    public boolean useOSSAsPossible;
}
