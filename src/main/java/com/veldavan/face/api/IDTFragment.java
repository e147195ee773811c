package com.veldavan.face.api;

import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * A screen fragment of the SDK that a host may replace with its own. The face screen's presenter
 * drives it through the members below.
 */
public interface IDTFragment {

    interface ICloseCallBack {
        void onClose();

        void onBack();
    }

    /** What the fragment reports back: the elder-audio switch and a new face capture region. */
    interface IDTCallBack {
        void onElderAudioSwitch(boolean isOpen);

        /** Values are Strings: "faceRegion" a JSON array, "eleRegion" a JSON object. */
        void onFaceRegionChange(Map<String, Object> data);
    }

    void setCloseCallBack(ICloseCallBack closeCallBack);

    void setDTCallBack(IDTCallBack callBack);

    void onUILoadSuccess();

    /** True when the fragment took the back key itself. */
    boolean onBackPressed();

    boolean isActive();

    /** Shows a box (a null ok or cancel text leaves that button out); true when it is shown. */
    boolean onMessageBoxShow(String title, String msg, String ok, String cancel, String code, IDTUICallBack.MessageBoxCallBack callBack);

    boolean hasShowMessageBox();

    /** Closes the box without calling its callback. */
    void hideMessageBox();

    FrameLayout getCameraContainer();

    FrameLayout getPhotinusContainer();

    void onCameraSizeChanged(double width, double height);

    void onCameraPreviewBegin(int stage);

    void onCameraPreviewEnd();

    void onTimeChanged(int remaining, int total);

    void onFaceTipsUpdateFace(String actionTitle, String promptTitle, Bundle extra);

    void onRetry(int retryCount);

    void onVerifyBegin();

    void onVerifyEnd();

    void onPhotinusBegin();

    void onPhotinusColorUpdate(int color);

    void onPhotinusEnd();

    void onPhotinusInterrupt();
}
