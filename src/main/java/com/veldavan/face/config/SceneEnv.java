package com.veldavan.face.config;

/**
 * The server's scene facts; sysTime is the server time in milliseconds.
 */
public class SceneEnv {
    public String sysTime;
}
