package com.veldavan.face.request.impl;

import android.util.Pair;

import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.request.VerifyTask;

import java.util.List;

/**
 * Turns the answer of a verify request into one code for sendErrorCode: Z5120 when it passed,
 * the service's sub-code (with the result JSON) when it did not, Z1027 when the service refused
 * the request and Z1026 when the network failed. The upload hooks do nothing by default.
 */
public abstract class FaceValidateCallBack implements ZimValidateCallback {

    @Override
    public void onSuccess() {
        sendErrorCode("Z5120", null);
    }

    @Override
    public void onValidateFail(String code, String msg, String body) {
        sendErrorCode(code, body);
    }

    @Override
    public void onServerError(String code, String body) {
        sendErrorCode("Z1027", body);
    }

    @Override
    public void onError(String code, String msg) {
        sendErrorCode("Z1026", msg);
    }

    /**
     * Some files (index, tag) did not upload. Returning true stops the task; false goes on
     * without them.
     */
    public boolean onContentUploadFailed(VerifyTask task, List<Pair<Integer, String>> failedContents) {
        return false;
    }

    @Override
    public void onContentUploadSuccess() {
    }

    /** Returning true means the failure has been dealt with here. */
    @Override
    public boolean onExtraContentUploadFailed() {
        return false;
    }

    @Override
    public void onExtraContentUploadSuccess() {
    }
}
