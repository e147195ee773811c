package com.veldavan.face.network.model;

/**
 * Identity read from a document; name/num fall back to certName/certNo.
 */
public class OCRInfo {
    public String name;
    public String num;
    public String certName;
    public String certNo;
}
