package com.veldavan.face.api;

/**
 * A screen fragment of the SDK that a host may replace with its own.
 */
public interface IDTFragment {

    interface ICloseCallBack {
        void onClose();

        void onBack();
    }
}
