package com.veldavan.face.config;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * What the protocol asks for. With both a client config (face) and a document config (NFC) the
 * flows run one after the other: face first, then the document.
 */
public class ProtocolContent {
    public String token;
    public int sampleMode;
    public String type;
    public AndroidClientConfig androidClientConfig;
    public AndroidDocConfig docConfig;
    public SolutionConfig solutionConfig;
    public OSSConfig dtOSSConfig;

    /** Index of the running flow in protocols(). */
    private int current;

    public static class SolutionConfig {
        public NavigatePage navi;
    }

    private List<Object> protocols() {
        List<Object> protocols = new ArrayList<>();
        if (androidClientConfig != null) {
            protocols.add(androidClientConfig);
        }
        if (docConfig != null) {
            protocols.add(docConfig);
        }
        return protocols;
    }

    public boolean hasMultiProtocol() {
        return protocols().size() > 1;
    }

    public boolean hasNextProtocol() {
        return current + 1 < protocols().size();
    }

    /** Moves on to the next protocol and returns it, or null when there is none. */
    @JSONField(serialize = false)
    public Object getNextProtocol() {
        if (!hasNextProtocol()) {
            return null;
        }
        current++;
        return protocols().get(current);
    }

    @JSONField(serialize = false)
    public Object getCurrentProtocol() {
        List<Object> protocols = protocols();
        return current < protocols.size() ? protocols.get(current) : null;
    }

    @JSONField(serialize = false)
    public String getCurrentProtocolName() {
        Object protocol = getCurrentProtocol();
        if (protocol instanceof AndroidClientConfig) {
            return "androidClientConfig";
        } else if (protocol instanceof AndroidDocConfig) {
            return "docConfig";
        }
        return null;
    }
}
