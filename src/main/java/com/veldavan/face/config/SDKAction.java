package com.veldavan.face.config;

/**
 * An extra step the protocol switches on, e.g. "ocr".
 */
public class SDKAction {
    public String actionName;
}
