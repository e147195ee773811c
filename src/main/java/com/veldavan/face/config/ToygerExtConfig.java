package com.veldavan.face.config;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;

import java.util.HashMap;

/**
 * Checks of the protocol that the loading screen runs before it stores and uses it.
 */
public class ToygerExtConfig {

    /**
     * A wish config runs its steps on the face screen, so it needs the protocol's face part and
     * at least one wish step: Z1025 otherwise, "" when fine (or when there is no wish config).
     */
    public static String checkWishProtocol(WishConfig wishConfig, Protocol protocolObj, String protocol) {
        if (wishConfig == null) {
            return "";
        }
        if (protocolObj.protocolContent.androidClientConfig == null || wishConfig.wishContent == null || wishConfig.wishContent.isEmpty()) {
            RecordService.getInstance().recordEvent(4, "wishProtocolError", "protocol", protocol);
            return "Z1025";
        }
        return "";
    }

    /**
     * Completes the stored protocol: the face part always has a suitable map, which the guide
     * page's answers write into.
     */
    public static void checkProtocol() {
        AndroidClientConfig clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
        if (clientConfig != null && clientConfig.suitable == null) {
            clientConfig.suitable = new HashMap<>();
        }
    }
}
