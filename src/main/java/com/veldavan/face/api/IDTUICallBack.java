package com.veldavan.face.api;

/**
 * Callbacks of the SDK's UI to its presenters.
 */
public interface IDTUICallBack {

    /** The buttons of a message box. */
    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }
}
