package com.veldavan.face.verify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.ui.FaceLoadingActivity;
import com.veldavan.face.ui.ZimActivityLifeCircle;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry for a host app.
 */
public class DTFaceFacade {

    /** The host's extras of the running verification. */
    public static Map<String, Object> S_EXTRAS = new HashMap<>();

    /**
     * Starts a verification of certifyId: the loading screen comes up and the result code reaches
     * callBack. extras carries the cloud service under "networkEnv" (a NetworkEnv); its string
     * values (e.g. "comeFrom", "ext_params_key_screen_orientation") go on to the screens.
     */
    public static void verify(Context context, String certifyId, Map<String, Object> extras, IVerifyResultCallBack callBack) {
        S_EXTRAS = extras == null ? new HashMap<String, Object>() : extras;
        NetworkEnv networkEnv = (NetworkEnv) S_EXTRAS.get("networkEnv");
        ToygerConfig config = ToygerConfig.getInstance();
        config.release();
        config.setContext(context);
        config.setStartContext(context);
        config.setZimId(certifyId);
        config.setMetaInfo(metaInfo(context));
        config.setNetworkEnv(networkEnv);
        config.setResultCallBack(callBack);

        Application application = (Application) context.getApplicationContext();
        application.unregisterActivityLifecycleCallbacks(ZimActivityLifeCircle.getInstance());
        application.registerActivityLifecycleCallbacks(ZimActivityLifeCircle.getInstance());
        BizRequestProxy.getInstance().initNetwork(context, networkEnv);

        Intent intent = new Intent(context, FaceLoadingActivity.class);
        intent.putExtra("toyger_meta_info", config.getMetaInfo());
        for (Map.Entry<String, Object> entry : S_EXTRAS.entrySet()) {
            if (entry.getValue() instanceof String) {
                intent.putExtra(entry.getKey(), (String) entry.getValue());
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** What the server learns of the device and the host app. */
    private static String metaInfo(Context context) {
        JSONObject meta = new JSONObject();
        meta.put("deviceType", "android");
        meta.put("deviceModel", Build.MODEL);
        meta.put("osVersion", Build.VERSION.RELEASE);
        meta.put("appName", context.getPackageName());
        meta.put("sdkVersion", "2.3.50");
        return meta.toJSONString();
    }
}
