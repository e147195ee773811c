package com.veldavan.face.network.model;

import java.util.List;

/**
 * One piece of evidence; for type "face" the content is the face image's OSS object name.
 */
public class BlobElem {
    public String type;
    public String subType;
    public int idx;
    public String version;
    public String content;
    public List<FaceInfo> faceInfos;
}
