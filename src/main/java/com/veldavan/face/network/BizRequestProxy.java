/*
 * A singleton facade that forwards each SDK request to the one NetworkPresenter it owns. It passes
 * the parameter map and callback through unchanged and returns the presenter's boolean as is, so
 * every caller shares the same presenter.
 */
package com.veldavan.face.network;

import android.content.Context;

import com.veldavan.face.network.model.NetworkEnv;

import java.util.HashMap;
import java.util.Map;

/**
 * The one way into the network layer: hands every request to its NetworkPresenter.
 */
public class BizRequestProxy {
    private static final BizRequestProxy instance = new BizRequestProxy();

    private final NetworkPresenter networkPresenter = new NetworkPresenter();

    public static BizRequestProxy getInstance() {
        return instance;
    }

    /**
     * The network environment is wrapped into a fresh map under the key "networkEnv" before being
     * handed to the presenter.
     */
    public void initNetwork(Context context, NetworkEnv networkEnv) {
        Map<String, Object> bizParams = new HashMap<>();
        bizParams.put("networkEnv", networkEnv);
        networkPresenter.initNetwork(context, bizParams);
    }

    /**
     * zimInit is the request whose answer carries the protocol the loading screen parses.
     */
    public boolean zimInit(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback) {
        return networkPresenter.zimInit(bizParams, callback);
    }

    public boolean zimValidate(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback) {
        return networkPresenter.zimValidate(bizParams, callback);
    }

    /**
     * RecordService.flush calls this with a null callback, so the outcome of a log upload is not
     * reported back.
     */
    public boolean zimUploadLog(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback) {
        return networkPresenter.zimUploadLog(bizParams, callback);
    }

    public boolean zimFileUpload(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback) {
        return networkPresenter.zimFileUpload(bizParams, callback);
    }
}
