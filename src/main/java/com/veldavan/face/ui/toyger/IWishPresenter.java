package com.veldavan.face.ui.toyger;

import com.veldavan.face.config.VoiceConfig;
import com.veldavan.face.config.WishConfig;

/**
 * The presenter of the wish screen; the face activity that runs it is its control callback.
 */
public interface IWishPresenter {

    void setWishControlCallback(IWishControlCallback callback);

    interface IWishControlCallback {
        WishConfig getWishConfig();

        VoiceConfig getVoiceConfig();

        String getBizId();

        /** On while an item is recorded: the face image is taken from those frames. */
        void setCanHandleHighQualityImage(boolean canHandle);

        /** Every item is recorded: the face capture may finish. */
        void onWishComplete();
    }
}
