/*
 * Declares the calls to the SDK's cloud service. initNetwork takes the context and the setup
 * parameters. Every other call takes a map of business parameters, reports its answer as a map
 * through an APICallback, and returns a boolean whose meaning the implementation decides.
 */
package com.veldavan.face.network;

import android.content.Context;

import java.util.Map;

/**
 * The SDK's requests to its cloud service; NetworkPresenter sends them.
 */
public interface IDTNetWokProxy {
    void initNetwork(Context context, Map<String, Object> bizParams);

    /**
     * The SMS code request and checkSMSCode use the same map-in, map-out shape as the other
     * requests.
     */
    boolean requestSMSVerifyCode(Map<String, Object> bizParams, APICallback<Map<String, Object>> apiCallback);

    boolean checkSMSCode(Map<String, Object> bizParams, APICallback<Map<String, Object>> apiCallback);

    boolean zimInit(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback);

    boolean zimUploadLog(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback);

    boolean zimValidate(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback);

    boolean zimNfcVerify(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback);

    boolean zimOCRIdentify(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback);

    boolean zimOCRConfirm(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback);

    boolean zimAugOCRIdentify(Map<String, Object> bizParams, APICallback<Map<String, Object>> callback);
}
