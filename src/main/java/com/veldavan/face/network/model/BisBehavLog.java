/*
 * Gathers the behaviour log's common part, task list, token and client info. The setters only
 * store references, so a part changed after it is set still changes what this log holds.
 */
package com.veldavan.face.network.model;

import java.util.List;

/**
 * The behaviour log sent base64-encoded beside the validate content.
 */
public class BisBehavLog {
    public BisBehavCommon behavCommon;
    /**
     * A raw List, so its elements carry no declared type.
     */
    public List behavTask;
    public BisBehavToken behavToken;
    public BisClientInfo clientInfo;

    public void setBehavCommon(BisBehavCommon behavCommon) {
        this.behavCommon = behavCommon;
    }

    public void setBehavTask(List behavTask) {
        this.behavTask = behavTask;
    }

    public void setBehavToken(BisBehavToken behavToken) {
        this.behavToken = behavToken;
    }

    public void setClientInfo(BisClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
}
