package com.veldavan.face.config;

/**
 * The document (NFC) flow's part of the protocol.
 */
public class AndroidDocConfig {
    public Coll coll;

    public Coll getColl() {
        return coll;
    }
}
