package com.veldavan.face.network.model;

/**
 * The validate body (CertifyData of VerifyDevice), as JSON.
 */
public class ValidateContent {
    public String content;
    public String contentSig;
    public String behavLog;
    public String behavLogSig;
    public String bisToken;
}
