package com.veldavan.face.ui;

/**
 * UI switches shared by the SDK's screens.
 */
public class UICustomParams {
    /**
     * Set when the guide page needs the rare-character UI: the guide web view's timers are then
     * resumed with the activity.
     */
    public static boolean OPEN_WEBVIEW_RENDER = false;
}
