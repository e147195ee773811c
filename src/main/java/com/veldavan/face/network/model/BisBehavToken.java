/*
 * Carries fields named like ProtocolContent's token, sampleMode and type, plus apdidToken, each
 * set through its own setter.
 */
package com.veldavan.face.network.model;

/**
 * The protocol token part of the behaviour log.
 */
public class BisBehavToken {
    public String token;
    /**
     * This stays 0 when setSampleMode is never called.
     */
    public int sampleMode;
    public String type;
    public String apdidToken;

    public void setToken(String token) {
        this.token = token;
    }

    public void setSampleMode(int sampleMode) {
        this.sampleMode = sampleMode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setApdidToken(String apdidToken) {
        this.apdidToken = apdidToken;
    }
}
