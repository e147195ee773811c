package com.veldavan.face.network.model;

import java.util.Map;

/**
 * The "meta" of a validate body: scores and everything collected beside the face image.
 */
public class Meta {
    public int serialize;
    public String type;
    public Map<String, String> score;
    public Map<String, Object> collectInfo;
}
