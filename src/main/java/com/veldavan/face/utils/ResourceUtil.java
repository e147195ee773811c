package com.veldavan.face.utils;

import android.content.Context;

import com.veldavan.face.ui.UICustomParams;

public class ResourceUtil {

    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    public static String[] getStringArray(Context context, int id) {
        return context.getResources().getStringArray(id);
    }

    public static final int CLEAN_ACTION_INIT = 0;

    /** Clears what a verification left behind; at init, the last guide page's render switch. */
    public static void cleanVerifyResource(int action) {
        if (action == CLEAN_ACTION_INIT) {
            UICustomParams.OPEN_WEBVIEW_RENDER = false;
        }
    }
}
