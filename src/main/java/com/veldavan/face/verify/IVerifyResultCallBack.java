package com.veldavan.face.verify;

/**
 * The host's result callback: the verification's result code and message.
 */
public interface IVerifyResultCallBack {
    void sendResAndExit(String code, String msg);
}
