package com.veldavan.face.api;

import android.widget.FrameLayout;

/**
 * The loading and guide screen's fragment: a loading view, a container for the guide page, a
 * title bar and a message box.
 */
public interface IDTLoadingFragment {

    interface IMessageBoxCB {
        void onOK();

        void onCancel();
    }

    void onUILoadSuccess();

    void setCloseCallBack(IDTFragment.ICloseCallBack closeCallBack);

    void showLoadingView();

    void hideLoadingView();

    void showAuthorizationView();

    void hideAuthorizationView();

    FrameLayout getAuthorizationViewContainer();

    void initTitleBar(boolean canGoBack);

    void showMessageBox(String title, String msg, String positive, String negative, String code, IMessageBoxCB cb);
}
