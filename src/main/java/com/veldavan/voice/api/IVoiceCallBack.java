package com.veldavan.voice.api;

/**
 * Gets the verdict on a recording; called on the recorder's thread.
 */
public interface IVoiceCallBack {
    void onVoiceResponse(VoiceResponse response);
}
