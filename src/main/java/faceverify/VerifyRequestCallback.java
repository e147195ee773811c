/*
 * Turns the answer to a zimValidate request into one logged event and at most one call on the
 * ZimValidateCallback stored in verifyParams under "zimValidateCallback". On success, the JSON
 * string under "data" supplies RetCodeSub, which picks between onSuccess and onValidateFail. On
 * failure, a payload of "SERVER" routes to onServerError and anything else to onError. startTime
 * must be the request's send time in milliseconds, because the logged cost is the current time
 * minus it.
 */
package faceverify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.request.ValidateParams;

import java.util.Map;

/**
 * The answer of a verify request: records its cost and hands it to the params' validate
 * callback (none for a task the server finishes). Sub-code Z5120 is a pass.
 */
public class VerifyRequestCallback implements APICallback<Map<String, Object>> {
    public final ValidateParams validateParams;
    public final long startTime;
    public final Map<String, Object> verifyParams;

    public VerifyRequestCallback(ValidateParams validateParams, long startTime, Map<String, Object> verifyParams) {
        this.validateParams = validateParams;
        this.startTime = startTime;
        this.verifyParams = verifyParams;
    }

    @Override
    public void onSuccess(Map<String, Object> result) {
        String data = (String) result.get("data");
        JSONObject resultObject = JSON.parseObject(data);
        String code = resultObject.getString("RetCodeSub");
        // The event is logged before the callback lookup, so it is recorded even when no callback
        // is registered. For example, startTime 1000 and a current time of 1350 log cost "350".
        RecordService.getInstance().recordEvent(2, "zimValidate", "zimId", validateParams.getZimId(), "status", "true", "code", code,
                "cost", String.valueOf(System.currentTimeMillis() - startTime));
        ZimValidateCallback callback = (ZimValidateCallback) verifyParams.get("zimValidateCallback");
        if (callback == null) {
            return;
        }
        if ("Z5120".equals(code)) {
            callback.onSuccess();
        } else {
            // The whole raw data string is passed along with the sub-code and message, so the
            // receiver can read any other field of the answer.
            callback.onValidateFail(code, resultObject.getString("RetMessageSub"), data);
        }
    }

    @Override
    public void onError(String errorCode, String errorMsg, String payload) {
        // Failures are logged at level 4 instead of 2 and also carry errMsg.
        RecordService.getInstance().recordEvent(4, "zimValidate", "zimId", validateParams.getZimId(), "status", "false", "code", errorCode,
                "errMsg", errorMsg, "cost", String.valueOf(System.currentTimeMillis() - startTime));
        ZimValidateCallback callback = (ZimValidateCallback) verifyParams.get("zimValidateCallback");
        if (callback == null) {
            return;
        }
        if ("SERVER".equals(payload)) {
            callback.onServerError(errorCode, errorMsg);
        } else {
            callback.onError(errorCode, errorMsg);
        }
    }
}
