package com.alipay.face.network;

import com.veldavan.face.network.model.NetworkEnv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import calvatra.VerifyCallback;

/**
 * Stand-in for the signed-request client of the cloud service (outside code). Each request is a
 * real HTTP POST to NetworkEnv.safHost: the body map plus Action, Version and AccessKeyId as form
 * fields, and Signature = Base64(HMAC-SHA256(appSecret, the other fields sorted as k=v&k=v,
 * values URL-encoded)). Any answer with a body goes to onSuccess(httpCode, body, null, null);
 * a transport failure to onError(-1, message, null, null). Runs on its own thread.
 */
public class PopNetHelper {
    public static String HOST;
    public static String appKey;
    public static String appSecret;

    /** Plain letters and digits; other ids use the "Security" actions. */
    public static boolean isNormalCertifyId(String certifyId) {
        return certifyId != null && certifyId.matches("[A-Za-z0-9]+");
    }

    public static void sendAsynRequest(final NetworkEnv env, final String action, final String version,
                                       final Map<String, String> body, Object unused, final VerifyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String answer;
                try {
                    Map<String, String> fields = new TreeMap<>(body);
                    fields.put("Action", action);
                    fields.put("Version", version);
                    fields.put("AccessKeyId", env.appKey);
                    String form = canonical(fields) + "&Signature=" + URLEncoder.encode(sign(fields, env.appSecret), "UTF-8");
                    String host = env.safHost.contains("://") ? env.safHost : "http://" + env.safHost;
                    HttpURLConnection connection = (HttpURLConnection) new URL(host + "/").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    answer = bytes.toString("UTF-8");
                    connection.disconnect();
                } catch (Exception e) {
                    callback.onError(-1, e.toString(), null, null);
                    return;
                }
                callback.onSuccess(code, answer, null, null);
            }
        }, "PopNetHelper-" + action).start();
    }

    /** Sorted k=v pairs joined by '&', values URL-encoded; what the signature covers. */
    public static String canonical(Map<String, String> fields) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        return text.toString();
    }

    public static String sign(Map<String, String> fields, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(canonical(fields).getBytes("UTF-8")));
    }
}
