package com.veldavan.face.network.model;

/**
 * Hash of the uploaded face image and the algorithm version, put in collectInfo.
 */
public class RuntimeInfo {
    public String hash;
    public String algVerison;
}
