package baseverify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.utils.ProguardCheckUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The zimInit request and the starts of the flows that follow the loading screen.
 */
public class FlowStarter {

    private static final String FACE_ACTIVITY = "com.veldavan.face.ui.ToygerActivity";

    /**
     * The zimInit request map: zimId, metaInfo and, under "callback", an APICallback that hands the
     * answer's Protocol, ExtParams and wishControlBiz to cb. A server's refusal (its own "Code")
     * goes to onServerError, a failed request to onError.
     */
    public static Map<String, Object> zimInitParams(String zimId, String metaInfo, final ZimInitCallback cb) {
        Map<String, Object> params = new HashMap<>();
        params.put("zimId", zimId);
        params.put("metaInfo", metaInfo);
        params.put("callback", new APICallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                JSONObject data = JSON.parseObject((String) result.get("data"));
                cb.onSuccess(data.getString("Protocol"), data.getString("ExtParams"), data.getString("wishControlBiz"));
            }

            @Override
            public void onError(String errorCode, String errorMsg, String payload) {
                if ("SERVER".equals(payload)) {
                    cb.onServerError(errorCode, errorMsg);
                    return;
                }
                JSONObject answer = null;
                try {
                    answer = JSON.parseObject(errorMsg);
                } catch (Exception e) {
                    // not an answer of the server
                }
                if (answer != null && answer.getString("Code") != null) {
                    cb.onServerError(answer.getString("Code"), answer.getString("Message"));
                } else {
                    cb.onError(errorCode, errorMsg);
                }
            }
        });
        return params;
    }

    /**
     * Starts the face flow's screen with params as extras; without its class the flow ends with
     * A4001, the code of absent face classes.
     */
    public static boolean startFace(Context context, Map<String, Object> params) {
        Class<?> clz;
        try {
            clz = Class.forName(FACE_ACTIVITY);
        } catch (ClassNotFoundException e) {
            RecordService.getInstance().recordEvent(2, "proguardCheck", "classNotFoundException", FACE_ACTIVITY);
            ToygerConfig.getInstance().exitFlowVerify("A4001", null);
            return true;
        }
        Intent intent = new Intent(context, clz);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                intent.putExtra(entry.getKey(), (String) entry.getValue());
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Starts the NFC module through its facade's static startNfc(Context, Map); without the module
     * the flow ends with A4004.
     */
    public static boolean startNfc(Context context, Map<String, Object> params) {
        try {
            Class.forName(ProguardCheckUtil.NFC_FACADE).getDeclaredMethod("startNfc", Context.class, Map.class).invoke(null, context, params);
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(4, "nfcStartError", "msg", RecordService.getStackTraceString(e));
            ToygerConfig.getInstance().exitFlowVerify("A4004", null);
        }
        return true;
    }
}
