/*
 * Uploads one byte array as a storage object with one signed HTTP PUT and returns the outcome
 * instead of throwing. Only status 200 counts as stored; any exception, such as one from a null
 * argument, becomes a failed result holding the exception text.
 */
package com.veldavan.face.utils;

import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Puts one object into object storage (OSS) with the STS credentials of the certify:
 * PUT endpoint/bucket/objectName, "Authorization: OSS keyId:signature" where the signature is
 * HMAC-SHA256 with the key secret over "PUT\n/bucket/objectName\nsecurityToken".
 */
public class OSSUploadUtils {

    /**
     * errMsg stays null when the upload succeeds.
     */
    public static class OssInteralCB {
        public boolean success;
        public String errMsg;
    }

    /** Synchronous; the result says whether the object was stored and, if not, why. */
    public static OssInteralCB ossUploadFile(String endpoint, String accessKeyId, String accessKeySecret,
                                             String securityToken, String bucket, String objectName, byte[] content) {
        OssInteralCB result = new OssInteralCB();
        try {
            // Signed and appended to the endpoint alike, so the signature and the URL name the
            // same object.
            String resource = "/" + bucket + "/" + objectName;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), "HmacSHA256"));
            // NO_WRAP keeps line breaks out of the header value.
            String signature = Base64.encodeToString(mac.doFinal(("PUT\n" + resource + "\n" + securityToken).getBytes("UTF-8")), Base64.NO_WRAP);

            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + resource).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Authorization", "OSS " + accessKeyId + ":" + signature);
            connection.setRequestProperty("x-oss-security-token", securityToken);
            // Declares exactly content.length bytes, so the body is streamed without being
            // buffered first.
            connection.setFixedLengthStreamingMode(content.length);
            OutputStream out = connection.getOutputStream();
            out.write(content);
            out.close();
            int code = connection.getResponseCode();
            result.success = code == 200;
            if (!result.success) {
                // For example "403 Forbidden": the status code and its reason phrase.
                result.errMsg = code + " " + connection.getResponseMessage();
            }
            connection.disconnect();
        } catch (Exception e) {
            result.success = false;
            result.errMsg = e.toString();
        }
        return result;
    }
}
