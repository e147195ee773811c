// Stand-in for the device-risk SDK's info manager (outside code): keeps the detect switch and a
// device token made up per process; it collects no risk data.
package com.alipay.zoloz.toyger;

import android.content.Context;

import java.util.UUID;

public class SgomInfoManager {
    public static volatile boolean simpleFlagsDetect = true;
    private static volatile String token;

    public static void setSimpleFlagsDetect(boolean detect) {
        simpleFlagsDetect = detect;
    }

    /** Takes note of a flow event; there is no risk config, so the config id is empty. */
    public static String updateSgomInfo(int event, Object data) {
        return "";
    }

    public static void updateToken() {
        token = UUID.randomUUID().toString();
    }

    public static String getTokenResult(Context context) {
        if (token == null) {
            updateToken();
        }
        return token;
    }
}
