package com.veldavan.toyger.base;

import java.util.Map;

/**
 * What the face algorithm reports beside the images; "verifyMetaInfo" holds the meta JSON of the
 * extra images, naming each by its uuid.
 */
public class ToygerBiometricInfo {
    public Map<String, String> extras;
}
