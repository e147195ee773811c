package com.veldavan.face.network.callback;

/**
 * Outcome of a verify request and of its uploads (FaceValidateCallBack implements it).
 */
public interface ZimValidateCallback {
    void onSuccess();

    void onValidateFail(String code, String msg, String body);

    void onServerError(String code, String body);

    void onError(String code, String msg);

    void onContentUploadSuccess();

    void onExtraContentUploadSuccess();

    boolean onExtraContentUploadFailed();

    void sendErrorCode(String code, String msg);
}
