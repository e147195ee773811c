package com.veldavan.face.network;

/**
 * Result of one request. onError's third argument is null, "SERVER" or the raw answer.
 */
public interface APICallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMsg, String payload);
}
