package com.veldavan.face.security;

import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.ToygerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's door to the device-risk SDK: the device token and the flow's points (start, end).
 */
public class SecurityExt {
    /** Point ids: the verify request starts / ends. */
    public static final int LPS = 1;
    public static final int LPE = 2;

    public static String getDeviceToken(String zimId) {
        return SgomInfoManager.getTokenResult(ToygerConfig.getInstance().getContext());
    }

    public static void lp(int point, String zimId) {
        SgomInfoManager.updateSgomInfo(point, zimId);
    }

    /** Ends the flow's collection: the next token is a fresh one. */
    public static void lx() {
        SgomInfoManager.updateToken();
    }

    /** The guard's token for the certify id, sent in the meta info; empty when the guard is off. */
    public static Map<String, String> getGuardTokenInfo(String zimId, boolean guardFlag) {
        Map<String, String> info = new HashMap<>();
        if (guardFlag) {
            info.put("zimId", zimId);
            info.put("token", getDeviceToken(zimId));
        }
        return info;
    }
}
