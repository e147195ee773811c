/*
 * Sends the device-side requests of a verification flow through PopNetHelper's asynchronous calls
 * and turns the parsed JSON replies into APICallback or ZimValidateCallback results; those
 * requests are init, validate, NFC validate, OCR and log upload. Each method that calls
 * PopNetHelper.sendAsynRequest first copies host, appKey and appSecret from the shared networkEnv
 * into PopNetHelper's static fields, so the environment set by initNetwork applies to every later
 * request. Ids that PopNetHelper.isNormalCertifyId rejects switch the action to its "Security"
 * variant, which carries an extra AppVersion field. Valid replies update ToygerConfig with code
 * messages, the storage config and rare-name fields. The NFC path also rewrites
 * FaceDataFrameInfo.info_cache and calls SgomInfoManager. Results reach the caller only through
 * callbacks; the boolean returns mostly say whether a call was accepted.
 */
package com.veldavan.face.network;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.face.network.PopNetHelper;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.network.model.ZimInitRes;
import com.veldavan.face.network.model.ZimOcrIdentifyRes;
import com.veldavan.face.network.model.ZimValidateRes;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.network.upload.FileUploadManager;
import com.veldavan.face.security.SecurityExt;
import com.veldavan.face.utils.LogUtils;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.OSSUploadUtils;

import calvatra.VerifyCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkPresenter implements IDTNetWokProxy {
    /**
     * Environment used by every PopNetHelper request below. It starts as a fresh NetworkEnv and
     * initNetwork replaces it only when the caller supplies one; being public, it can also be
     * reassigned directly.
     */
    public NetworkEnv networkEnv = new NetworkEnv();

    public NetworkPresenter() {
    }

    /**
     * Adopts the "networkEnv" entry only when it is a NetworkEnv. A null map, a missing key or an
     * object of another type leaves the current environment unchanged. The Context is not used.
     */
    @Override
    public void initNetwork(Context context, Map<String, Object> bizParams) {
        if (bizParams != null) {
            Object networkEnv = bizParams.get("networkEnv");
            if (networkEnv != null && networkEnv instanceof NetworkEnv) {
                this.networkEnv = (NetworkEnv) networkEnv;
            }
        }

    }

    /**
     * Sends no request: it reports success at once with a null result and returns true, whatever
     * bizParams holds.
     */
    @Override
    public boolean requestSMSVerifyCode(Map<String, Object> bizParams, APICallback<Map<String, Object>> apiCallback) {
        if (apiCallback != null) {
            apiCallback.onSuccess(null);
        }
        return true;
    }

    /**
     * Same immediate null success as requestSMSVerifyCode; bizParams is ignored.
     */
    @Override
    public boolean checkSMSCode(Map<String, Object> bizParams, APICallback<Map<String, Object>> apiCallback) {
        if (apiCallback != null) {
            apiCallback.onSuccess(null);
        }
        return true;
    }

    /**
     * Uploads one file through OSSUploadUtils on the calling thread, using the credentials in the
     * "ossConfig" entry and the "fileName" and "fileContent" entries of the same map. It returns
     * false and reports "NULL" when the map or the key is missing or the config is not an
     * OSSConfig. Once an upload is attempted it returns true whatever the outcome, and the outcome
     * goes only to the callback.
     */
    public boolean zimFileUpload(Map<String, Object> bizParams, APICallback<Map<String, Object>> apiCallback) {
        if (bizParams != null && bizParams.containsKey("ossConfig")) {
            Object ossConfigObj = bizParams.get("ossConfig");
            if (!(ossConfigObj instanceof OSSConfig)) {
                if (apiCallback != null) {
                    apiCallback.onError(null, "NULL", null);
                }
                return false;
            }
            OSSConfig ossConfig = (OSSConfig) ossConfigObj;
            // These casts assume the entries have these types; a wrong type throws
            // ClassCastException here, before any callback runs.
            String fileName = (String) bizParams.get("fileName");
            byte[] fileContent = (byte[]) bizParams.get("fileContent");
            OSSUploadUtils.OssInteralCB uploadResult = OSSUploadUtils.ossUploadFile(ossConfig.OssEndPoint,
                    ossConfig.AccessKeyId, ossConfig.AccessKeySecret, ossConfig.SecurityToken,
                    ossConfig.BucketName, fileName, fileContent);
            // A null upload result counts as failure with the message "NULL". Otherwise the
            // result's success flag picks onSuccess or onError with its errMsg.
            if (uploadResult != null) {
                if (apiCallback != null) {
                    if (uploadResult.success) {
                        apiCallback.onSuccess(null);
                    } else {
                        apiCallback.onError(null, uploadResult.errMsg, null);
                    }
                }
            } else if (apiCallback != null) {
                apiCallback.onError(null, "NULL", null);
            }
            return true;
        }
        if (apiCallback != null) {
            apiCallback.onError(null, "NULL", null);
        }
        return false;
    }

    /**
     * Starts InitDevice for the certify id in "zimId" with "metaInfo" and an optional
     * "deviceToken". It returns false only for a null map. On a valid reply it builds the storage
     * config, stores it in ToygerConfig and hands the caller the reply's resultObject as JSON
     * under "data".
     */
    @Override
    public boolean zimInit(Map<String, Object> bizParams, final APICallback<Map<String, Object>> zimInitCallback) {
        if (bizParams == null) {
            return false;
        } else {
            final String zimId = (String) bizParams.get("zimId");
            String metaInfo = (String) bizParams.get("metaInfo");
            final String deviceToken = (String) bizParams.get("deviceToken");
            Map<String, String> bodyMap = new HashMap<String, String>();
            // With no environment it returns true without sending anything and without calling the
            // callback.
            if (networkEnv == null) {
                return true;
            }
            // DeviceToken is sent only when it is non-empty, while CertifyId and MetaInfo are put
            // even when null, which HashMap allows.
            if (!TextUtils.isEmpty(deviceToken)) {
                bodyMap.put("DeviceToken", deviceToken);
            }
            bodyMap.put("CertifyId", zimId);
            bodyMap.put("MetaInfo", metaInfo);

            // These static fields are shared by every request in this class, so each method sets
            // them again right before it sends.
            PopNetHelper.HOST = networkEnv.safHost;
            PopNetHelper.appKey = networkEnv.appKey;
            PopNetHelper.appSecret = networkEnv.appSecret;

            String API_NAME = "InitDevice";
            // Example: an id rejected by isNormalCertifyId turns InitDevice into
            // InitDeviceSecurity, and the body gains an AppVersion field.
            if (!PopNetHelper.isNormalCertifyId(zimId)) {
                API_NAME = API_NAME + "Security";
                bodyMap.put("AppVersion","2021-07-01");
            }
            final long initDeviceStartTime = System.currentTimeMillis();
            // Log saving is wrapped so that a failure in LogUtils never stops the request.
            try {
                if (LogUtils.needLog()) {
                    LogUtils.save(zimId, API_NAME, bodyMap.toString());
                }
            } catch (Throwable e) {
            }

            // Copied into an effectively final local so the anonymous callback can log under the
            // same action name.
            final String finalActionName = API_NAME;
            PopNetHelper.sendAsynRequest(networkEnv, API_NAME, "2019-03-07", bodyMap, null, new VerifyCallback() {
                @Override
                public void onSuccess(int rpcId, String resContent, Object sourceRequest, String logContext) {
                    SecurityExt.lp(SecurityExt.LPS,zimId);
                    // Round-trip time in milliseconds; a reply 850 ms after initDeviceStartTime
                    // records initCost "850".
                    final long cost = System.currentTimeMillis() - initDeviceStartTime;
                    RecordService.getInstance().recordEvent(2, "InitDeviceResOK", "status", "success", "initCost", String.valueOf(cost));

                    try {
                        if (LogUtils.needLog()) {
                            LogUtils.save(zimId, finalActionName, resContent);
                        }
                    } catch (Throwable e) {
                    }

                    // Each check below tests for null first, so a reply that parses to null falls
                    // through to the NET_RESPONSE_INVALID error.
                    ZimInitRes zimInitRes = MiscUtil.json2Object(resContent, ZimInitRes.class);
                    // Code "2003" is reported before the validity check, as an error with the raw
                    // content and source "SERVER", and nothing is stored in ToygerConfig.
                    if (zimInitRes != null && "2003".equals(zimInitRes.Code)) {
                        if (zimInitCallback != null) {
                            zimInitCallback.onError("2003", resContent, "SERVER");
                        }
                        return;
                    }
                    if (zimInitRes != null && zimInitRes.isValid()) {
                        // The sub code and message are recorded in ToygerConfig even when no
                        // callback was given.
                        if (zimInitRes.resultObject != null) {
                            ToygerConfig.getInstance().addCodeMessage(zimInitRes.resultObject.RetCodeSub, zimInitRes.resultObject.RetMessageSub);
                        }
                        // The storage config is built and stored only when a callback exists, so
                        // with a null callback ToygerConfig's storage config stays as it was.
                        if (zimInitCallback != null) {
                            OSSConfig ossConfig = new OSSConfig();
                            ossConfig.AccessKeyId = zimInitRes.getAccessKeyId();
                            ossConfig.AccessKeySecret = zimInitRes.getAccessKeySecret();
                            ossConfig.SecurityToken = zimInitRes.getSecurityToken();
                            // A null or empty bucket name is replaced by a fixed non-empty name
                            // before the config is stored and serialized.
                            if (TextUtils.isEmpty(zimInitRes.getBucketName())) {
                                ossConfig.BucketName = "emptyBucketName";
                            } else {
                                ossConfig.BucketName = zimInitRes.getBucketName();
                            }
                            ossConfig.FileNamePrefix = zimInitRes.getFileName();
                            ossConfig.OssEndPoint = zimInitRes.getOssEndPoint();
                            ossConfig.useOSSAsPossible = true;

                            ossConfig.backupOssEndPoint = zimInitRes.getBackupOssEndPoint();
                            ossConfig.backupBucketName = zimInitRes.getBackupBucketName();
                            ToygerConfig.getInstance().setAliyunOssConfig(ossConfig);

                            // When WishConfig.parse gives null, wishControlBiz is set to null.
                            // Otherwise both configs are embedded as JSON strings in resultObject,
                            // which is then serialized whole under "data".
                            WishConfig wishConfig = WishConfig.parse(zimInitRes.getWishContent(), zimInitRes.getControlConfig());
                            zimInitRes.resultObject.wishControlBiz = wishConfig == null ? null : JSONObject.toJSONString(wishConfig);
                            zimInitRes.resultObject.ossConfigBiz = JSONObject.toJSONString(ossConfig);
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("data", JSONObject.toJSONString(zimInitRes.resultObject));
                            zimInitCallback.onSuccess(resultMap);
                        }
                    } else {
                        // An invalid or unparseable reply reports NET_RESPONSE_INVALID with the
                        // raw content and a null source.
                        if (zimInitCallback != null) {
                            zimInitCallback.onError("NET_RESPONSE_INVALID", resContent, null);
                        }
                    }
                }

                @Override
                public void onError(int rpcId, String responseString, Object sourceRequest,
                                    String logContext) {
                    // A transport failure is recorded and then reported as Z1012 with the raw
                    // response string; rpcId is not passed on.
                    RecordService.getInstance().recordEvent(4, "InitDeviceResFail", "status", "error", "errMsg", responseString);
                    if (zimInitCallback != null) {
                        zimInitCallback.onError("Z1012", responseString, null);
                    }
                }
            });
            return true;
        }
    }

    /**
     * Sends the "logs" entry, a list of comma-separated record strings, to UploadDeviceInfos as
     * one UploadInfos field serialized by MiscUtil.object2Json. It returns false only for a null
     * map. Saving each record locally is best effort and never blocks the upload.
     */
    @Override
    public boolean zimUploadLog(Map<String, Object> bizParams, final APICallback<Map<String, Object>> zimUploadLogCallback) {
        if (bizParams == null) {
            return false;
        }
        // Unchecked cast; every entry is assumed to be a String.
        List<String> paramList = (List<String>) bizParams.get("logs");

        // needLog is read under its own try, so a failure in LogUtils only turns off local saving.
        boolean needLog = false;
        try {
            needLog = LogUtils.needLog();
        } catch (Throwable e) {
        }
        if (needLog) {
            try {
                // Each record is saved under the current zim id, with the field at index 15 of its
                // comma split as the action name; a record of 20 fields uses its 16th. A record
                // with fewer than 16 fields throws, which ends the loop, skips the records after
                // it and passes the exception to recordException.
                for (String params : paramList) {
                    LogUtils.save(ToygerConfig.getInstance().getZimId(), params.split(",")[15], params);
                }
            } catch (Throwable e1) {

                try {
                    RecordService.getInstance().recordException(e1);
                } catch (Throwable e2) {
                }
            }
        }

        Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("BizType", "ALIYUN_CLOUD_AUTH");
        bodyMap.put("AppVersion", "2020-11-12");
        bodyMap.put("UploadInfos", MiscUtil.object2Json(paramList));

        // Same static setup as zimInit. This action has no Security variant and is sent with its
        // own API version.
        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        String API_NAME = "UploadDeviceInfos";
        PopNetHelper.sendAsynRequest(networkEnv, API_NAME, "2020-11-12", bodyMap, null, new VerifyCallback() {
            @Override
            public void onSuccess(int rpcId, String resContent, Object sourceRequest, String logContext) {

                // On success the callback receives the original bizParams, not the server reply.
                if (zimUploadLogCallback != null) {
                    zimUploadLogCallback.onSuccess(bizParams);
                }
            }

            @Override
            public void onError(int rpcId, String responseString, Object sourceRequest,
                                String logContext) {
                // rpcId is forwarded as the code string, so rpcId 7 becomes "7".
                if (zimUploadLogCallback != null) {
                    zimUploadLogCallback.onError(String.valueOf(rpcId), responseString, null);
                }
            }
        });
        return true;
    }

    /**
     * Sends the face result held in "validateParams" to VerifyDevice with an ExtInfo JSON. ExtInfo
     * is built from the OCR confirmation, the video file, the final bucket, meta info and optional
     * rare-name fields. When "ossErrorRetry" is true, jpeg files held by FileUploadManager are
     * added inline. A valid reply is returned as its ResultObject JSON under "data"; code "2003"
     * and invalid replies become errors.
     */
    @Override
    public boolean zimValidate(Map<String, Object> bizParams, final APICallback<Map<String, Object>> callback) {
        if (bizParams == null) {
            return false;
        }
        SecurityExt.lp(SecurityExt.LPE,null);
        SecurityExt.lx();
        // Precondition: "validateParams" must be present, since its getters are called below
        // without a null check, and a missing entry throws NullPointerException at the first one.
        final ValidateParams validateParams = (ValidateParams) bizParams.get("validateParams");
        final Boolean ossErrorRetry = (Boolean) bizParams.get("ossErrorRetry");
        Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("CertifyId", validateParams.getZimId());
        bodyMap.put("CertifyData", validateParams.getData());
        JSONObject extJson = new JSONObject();
        // The name and number from the OCR step are sent as confirmCertName and confirmCertNo.
        if (validateParams.getOcrInfo() != null) {
            extJson.put("confirmCertName", validateParams.getOcrInfo().name);
            extJson.put("confirmCertNo", validateParams.getOcrInfo().num);
        }
        // The video name and its md5 are added only when a video file name is set.
        if (!TextUtils.isEmpty(validateParams.getOssVerifyVideo())) {
            extJson.put("videoFileName", validateParams.getOssVerifyVideo());
            extJson.put("videoFileMd5", validateParams.getOssVerifyVideoMd5());
        }
        extJson.put("finalBucket", ToygerConfig.getInstance().getFinalBucket());
        String metaInfo = validateParams.getMetaInfo();
        if(!TextUtils.isEmpty(metaInfo) ) {
            extJson.put("metaInfo",metaInfo);
        }
        AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
        // When the navigation config asks for the rare-character UI, the stored rare name and id
        // number are read into ExtInfo and then reset to empty strings in ToygerConfig.
        if (androidClientConfig != null && androidClientConfig.getNavi()!= null && androidClientConfig.getNavi().isNeedRareCharUi()) {
            extJson.put("cert_name", ToygerConfig.getInstance().getRareName());
            ToygerConfig.getInstance().setRareName("");
            extJson.put("cert_no", ToygerConfig.getInstance().getRareIdNumber());
            ToygerConfig.getInstance().setRareIdNumber("");
        }

        // The Boolean is unboxed only after the null check, so a missing flag means no inline file
        // data.
        if (ossErrorRetry != null && ossErrorRetry) {
            // resend the uploaded jpeg images (file indexes 0, 3 and 4) inline as base64
            JSONObject base64Info = new JSONObject();
            List<FileUploadManager.FileItem> fileItemList = FileUploadManager.getInstance().getUploadItems();
            if (fileItemList != null && !fileItemList.isEmpty()) {
                for (int i = 0; i < fileItemList.size(); i++) {
                    if (fileItemList.get(i).fileIdx == 0
                            || fileItemList.get(i).fileIdx == 3
                            || fileItemList.get(i).fileIdx == 4) {
                        // Only names ending in .jpeg are included, keyed by file name. A non-empty
                        // list with no match still sends base64Info as an empty JSON object.
                        if (fileItemList.get(i).fileName != null && fileItemList.get(i).fileName.endsWith(".jpeg")) {
                            base64Info.put(fileItemList.get(i).fileName, MiscUtil.base64Encode(fileItemList.get(i).fileContent));
                        }
                    }
                }
                bodyMap.put("base64Info", base64Info.toJSONString());
            }
        }
        bodyMap.put("ExtInfo", extJson.toJSONString());

        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;

        String API_NAME = "VerifyDevice";
        // Same Security switch as zimInit, keyed on the zim id of the validate params.
        if (!PopNetHelper.isNormalCertifyId(validateParams.getZimId())) {
            API_NAME = API_NAME + "Security";
            bodyMap.put("AppVersion", "2021-07-01");
        }
        final long verifyDeviceStartTime = System.currentTimeMillis();
        try {
            if (LogUtils.needLog()) {
                LogUtils.save(validateParams.getZimId(), API_NAME, bodyMap.toString());
            }
        } catch (Throwable e) {
        }

        final String finalActionName = API_NAME;
        PopNetHelper.sendAsynRequest(networkEnv, API_NAME, "2019-03-07", bodyMap, null, new VerifyCallback() {
            @Override
            public void onSuccess(int rpcId, String resContent, Object sourceRequest, String logContext) {
                final long cost = System.currentTimeMillis() - verifyDeviceStartTime;
                // This event records the full reply content along with verifyCost.
                RecordService.getInstance().recordEvent(2, "VerifyDeviceResOK", "status", "true", "content", resContent, "verifyCost", String.valueOf(cost));
                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(validateParams.getZimId(), finalActionName, resContent);
                    }
                } catch (Throwable e) {

                }
                ZimValidateRes zimValidateRes = MiscUtil.json2Object(resContent, ZimValidateRes.class);

                // As in zimInit, code "2003" is reported with source "SERVER" before validity is
                // checked.
                if (zimValidateRes != null && "2003".equals(zimValidateRes.Code)) {
                    if (callback != null) {
                        callback.onError("2003", resContent, "SERVER");
                    }
                    return;
                }

                // For a valid reply, the sub code and message are recorded in ToygerConfig before
                // the callback runs. An invalid or unparseable reply reports Z1043, with
                // NET_RESPONSE_INVALID as the message and the raw content in the third argument.
                if (zimValidateRes != null && zimValidateRes.isValid()) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("data", JSONObject.toJSONString(zimValidateRes.ResultObject));
                    ToygerConfig.getInstance().addCodeMessage(zimValidateRes.getRetCodeSub(), zimValidateRes.getRetMessageSub());
                    if (callback != null) {
                        callback.onSuccess(resultMap);
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Z1043", "NET_RESPONSE_INVALID", resContent);
                    }
                }
            }

            @Override
            public void onError(int rpcId, String responseString, Object sourceRequest,
                                String logContext) {
                // A transport error passes rpcId as the code, and no event is recorded.
                if (callback != null) {
                    callback.onError(String.valueOf(rpcId), responseString, null);
                }
            }
        });
        return true;
    }

    /**
     * Passes "validateParams" and "zimValidateCallback" to zimNfcValidate, which reports through
     * the ZimValidateCallback and not through the APICallback given here. It returns false in
     * every case, even after a request was sent, and any Throwable raised while starting, such as
     * a failed cast, is swallowed.
     */
    @Override
    public boolean zimNfcVerify(Map<String, Object> bizParams, APICallback<Map<String, Object>> zimNFCVerifyCallback) {
        if (bizParams == null) {
            return false;
        }
        try {
            final ValidateParams validateParams = (ValidateParams) bizParams.get("validateParams");
            ZimValidateCallback zimValidateCallback = (ZimValidateCallback) bizParams.get("zimValidateCallback");
            zimNfcValidate(validateParams, zimValidateCallback);
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Sends one id card image to OcrDevice. "ossFileName" names the file, "isFront" picks the face
     * side or the emblem side, and "ocrBitmap64", when present, is sent inline under base64Info
     * keyed by that file name. A valid reply is returned as ResultObject JSON under "data".
     */
    @Override
    public boolean zimOCRIdentify(Map<String, Object> bizParams, final APICallback<Map<String, Object>> callback) {
        if (bizParams == null) {
            return false;
        }
        final String zimId = (String) bizParams.get("zimId");
        final String ossFileName = (String) bizParams.get("ossFileName");
        // Precondition: "isFront" must be present, because it is unboxed below without a null
        // check.
        final Boolean isFront = (Boolean) bizParams.get("isFront");
        String ocrBitmap64 = (String) bizParams.get("ocrBitmap64");
        Map<String, String> bodyMap = new HashMap<String, String>();
        if (ocrBitmap64 != null) {
            JSONObject base64Info = new JSONObject();
            base64Info.put(ossFileName, ocrBitmap64);
            bodyMap.put("base64Info", base64Info.toJSONString());
        }
        // Set here for the normal action and overwritten below for the Security variant.
        bodyMap.put("AppVersion", "2020-02-07");
        bodyMap.put("CertifyId", zimId);
        bodyMap.put("FileName", ossFileName);
        if (isFront) {
            bodyMap.put("Side", "OCR_ID_FACE");
        } else {
            bodyMap.put("Side", "OCR_ID_NATIONAL_EMBLEM");
        }

        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;

        String API_NAME = "OcrDevice";
        if (!PopNetHelper.isNormalCertifyId(zimId)) {
            API_NAME = API_NAME + "Security";
            bodyMap.put("AppVersion", "2021-07-01");
        }
        final long ocrDeviceStartTime = System.currentTimeMillis();
        try {
            if (LogUtils.needLog()) {
                LogUtils.save(zimId, API_NAME, bodyMap.toString());
            }
        } catch (Throwable e) {
        }

        final String finalActionName = API_NAME;
        PopNetHelper.sendAsynRequest(networkEnv, API_NAME, "2019-03-07", bodyMap, null, new VerifyCallback() {
            @Override
            public void onSuccess(int rpcId, String resContent, Object sourceRequest, String logContext) {
                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(zimId, finalActionName, resContent);
                    }
                } catch (Throwable e) {
                }
                // Here the reply is logged before the cost is measured, so ocrCost includes the
                // time spent saving the log.
                final long cost = System.currentTimeMillis() - ocrDeviceStartTime;
                RecordService.getInstance().recordEvent(2, "zimOCRIdentify", "status", "success", "ocrCost", String.valueOf(cost));
                ZimOcrIdentifyRes response = MiscUtil.json2Object(resContent, ZimOcrIdentifyRes.class);

                if (response != null && response.ResultObject != null && response.ResultObject.OcrInfo != null) {
                    OCRInfo ocrInfo = response.ResultObject.OcrInfo;
                    // Fallbacks: certName fills an empty name and certNo an empty num, so name ""
                    // with certName "X" becomes "X". This runs before the 2003 check, so it also
                    // edits replies that end up as errors.
                    if (TextUtils.isEmpty(ocrInfo.name) && ocrInfo.certName != null) {
                        ocrInfo.name = ocrInfo.certName;
                    }
                    if (TextUtils.isEmpty(ocrInfo.num) && ocrInfo.certNo != null) {
                        ocrInfo.num = ocrInfo.certNo;
                    }
                }

                if (response != null && "2003".equals(response.Code)) {
                    if (callback != null) {
                        callback.onError("2003", resContent, "SERVER");
                    }
                    return;
                }

                // The sub code and message are recorded whenever ResultObject exists, even for
                // replies that fail isValid.
                if (response != null && response.ResultObject != null) {
                    ToygerConfig.getInstance().addCodeMessage(response.ResultObject.RetCodeSub, response.ResultObject.RetMessageSub);
                }

                if (callback != null) {
                    if (response != null && response.isValid()) {
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("data", JSONObject.toJSONString(response.ResultObject));
                        callback.onSuccess(resultMap);
                    } else {
                        // An invalid reply, or one that parses to null, reports Z1042 with the raw
                        // content and source "SERVER".
                        callback.onError("Z1042", resContent, "SERVER");
                    }
                }
            }

            @Override
            public void onError(int rpcId, String responseString, Object sourceRequest,
                                String logContext) {
                // A transport error is recorded under the same event name as a success, with
                // status "error" and the rpcId.
                RecordService.getInstance().recordEvent(2, "zimOCRIdentify", "status", "error", "code", String.valueOf(rpcId), "errMsg", responseString);
                if (callback != null) {
                    callback.onError(String.valueOf(rpcId), responseString, null);
                }
            }
        });
        return true;
    }

    /**
     * Not supported here: returns false without calling the callback.
     */
    @Override
    public boolean zimOCRConfirm(Map<String, Object> bizParams, APICallback<Map<String, Object>> zimOcrChecksumCallback) {
        return false;
    }

    /**
     * Not supported either: returns false and leaves the callback uncalled.
     */
    @Override
    public boolean zimAugOCRIdentify(Map<String, Object> bizParams, APICallback<Map<String, Object>> augOCRIdentifyCallback) {
        return false;
    }

    /**
     * Sends the NFC result to VerifyDevice or its Security variant and reports one of four
     * outcomes through ZimValidateCallback. onServerError is for code 2003, onSuccess only for a
     * valid reply with sub code Z5120, onValidateFail for any other reply, and onError for
     * transport failures. Each outcome also rewrites FaceDataFrameInfo.info_cache as a dot-joined
     * string that starts with the zim id, then calls SgomInfoManager.updateSgomInfo with the same
     * fixed argument.
     */
    public void zimNfcValidate(final ValidateParams validateParams, final ZimValidateCallback zimValidateCallback) {
        Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("CertifyId", validateParams.getZimId());

        // CertifyData is the "zimData" field of the JSON in getData(). If that data is missing,
        // fails to parse or is not a JSON object, the exception is swallowed and CertifyData is
        // left out.
        try {
            String data = validateParams.getData();
            JSONObject jsonObj = (JSONObject) JSONObject.parse(data);
            String zimData = jsonObj.getString("zimData");
            bodyMap.put("CertifyData", zimData);
        } catch (Exception ex) {
        }

        JSONObject extJson = new JSONObject();
        String metaInfo = validateParams.getMetaInfo();
        if(!TextUtils.isEmpty(metaInfo) ) {
            // When meta info is present, a zconfigId taken from SgomInfoManager.updateSgomInfo is
            // added to it. If parsing the meta info fails, the original string is sent unchanged.
            String sgomInfo = SgomInfoManager.updateSgomInfo(-1910231429,null);
            try {
                JSONObject metaObj = JSON.parseObject(metaInfo);
                metaObj.put("zconfigId", sgomInfo);
                metaInfo = metaObj.toJSONString();
            } catch(Exception ex) {

            }
            extJson.put("metaInfo",metaInfo);
        }
        bodyMap.put("ExtInfo", extJson.toJSONString());

        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        String API_NAME = "VerifyDevice";
        if (!PopNetHelper.isNormalCertifyId(validateParams.getZimId())) {
            API_NAME = API_NAME + "Security";
            bodyMap.put("AppVersion", "2021-07-01");
        }
        final long verifyDeviceStartTime = System.currentTimeMillis();
        try {
            if (LogUtils.needLog()) {
                LogUtils.save(validateParams.getZimId(), API_NAME, bodyMap.toString());
            }
        } catch (Throwable e) {
        }

        final String finalActionName = API_NAME;
        PopNetHelper.sendAsynRequest(networkEnv, API_NAME, "2019-03-07", bodyMap, null, new VerifyCallback() {
            @Override
            public void onSuccess(int rpcId, String resContent, Object sourceRequest, String logContext) {
                // The reply is parsed before logging. The event and the local log store the parsed
                // object's toString, or a fixed note when parsing gives null, rather than the raw
                // content.
                ZimValidateRes zimValidateRes = MiscUtil.json2Object(resContent, ZimValidateRes.class);
                final long cost = System.currentTimeMillis() - verifyDeviceStartTime;
                String zimValidateStr = (zimValidateRes != null) ? zimValidateRes.toString() : "zimValidateRes is null";
                RecordService.getInstance().recordEvent(2, "NfcVerifyDeviceResOK", "status", "true", "content", zimValidateStr, "verifyCost", String.valueOf(cost));
                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(validateParams.getZimId(), finalActionName, zimValidateStr);
                    }
                } catch (Throwable e) {

                }
                if (zimValidateRes != null && "2003".equals(zimValidateRes.Code)) {
                    if (zimValidateCallback != null) {
                        zimValidateCallback.onServerError("2003",resContent);
                    }
                    // info_cache has the form zimId.code.extra; for this case a zim id "abc" gives
                    // "abc.2003." with an empty last part.
                    FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + "2003" + ".";
                    SgomInfoManager.updateSgomInfo(294245281,null);
                    return;
                }
                // Success needs both a valid reply and sub code Z5120, compared ignoring case; a
                // valid reply with any other sub code goes to onValidateFail. On success,
                // info_cache joins the zim id with ResultObject's ProductRetCode and
                // ValidationRetCode.
                if (zimValidateRes != null && zimValidateRes.isValid() && "Z5120".equalsIgnoreCase(zimValidateRes.getRetCodeSub())) {
                    ToygerConfig.getInstance().addCodeMessage(zimValidateRes.getRetCodeSub(), zimValidateRes.getRetMessageSub());
                    if (zimValidateCallback != null) {
                        zimValidateCallback.onSuccess();
                    }
                    FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + zimValidateRes.ResultObject.ProductRetCode + "." + zimValidateRes.ResultObject.ValidationRetCode;
                    SgomInfoManager.updateSgomInfo(294245281,null);
                } else {
                    // Invalid or unparseable replies use NET_RESPONSE_INVALID as both status and
                    // message. Valid ones pass their own sub code and message, and either pair is
                    // recorded in ToygerConfig.
                    String status = "NET_RESPONSE_INVALID";
                    String message = "NET_RESPONSE_INVALID";
                    if (zimValidateRes != null && zimValidateRes.isValid()) {
                        status = zimValidateRes.getRetCodeSub();
                        message = zimValidateRes.getRetMessageSub();
                    }
                    ToygerConfig.getInstance().addCodeMessage(status, message);
                    if (zimValidateCallback != null) {
                        zimValidateCallback.onValidateFail(status, message,resContent);
                    }
                    FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + status + ".";
                    SgomInfoManager.updateSgomInfo(294245281,null);
                }
            }

            @Override
            public void onError(int rpcId, String responseString, Object sourceRequest, String logContext) {
                RecordService.getInstance().recordEvent(4, "NfcVerifyDeviceResError", "status", "false", "errMsg", responseString);

                if (zimValidateCallback != null) {
                    zimValidateCallback.onError(rpcId+"",responseString);
                }
                // A transport failure writes Z1012 into info_cache, while the callback receives
                // the rpcId as a string.
                FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + "Z1012" + ".";
                SgomInfoManager.updateSgomInfo(294245281,null);
            }
        });

    }
}
