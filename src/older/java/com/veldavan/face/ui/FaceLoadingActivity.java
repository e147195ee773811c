/*
 * Runs the loading stage of a verification session. It builds a full-screen container holding a
 * loading fragment, and on the first resume it checks the device, sends an init request for the
 * session id and validates the protocol that comes back. It then runs two checks side by side: a
 * local model check, and a guide web page or permission request. Both report back as messages to
 * uiHandler, whose flags make the next flow (NFC, OCR loaded by reflection, or face) start only
 * after both are done. Every error becomes message 903, handled in onErrorCode, which may show a
 * message box before ending the session through the shared ToygerConfig singleton.
 */
package com.veldavan.face.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import baseverify.FlowStarter;
import baseverify.ZimInitCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.NavigatePage;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.config.ToygerExtConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.MemoryService;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.ui.toyger.FaceLoadingFragment;
import com.veldavan.face.ui.widget.ToygerWebView;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.utils.EnvCheck;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.MobileUtil;
import com.veldavan.face.utils.ModelDownloadUtil;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.utils.ProguardCheckUtil;
import com.veldavan.face.utils.ResourceUtil;
import com.veldavan.face.verify.IFlowCheck;
import com.veldavan.face.verify.IOcrResultCallback;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loading screen, environment and init step, and entry point to the next verification flow. Most
 * work runs on the main thread through uiHandler; network and download results are turned into
 * messages or reposted before they touch views.
 */
public class FaceLoadingActivity extends FaceBaseActivity {

    public static final String TAG = "FaceLoadingActivity";
    /**
     * Root view; it gets the fixed id android.R.id.primary so the loading fragment always has the
     * same container id and fragment tag.
     */
    public FrameLayout mContainerView;
    /**
     * Null when the fragment could not be created or does not implement IDTLoadingFragment.
     * onCreate then exits with Z7001, and init does nothing.
     */
    public IDTLoadingFragment mLoadingFragment;
    /**
     * Created lazily by initAuthWebView, only when a guide page is configured, so it stays null in
     * most permission-only paths.
     */
    public ToygerWebView mAuthWebView;
    /**
     * Makes init run on the first onResume only, so returning from the permission screen or
     * settings does not repeat the network init.
     */
    public boolean hasInit = false;
    /**
     * Set when the user is sent to the app settings screen; the next focus gain reads it and
     * clears it to recheck permissions once.
     */
    public boolean fromSettings = false;

    /**
     * Called only from triggerVerifyFlow, once permissions and the model check have both
     * succeeded. It first installs the flow-chaining hook in ToygerConfig, then starts the first
     * flow. The activity finishes on every path, including error ones. Error codes are posted to
     * uiHandler, so finish() here runs before onErrorCode handles them.
     */
    private void onInitDeviceSuccess() {
        ToygerConfig.getInstance().setFlowCheck(new IFlowCheck() {
            @Override
            public boolean gotoNextFlow(Context context, String code, String refactoredAppContext, Map<String, Object> exts) {
                ProtocolContent protocolContent = ToygerConfig.getInstance().getClientProtocolContent();
                if (protocolContent != null) {
                    boolean hasNextProtocol = protocolContent.hasNextProtocol();
                    Object nextProtocol = protocolContent.getNextProtocol();
                    String currentProtocolName = protocolContent.getCurrentProtocolName();
                    if (nextProtocol != null) {
                        RecordService.getInstance().recordEvent(2, "nextFlowRight", "name", currentProtocolName, "code", code);
                        // A document protocol starts NFC only in NFC mode; otherwise control
                        // reaches the final return false.
                        if (nextProtocol instanceof AndroidDocConfig) {
                            if (ToygerConfig.getInstance().isNFCMode()) {
                                return FlowStarter.startNfc(context, exts);
                            }
                        } else if (nextProtocol instanceof AndroidClientConfig) {
                            return FlowStarter.startFace(context, exts);
                        } else {
                            RecordService.getInstance().recordEvent(2, "nextFlowError", "name", currentProtocolName, "code", code);
                            ToygerConfig.getInstance().exitFlowVerify("Z1025", code);
                            return true;
                        }
                    } else if (hasNextProtocol) {
                        RecordService.getInstance().recordEvent(2, "nextFlowError", "name", currentProtocolName, "code", code);
                        ToygerConfig.getInstance().exitFlowVerify("Z1025", code);
                        return true;
                    }

                }
                return false;
            }

            @Override
            public String getCurrentFlow() {
                ProtocolContent protocolContent = ToygerConfig.getInstance().getClientProtocolContent();
                if (protocolContent != null) {
                    return protocolContent.getCurrentProtocolName();
                }
                return null;
            }
        });
        // checkMultiProtocol returns true when it has already started the face flow or reported an
        // error, so only the single-protocol case picks a flow here.
        if (!checkMultiProtocol(FaceLoadingActivity.this)) {
            if (ToygerConfig.getInstance().isNFCMode()) {
                PackageManager packageManager = this.getPackageManager();
                // NFC mode needs the platform NFC feature; without it the session ends with Z3003
                // and no flow starts.
                boolean nfcSupport = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
                if (!nfcSupport) {
                    sendErrorCode("Z3003");
                    return;
                }
                FlowStarter.startNfc(FaceLoadingActivity.this, generateRequestParams());
            } else {
                boolean isOCREnabled = false;
                // The native libraries are loaded before either the OCR or the face path. If
                // loading fails, the result is Z5115_4 even when OCR is disabled.
                boolean isOcrEnv = facadeLibCheck();
                if (!isOcrEnv) {
                    sendErrorCode("Z5115_4");
                    return;
                }
                if (ToygerConfig.getInstance().isOcrEnabled()) {
                    Map<String, Object> extParams = generateRequestParams();
                    try {
                        Class<?> ocrClz;
                        // OCR is started from the Activity stored in config when there is one.
                        // Otherwise this activity is used, even though it finishes right after.
                        Context context = ToygerConfig.getInstance().getStartContext();
                        if (context == null || !(context instanceof Activity)) {
                            context = FaceLoadingActivity.this;
                        }
                        // The OCR facade is reached by reflection so the OCR module can be absent.
                        // Its static methods are called with a null receiver, and the result
                        // callback is registered before startOcr so no result is missed.
                        ocrClz = Class.forName("com.veldavan.face.ocr.verify.DTFOcrFacade");
                        Method updateMethod = ocrClz.getDeclaredMethod("updateOcrCallback", IOcrResultCallback.class);
                        updateMethod.setAccessible(true);
                        updateMethod.invoke(null, ToygerConfig.getInstance().getOcrResultCallback());
                        Method startMethod = ocrClz.getDeclaredMethod("startOcr", Context.class, Map.class);
                        startMethod.setAccessible(true);
                        startMethod.invoke(null, context, extParams);
                        isOCREnabled = true;
                    } catch (Throwable e) {
                        // Any reflection or OCR start failure is only logged. isOCREnabled stays
                        // false, so the face flow below starts instead.
                        RecordService.getInstance().recordEvent(4, "ocrError", "status", RecordService.getStackTraceString(e));
                    }
                }
                if (!isOCREnabled) {
                    FlowStarter.startFace(FaceLoadingActivity.this, generateRequestParams());
                }
            }
        }
        // Runs after every branch above, including the Z3003 and Z5115_4 returns? No: those return
        // early, so finish is reached only after a flow was started or delegated.
        FaceLoadingActivity.this.finish();
    }

    /**
     * True only when OCR is enabled and the facade class loads. Any lookup failure counts as not
     * ready. needCameraPermission uses this to skip the camera request when OCR will take over.
     */
    private boolean isOCREnvReady() {
        if (ToygerConfig.getInstance().isOcrEnabled()) {
            try {
                Class<?> ocrClz;
                ocrClz = Class.forName("com.veldavan.face.ocr.verify.DTFOcrFacade");
                return ocrClz != null;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The file-log flag is assigned before the log environment is initialised. Any failure is
     * recorded rather than thrown, so protocol parsing in init continues.
     */
    private void initNeedFileLog() {
        try {
            boolean needFileLog = ClientConfigUtil.enableFileLog(ToygerConfig.getInstance().getAndroidClientConfig());
            RecordService.NEED_FILE_LOG = needFileLog;
            RecordService.getInstance().initLogEnv();
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
    }

    /**
     * Builds the view and the loading fragment only; the network init is deferred to onResume. If
     * the fragment cannot be created, the session ends at once with Z7001.
     */
    @Override
    @SuppressLint({"SourceLockedOrientationActivity"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language is reset before any localized view or fragment is created.
        resetLanguage(true);
        RecordService.getInstance().recordEvent(2, "lifeCycle", TAG, "onCreate");
        SgomInfoManager.updateSgomInfo(-940345500, null);
        initContainerView();
        setContentView(mContainerView);
        mLoadingFragment = initLoadingFragment();
        if (mLoadingFragment != null) {
            mLoadingFragment.onUILoadSuccess();
        } else {
            sendResponseAndFinish("Z7001");
        }
    }

    /**
     * The container is always white and fills the window. Its id is also part of the fragment tag
     * in addFragment.
     */
    private void initContainerView() {
        mContainerView = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new
                FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mContainerView.setLayoutParams(layoutParams);
        mContainerView.setId(android.R.id.primary);
        mContainerView.setBackgroundColor(Color.WHITE);
        setContentView(mContainerView);

    }

    /**
     * Uses the custom loading fragment class from config when set, otherwise FaceLoadingFragment.
     * Returns null and logs the reason when the container is missing or the class does not
     * implement IDTLoadingFragment.
     */
    private IDTLoadingFragment initLoadingFragment() {
        if (mContainerView != null) {
            Class<?> loadingFragmentClazz = ToygerConfig.getInstance().getUiCustomFaceloadingFragment();
            Fragment loadingFragment = addFragment(mContainerView.getId(),
                    loadingFragmentClazz != null ? loadingFragmentClazz : FaceLoadingFragment.class);
            if (loadingFragment instanceof IDTLoadingFragment) {
                return (IDTLoadingFragment) loadingFragment;
            } else {
                RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", "msg", "Invalid Clz");
            }
        } else {
            RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", "msg", "Container Null");
        }
        return null;
    }


    /**
     * The tag is the simple class name plus ":" plus the container id, so a fragment restored
     * after recreation is found again instead of duplicated. A restored fragment gets the current
     * intent extras merged into its arguments and is reattached. Any failure, such as an
     * instantiation error, is logged, and null or a fragment not yet committed is returned.
     */
    private Fragment addFragment(int containViewId, Class<?> clazz) {

        Fragment fragment = null;
        try {
            String tag = this.getClass().getSimpleName() + ":" + containViewId;
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {

                fragment = (Fragment) clazz.newInstance();
                fragment.setArguments(getBizExtras(getIntent()));
                ft.replace(containViewId, fragment, tag);
            } else {
                if (fragment.getArguments() != null) {
                    fragment.getArguments().putAll(getBizExtras(getIntent()));
                } else {
                    // setArguments can throw once a fragment's state is saved, so that case is
                    // only logged.
                    try {
                        fragment.setArguments(getBizExtras(getIntent()));
                    } catch (Exception e) {
                        RecordService.getInstance().recordException(e);
                    }
                }
                ft.attach(fragment);
            }
            // State loss is allowed so a commit after onSaveInstanceState does not throw. The
            // commit is queued, so the fragment is not attached yet when this method returns.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        RecordService.getInstance().recordEvent(2, "lifeCircle", TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        // The guide web view is destroyed before the base activity tears down.
        onAuthWebDestroy();
        RecordService.getInstance().recordEvent(2, "lifeCycle", TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * After the user comes back from app settings, the next focus gain rechecks permissions. The
     * base check is called directly and permissionGranted is added here, which gives the same
     * result as the overridden version.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (fromSettings && hasFocus) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (FaceLoadingActivity.super.checkAndRequestPermissions()) {
                        permissionGranted();
                    }
                }
            });
            // Cleared at once so later focus changes do not repeat the check.
            fromSettings = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Web view timers resume only when rendering was enabled in checkAuthShow for the
        // rare-character page.
        if (UICustomParams.OPEN_WEBVIEW_RENDER && mAuthWebView != null) {
            mAuthWebView.resumeTimers();
        }
        if (!hasInit) {
            hasInit = true;
            init();
        }
    }

    /**
     * When the base check reports every permission granted, message 909 is posted through
     * permissionGranted. The result is passed back unchanged.
     */
    @Override
    public boolean checkAndRequestPermissions() {
        boolean isPermissionOK = super.checkAndRequestPermissions();
        if (isPermissionOK) {
            permissionGranted();
        }
        return isPermissionOK;
    }

    /**
     * Only the first denied permission picks the code. For example, [RECORD_AUDIO, CAMERA] gives
     * Z1030, while [CAMERA, RECORD_AUDIO] gives Z1019. OK opens settings and marks fromSettings;
     * cancel ends the session with that code. A null or empty list counts as all granted and posts
     * 909.
     */
    @Override
    public void onRequestPermissionsEnd(List<String> noGrantedPermissions) {
        if (noGrantedPermissions != null && noGrantedPermissions.size() > 0) {
            final String errCode;
            if ("android.permission.RECORD_AUDIO".equals(noGrantedPermissions.get(0))) {
                errCode = "Z1030";
            } else {
                errCode = "Z1019";
            }
            showErrorMsgBox(errCode, new IDTLoadingFragment.IMessageBoxCB() {
                @Override
                public void onOK() {
                    fromSettings = true;
                    gotoAPPSettings();
                }

                @Override
                public void onCancel() {
                    sendResponseAndFinish(errCode);
                }
            });
        } else {
            uiHandler.sendEmptyMessage(909);
        }
    }

    @Override
    public boolean needCameraPermission() {
        // NFC sessions never ask for the camera. Other sessions ask only when the OCR module is
        // not ready.
        if (ToygerConfig.getInstance().isNFCMode()) {
            return false;
        }
        return !isOCREnvReady();
    }

    @Override
    public boolean needAudioPermission() {
        // 只有wish 有audio权限问题
        if (ToygerConfig.getInstance().getWishConfig() != null) {
            return true;
        }
        return false;
    }

    /*
     * 授权结束，权限ok，则初始化环境并加载model
     */
    private void permissionGranted() {
        RecordService.getInstance().recordEvent(2, "androidPermssion", "status", "permissions already granted, enter sdk", "android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        uiHandler.sendEmptyMessage(909);
    }

    /**
     * Free space on the data partition is measured in whole megabytes. Below API 18, or if StatFs
     * fails, it is taken as 100, which passes the check. Example: 99 MB gives Z1034, and 100 MB
     * goes on to checkAuthShow. Only the wish path calls this.
     */
    public void checkPhoneStorageFree() {
        long availableBytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                availableBytes = stat.getAvailableBytes() / 1024 / 1024;
            } catch (Throwable e) {
                availableBytes = 100;
            }
        } else {
            availableBytes = 100;
        }
        if (availableBytes < 100) {
            sendErrorCode("Z1034");
        } else {
            checkAuthShow();
        }
    }

    /**
     * An empty code becomes Z1000. In message-box mode, a recognised code shows a box and the
     * session ends only on OK; cancel does nothing. An unrecognised code, or no fragment, ends the
     * session at once.
     */
    private void onErrorCode(String message) {
        final String errStr;
        if (!TextUtils.isEmpty(message)) {
            errStr = message;
        } else {
            errStr = "Z1000";
        }
        if (ToygerConfig.getInstance().isUseMsgBox()) {
            boolean flag = showErrorMsgBox(errStr, new IDTLoadingFragment.IMessageBoxCB() {
                @Override
                public void onOK() {
                    sendResponseAndFinish(errStr);
                }

                @Override
                public void onCancel() {

                }
            });
            if (!flag) {
                sendResponseAndFinish(errStr);
            }
        } else {
            sendResponseAndFinish(errStr);
        }
    }

    /*
     * 返回錯誤碼，並結束掉toyger
     */
    private void sendResponseAndFinish(String errStr) {
        RecordService.getInstance().recordEvent(2, "LoadingActivityFinish", "status", "exit");
        FaceLoadingActivity.this.finish();
        ToygerConfig.getInstance().exitFlowVerify(errStr, null);
    }

    /**
     * Does nothing beyond the resource clean-up when the loading fragment is missing. Otherwise it
     * wires the close and back callbacks, checks the device, and sends the init request whose
     * response drives the rest of the session.
     */
    private void init() {
        ResourceUtil.cleanVerifyResource(ResourceUtil.CLEAN_ACTION_INIT);
        if (mLoadingFragment != null) {
            mLoadingFragment.setCloseCallBack(new IDTFragment.ICloseCallBack() {
                @Override
                public void onClose() {
                    closeActivity(1);
                }

                @Override
                public void onBack() {
                    if (mAuthWebView != null) {
                        mAuthWebView.goBack();
                    }
                }
            });
            //显示loading页
            mLoadingFragment.showLoadingView();
            // Each failed device check maps to its own error code; any other type falls back to
            // Z1000.
            EnvCheck.EnvErrorType errorType = EnvCheck.check();
            if (EnvCheck.EnvErrorType.ENV_SUCCESS != errorType) {
                if (EnvCheck.EnvErrorType.ENV_ERROR_LOW_OS == errorType) {
                    sendErrorCode("Z1004");
                } else if (EnvCheck.EnvErrorType.ENV_ERROR_NO_FRONT_CAMERA == errorType) {
                    sendErrorCode("Z1018");
                } else if (EnvCheck.EnvErrorType.ENV_ERROR_UNSUPPORTED_CPU == errorType) {
                    sendErrorCode("Z1003");
                } else {
                    sendErrorCode("Z1000");
                }
                RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "false");
            } else {
                RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "success");
                String zimId = ToygerConfig.getInstance().getZimId();
                // Without a session id the activity finishes quietly, with no error code and no
                // exit report.
                if (zimId == null) {
                    FaceLoadingActivity.this.finish();
                    return;
                }
                String metaInfo = "";
                Intent intent = getIntent();
                // Meta info is optional and is sent as an empty string when the intent has none.
                if (intent != null && intent.hasExtra("toyger_meta_info")) {
                    metaInfo = intent.getStringExtra("toyger_meta_info");
                }
                if (mLoadingFragment != null) {
                    mLoadingFragment.showLoadingView();
                }
                RecordService.getInstance().recordEvent(2, "startNetInit", "zimId", zimId, "meta", metaInfo);
                final String finalZimId = zimId;
                // The callback is stored inside the returned parameter map and read back under the
                // key "callback" when the request is sent below.
                Map<String, Object> zimInitParams = FlowStarter.zimInitParams(zimId, metaInfo, new ZimInitCallback() {
                    @Override
                    public void onSuccess(String protocol, String extParams, String wishParams) {
                        // The flow code moves from "init", set before the request, to "guide" once
                        // a response arrives.
                        ToygerConfig.getInstance().setFlowCode("guide");
                        RecordService.getInstance().recordEvent(2, "netInitRes", "netSuccess", "true");
                        try {
                            RecordService.getInstance().recordEvent(1, "netInitRes", "protocol", protocol, "extParams", extParams);
                            // A protocol must parse, be valid, and carry a client or document
                            // config; failing any of these gives Z1025.
                            Protocol responseProtocol = JSON.parseObject(protocol, Protocol.class);
                            responseProtocol.parse(finalZimId);
                            responseProtocol.parseExtParams(extParams);
                            if (!responseProtocol.isValid()) {
                                RecordService.getInstance().recordEvent(2, "netInitRes", "parseResult", "false", "protocol", protocol);
                                sendErrorCode("Z1025");
                                return;
                            }
                            ProtocolContent protocolContent = responseProtocol.protocolContent;
                            if (protocolContent == null || (protocolContent.androidClientConfig == null && protocolContent.docConfig == null)) {
                                RecordService.getInstance().recordEvent(2, "protocolContent", "protocolContent", "null", "protocol", protocol);
                                sendErrorCode("Z1025");
                                return;
                            }
                            //校验扩展空协议
                            WishConfig wishConfig = JSONObject.parseObject(wishParams, WishConfig.class);
                            final String wishCheckReturnCode;
                            // A non-empty return from the extension check is used directly as the
                            // error code.
                            wishCheckReturnCode = ToygerExtConfig.checkWishProtocol(wishConfig, responseProtocol, protocol);
                            if (!TextUtils.isEmpty(wishCheckReturnCode)) {
                                sendErrorCode(wishCheckReturnCode);
                                return;
                            }
                            // Both configs are stored before checkProtocol and checkProguard run,
                            // because checkProguard reads the wish config back from ToygerConfig.
                            ToygerConfig.getInstance().setWishConfig(wishConfig);
                            ToygerConfig.getInstance().setAndroidClientProtocol(responseProtocol);
                            ToygerExtConfig.checkProtocol();
                            if (checkProguard()) {
                                return;
                            }
                            MemoryService.getInstance().init();
                            // Starts the model check, which ends in message 916. It runs in
                            // parallel with the guide and permission steps that follow.
                            checkLocalModel();
                            AndroidClientConfig clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
                            ClientConfigUtil.setNeedBackupUrl(clientConfig);
                            ClientConfigUtil.setNeedBackupDomainWhenTimeout(clientConfig);
                            ToygerConfig.getInstance().initNeedEncryption();
                            if (clientConfig != null && clientConfig.getUpload() != null) {
                                ToygerConfig.getInstance().setChameleonFrameEnable(clientConfig.getUpload().chameleonFrameEnable);
                            }
                            initNeedFileLog();
                            MultiLangUtils.versionCheckAndDownload(FaceLoadingActivity.this);
                            ClientConfigUtil.setOkhttpUseThreadPool();
                            SgomInfoManager.updateSgomInfo(2030369949, null);
                            RecordService.getInstance().recordEvent(2, "netInitRes", "parseResult", "true");
                            // Wish sessions need API 21 or higher. For example, API 18 gives
                            // Z1004, API 20 gives Z1029, and API 21 goes on to the storage check.
                            if (wishConfig != null) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    sendErrorCode("Z1004");
                                    return;
                                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    sendErrorCode("Z1029");
                                    return;
                                }
                                checkPhoneStorageFree();
                            } else {
                                checkAuthShow();
                            }
                        } catch (Exception e) {
                            RecordService.getInstance().recordEvent(2, "netInitRes", "parseSuccess", "false", "protocol", protocol, "msg", RecordService.getStackTraceString(e));
                            sendErrorCode("Z1025");
                        }
                    }

                    @Override
                    public void onServerError(String errCode, String errMessage) {
                        RecordService.getInstance().recordEvent(4, "netInitRes", "status", errCode, "msg", errMessage);
                        // The server's own error code is passed through unchanged.
                        sendErrorCode(errCode);
                    }

                    @Override
                    public void onError(String code, String errorMessage) {
                        RecordService.getInstance().recordEvent(4, "netInitRes", "netSuccess", "false", "code", String.valueOf(code), "msg", errorMessage);
                        sendErrorCode(code);
                    }
                });
                // The device token is added only when non-empty, after the parameter map is built.
                String guardToken = ToygerConfig.getInstance().getGuardToken();
                if (!TextUtils.isEmpty(guardToken)) {
                    zimInitParams.put("deviceToken", guardToken);
                }
                RecordService.getInstance().flush(false);
                ToygerConfig.getInstance().setFlowCode("init");
                // The request goes out with the callback taken from the map, so the map must keep
                // it under "callback".
                BizRequestProxy.getInstance().zimInit(zimInitParams, (APICallback) zimInitParams.get("callback"));
            }
        }
    }

    /**
     * Collects missing-class messages for each module in use; true means the session has already
     * been ended. The error starts as Z1056, and each later failing check overwrites it. Example:
     * OCR and face classes both missing give A4001, with both messages logged. The wish check runs
     * only when the OCR check found nothing.
     */
    private boolean checkProguard() {
        String classException = "";
        String error = "Z1056";
        if (ToygerConfig.getInstance().isOcrEnabled()) {
            String ocrException = ProguardCheckUtil.checkOcrClass();
            if (!TextUtils.isEmpty(ocrException)) {
                classException = classException + ocrException;
                error = "A4003";
            }
        }
        if (TextUtils.isEmpty(classException)) {
            if (ToygerConfig.getInstance().getWishConfig() != null) {
                String wishException = ProguardCheckUtil.checkWishClass();
                if (!TextUtils.isEmpty(wishException)) {
                    classException = classException + wishException;
                    error = "A4005";
                }
            }
        }
        // Exactly one of the NFC or face class checks always runs, so its code wins over an
        // earlier OCR or wish code.
        if (ToygerConfig.getInstance().isNFCMode()) {
            String jinlianException = ProguardCheckUtil.checkJinlianClass();
            if (!TextUtils.isEmpty(jinlianException)) {
                classException = classException + jinlianException;
                error = "A4004";
            }
        } else {
            String toygerException = ProguardCheckUtil.checkFaceClass();
            if (!TextUtils.isEmpty(toygerException)) {
                classException = classException + toygerException;
                error = "A4001";
            }
        }
        if (!TextUtils.isEmpty(classException)) {
            RecordService.getInstance().recordEvent(2, "proguardCheck", "classNotFoundException", classException);
            sendResponseAndFinish(error);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports through message 916 with arg1 0 for a usable model and 1 for a failed download. NFC
     * mode needs no model and reports success at once. When the config forces a download, the
     * local model is deleted first. One Message object is sent on exactly one of the two callback
     * paths.
     */
    private void checkLocalModel() {
        final Message msg = Message.obtain();
        msg.arg1 = 0;
        msg.what = 916;
        if (ToygerConfig.getInstance().isNFCMode()) {
            uiHandler.sendMessage(msg);
        } else {
            if (ClientConfigUtil.forceModelDownload(ToygerConfig.getInstance().getAndroidClientConfig())) {
                ModelDownloadUtil.cleanLocalModel(this);
            }
            ModelDownloadUtil.checkAndDownloadModelAsync(this,
                    ClientConfigUtil.getModelFiles(ToygerConfig.getInstance().getAndroidClientConfig()),
                    ClientConfigUtil.getQualityModelFiles(ToygerConfig.getInstance().getAndroidClientConfig()),
                    false,
                    new APICallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            uiHandler.sendMessage(msg);
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage, String extInfo) {
                            msg.arg1 = 1;
                            uiHandler.sendMessage(msg);
                        }
                    });
        }
    }

    /**
     * Creates the guide web view once and shows the authorization area. Returns true when the view
     * exists, or was already created. If creation throws and environment priority is off, the
     * session ends with Z1039. If it is on, the guide is skipped: it is treated as accepted, the
     * loading view is hidden, and permissions are requested. False tells checkAuthShow to stop.
     */
    private boolean initAuthWebView() {
        if (mLoadingFragment != null && mAuthWebView == null) {
            FrameLayout authorizationContainer = mLoadingFragment.getAuthorizationViewContainer();
            try {
                mAuthWebView = new ToygerWebView(this, null);
                // When the fragment has no authorization container, the view is created but not
                // attached; checkAuthShow handles that case.
                if (authorizationContainer != null) {
                    authorizationContainer.addView(mAuthWebView);
                    if (UICustomParams.OPEN_WEBVIEW_RENDER && mAuthWebView != null) {
                        mAuthWebView.resumeTimers();
                    }
                }
            } catch (Exception e) {
                AndroidClientConfig clientConfig = null;
                clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
                boolean enableEnvPriority = ClientConfigUtil.enableEnvPriority(clientConfig);
                RecordService.getInstance().recordEvent(4, "initAuthWebviewError", "errMsg", RecordService.getStackTraceString(e), "ENABLE_ENV_PRIORITY", clientConfig != null && clientConfig.clientExtParamStr != null ? clientConfig.clientExtParamStr : "");
                //降级点
                if (!enableEnvPriority) {
                    sendResponseAndFinish("Z1039");
                    return false;
                }
                guideAuthAccept();
                if (mLoadingFragment != null) {
                    mLoadingFragment.hideLoadingView();
                }
                checkAndRequestPermissions();
                return false;
            }
        }
        mLoadingFragment.showAuthorizationView();
        mLoadingFragment.hideLoadingView();
        return true;
    }

    public boolean canGoBack(String url) {
        NavigatePage page = ToygerConfig.getInstance().getClientNavigatePage();
        if (url != null && page != null && !url.startsWith(page.getUrl())) {
            return true;
        }
        return false;
    }

    private void onAuthWebDestroy() {
        if (mAuthWebView != null) {
            mAuthWebView.clearHistory();
            mAuthWebView.destroy();
        }
    }

    private void onGuidLog(String msg) {
        RecordService.getInstance().recordEvent(2, "guidPageLog", "guid_log", msg);
    }

    /**
     * Maps known error codes to localized message boxes: network, unsupported device, old system,
     * permission and storage. Wish sessions get their own text for Z1004 and the permission codes.
     * Returns false for an unknown code or no loading fragment, so the caller exits without a
     * dialog.
     */
    public boolean showErrorMsgBox(String errCode, IDTLoadingFragment.IMessageBoxCB messageBoxCB) {
        boolean ret = false;
        if (mLoadingFragment == null) {
            return ret;
        }
        if ("Z1025".equals(errCode)
                || "Z1011".equals(errCode)
                || "Z1012".equals(errCode)
                || "Z1028".equals(errCode)
                || "Z1040".equals(errCode)) {

            mLoadingFragment.showMessageBox(
                    MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_title_network, "dialogNetworkFailedTitle"),
                    MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_message_network, "dialogNetworkFailedMsg"),
                    MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "dialogNetworkFailedConfirm"),
                    null, errCode, messageBoxCB);
            ret = true;
        } else if ("Z1002".equals(errCode)
                || "Z1021".equals(errCode)
                || "Z1018".equals(errCode)
                || "Z1004".equals(errCode)
                || "Z1003".equals(errCode)) {
            if (ToygerConfig.getInstance().getWishConfig() != null && "Z1004".equals(errCode)) {
                mLoadingFragment.showMessageBox(MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_title_sys_not_support, "wishSysFailedTitle"),
                        MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_system_not_support, "wishSysFailedMsg"),
                        MultiLangUtils.getLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "oKTip"),
                        null, errCode, messageBoxCB);
            } else {
                mLoadingFragment.showMessageBox(
                        MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_title_not_support, "dialogSupportFailedTitle"),
                        MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_message_not_support, "dialogSupportFailedMsg"),
                        MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "dialogSupportFailedConfirm"),
                        null, errCode, messageBoxCB);
            }
            ret = true;
        } else if ("Z1029".equals(errCode)) {
            mLoadingFragment.showMessageBox(
                    MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_title_sys_not_support, "wishSysNotSupport"),
                    MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_screen_not_support, "wishSysVersionNotSupport"),
                    MultiLangUtils.getLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "oKTip"),
                    null, errCode, messageBoxCB);
            ret = true;
        } else if ("Z1019".equals(errCode)
                || "Z1030".equals(errCode)) {
            if (ToygerConfig.getInstance().getWishConfig() != null) {
                mLoadingFragment.showMessageBox(
                        MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_warm_tip, "wishFailedTitle"),
                        MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_permission_not_granted, "wishPermFailedMsg"),
                        MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_setting, "oKTip"),
                        MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_setting_refuse, ""),
                        errCode, messageBoxCB);
            } else {
                mLoadingFragment.showMessageBox(
                        MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_permission_warm_tip, "dialogPermissionFailedTitle"),
                        MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_camera_permission_open_hint, "dialogPermissionFailedMsg"),
                        MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_permission_setting, "dialogPermissionFailedConfirm"),
                        MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_setting_refuse, ""),
                        errCode, messageBoxCB);
            }
            ret = true;
        } else if ("Z1034".equals(errCode)) {
            mLoadingFragment.showMessageBox(
                    MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_title_failed, "wishFailedTitle"),
                    MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_space_not_enough, "wishMemFailedMsg"),
                    MultiLangUtils.getLanguageValue(this, R.string.dtf_message_box_btn_exit, "msgBoxExit"),
                    null, errCode, messageBoxCB);
            ret = true;
        }
        return ret;
    }


    @Override
    public void onBackPressed() {
        // The web view's back navigation comes first; only when nothing is left to go back to does
        // the exit dialog appear, with type 2.
        if (onAuthViewBack()) {
        } else {
            closeActivity(2);
        }
    }


    /**
     * Reposts itself to the main thread when called from the network callback, because it touches
     * views. Chooses between the guide web page and a direct permission request. If the guide is
     * not shown, or no web view exists, it falls back to checkAndRequestPermissions.
     */
    public void checkAuthShow() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkAuthShow();
                }
            });
            return;
        }
        boolean flag = false;
        AndroidClientConfig config = ToygerConfig.getInstance().getAndroidClientConfig();
        String suitableType = "0";
        if (config != null && config.suitable != null) {
            // The configured type is used only when the screen reader is off; otherwise the
            // default "0" is kept.
            if (config.suitable.containsKey("suitableType") && !MobileUtil.isTalkBackOn(this)) {
                suitableType = config.suitable.get("suitableType");
            }
            ToygerConfig.getInstance().setSuitableType(suitableType);
            if (!TextUtils.equals(suitableType, "0")) {
                // The whole map is turned into JSON and every "voiceUrl" and "voiceSig" substring
                // is replaced, in keys and values alike, before it is parsed back into a HashMap.
                config.suitable = JSONObject.parseObject(JSON.toJSON(config.suitable).toString()
                        .replace("voiceUrl", "dtf")
                        .replace("voiceSig", "sigdtf"), HashMap.class);
            }
        }
        NavigatePage page = config != null ? ToygerConfig.getInstance().getClientNavigatePage() : null;
        // The guide is shown when the page is enabled or rare-character input is needed; the
        // agreement is hidden when only the latter applies.
        if (page != null && (page.isEnable() || page.isNeedRareCharUi())) {
            String mUrl = page.getUrl();
            if (!TextUtils.isEmpty(mUrl)) {
                // False means initAuthWebView has already ended the session or fallen back to
                // permissions, so nothing more is done here.
                if (!initAuthWebView()) {
                    return;
                }
                if (mLoadingFragment != null) {
                    FrameLayout aContainer = mLoadingFragment.getAuthorizationViewContainer();
                    if (aContainer != null && mAuthWebView != null) {
                        aContainer.removeAllViews();
                        aContainer.addView(mAuthWebView);
                        mLoadingFragment.showAuthorizationView();
                        mLoadingFragment.hideLoadingView();
                    } else {
                        mLoadingFragment.hideAuthorizationView();
                        mLoadingFragment.showLoadingView();
                    }
                }
                if (mAuthWebView != null) {
                    flag = true;
                    if (page.isNeedRareCharUi()) {
                        // This static flag also makes onResume resume the web view timers.
                        UICustomParams.OPEN_WEBVIEW_RENDER = true;
                    }
                    mAuthWebView.setHandler(uiHandler);
                    // Query parameters are appended to the configured URL, so any query it already
                    // has is kept.
                    Uri.Builder uriBuilder = Uri.parse(mUrl).buildUpon();
                    uriBuilder.appendQueryParameter("deviceType", "android")
                            .appendQueryParameter("suitableType", suitableType);
                    uriBuilder.appendQueryParameter("lan", MultiLangUtils.getUrlLan(this))
                            .appendQueryParameter("version", "2.3.39")
                            .appendQueryParameter("rareCharacter", page.isNeedRareCharUi() ? "YES" : "NO")
                            .appendQueryParameter("hideAgreement", page.isEnable() ? "NO" : "YES");
                    String requestUrl = uriBuilder.toString();
                    mAuthWebView.loadUrl(requestUrl);
                    ((WebView) mAuthWebView).setVisibility(View.VISIBLE);
                    RecordService.getInstance().recordEvent(2, "initToygerUI", "startGuid", String.valueOf(page.isEnable()), "url", requestUrl);
                }
            }
        }
        // Without a guide, a type of "2" is reset to "0" after the permission request, which
        // matches what message 905 does after a guide accept.
        if (!flag) {
            RecordService.getInstance().recordEvent(2, "initToygerUI", "startGuid", "false");
            checkAndRequestPermissions();
            if (TextUtils.equals("2", suitableType)) {
                ToygerConfig.getInstance().setSuitableType("0");
            }
        }
    }


    /**
     * Hides the guide web view while any required permission is still ungranted, so the permission
     * prompts are not shown over it. It also logs the accept, with a suitable tag when the type is
     * "1".
     */
    public void guideAuthAccept() {
        if (mAuthWebView != null) {
            List<String> deniedList = genUnGrantedToygerPermissions();
            if (deniedList.size() > 0) {
                ((WebView) mAuthWebView).setVisibility(View.GONE);
            }
        }
        if (TextUtils.equals(ToygerConfig.getInstance().getSuitableType(), "1")) {
            RecordService.getInstance().recordEvent(2, "guidPage", "action", "click auth", "suitable", "true");
        } else {
            RecordService.getInstance().recordEvent(2, "guidPage", "action", "click auth");
        }
    }

    /**
     * True means the back press was used for web navigation inside the guide page.
     */
    public boolean onAuthViewBack() {
        String url;
        if (mAuthWebView != null) {
            url = mAuthWebView.getUrl();
            if (canGoBack(url)) {
                mAuthWebView.goBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the orientation and caller extras only when they are non-empty. isEquipmentCheck is
     * the string "true" when liveness_combinations contains "EquipmentLiveness". Example:
     * "FaceLiveness,EquipmentLiveness" gives "true". A missing key adds no entry.
     */
    private Map<String, Object> generateRequestParams() {
        Intent intent = getIntent();
        Map<String, Object> requestParams = new HashMap();
        if (intent != null) {
            String screenOri = intent.getStringExtra("ext_params_key_screen_orientation");
            if (!TextUtils.isEmpty(screenOri)) {
                requestParams.put("ext_params_key_screen_orientation", screenOri);
            }
            String comeFrom = intent.getStringExtra("comeFrom");
            if (!TextUtils.isEmpty(comeFrom)) {
                requestParams.put("comeFrom", comeFrom);
            }
        }
        AndroidClientConfig clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
        if (clientConfig != null && clientConfig.getAlgorithm() != null) {
            String livenesskeys = clientConfig.getAlgorithm().getString("liveness_combinations");
            if (livenesskeys != null) {
                requestParams.put("isEquipmentCheck", String.valueOf(livenesskeys.contains("EquipmentLiveness")));
            }
        }
        return requestParams;
    }

    /**
     * Returns false for a single protocol, so the caller picks the flow. With several protocols it
     * starts the face flow if the current one is a client config. Otherwise it reports Z1025.
     * Either way it returns true.
     */
    public boolean checkMultiProtocol(Context context) {
        ProtocolContent protocolContent = ToygerConfig.getInstance().getClientProtocolContent();
        boolean hasMultiProtocol = false;
        if (protocolContent != null) {
            hasMultiProtocol = protocolContent.hasMultiProtocol();
        }
        if (hasMultiProtocol) {
            Object localProtocol = protocolContent.getCurrentProtocol();
            if (localProtocol instanceof AndroidClientConfig) {
                FlowStarter.startFace(context, generateRequestParams());
            } else {
                RecordService.getInstance().recordEvent(2, "checkMultiProtocol", "protocol", MiscUtil.object2Json(protocolContent));
                sendErrorCode("Z1025");
                return true;
            }
        }
        return hasMultiProtocol;
    }

    /**
     * Safe to call from worker threads: the code is queued as message 903 and handled on
     * uiHandler's looper.
     */
    public void sendErrorCode(String error) {
        Message msg = Message.obtain();
        msg.what = 903;
        msg.obj = error;
        uiHandler.sendMessage(msg);
    }

    /**
     * Type 0 (guide close) uses Z1009; types 1 and 2 use Z1008. The code is passed to
     * MemoryService before the dialog appears, even if the user then cancels. OK sends the code,
     * which is not in showErrorMsgBox's list, so the session ends without a second dialog.
     */
    public void closeActivity(int closeType) {
        boolean wishFlag = false;
        if (ToygerConfig.getInstance().getWishConfig() != null) {
            wishFlag = true;
        }
        if (mLoadingFragment == null) {
            RecordService.getInstance().recordEvent(2, "userBack", "type", "homeBack", "msg", "mLoadingFragment is null");
            sendErrorCode("Z1008");
            return;
        }
        String msg = wishFlag ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit_msg, "wishExitMsgAsk") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_message_exit_tip, "dialogExitMsg");
        String okStr = wishFlag ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit, "msgBoxExit") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "dialogExitConfirm");
        String cancelStr = wishFlag ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit_cancel, "wishExitAsk") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_cancel_tip, "dialogExitCancel");
        String errCode = "Z1008";
        String type = "uiBack";
        // 0: 引导页关闭, 1: 界面返回, 2: 返回键
        switch (closeType) {
            case 0:
                type = "guidPageClose";
                errCode = "Z1009";
                break;
            case 1:
                type = "uiBack";
                break;
            case 2:
                type = "homeBack";
                break;
            default:
                break;
        }
        final String finalType = type;
        final String title = wishFlag ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit_title, "wishExitAsk") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_title_exit_tip, "dialogExitTitle");
        final String finalErrCode = errCode;
        MemoryService.getInstance().trigger(finalErrCode);
        mLoadingFragment.showMessageBox(title, msg, okStr, cancelStr, "Z1008", new IDTLoadingFragment.IMessageBoxCB() {
            @Override
            public void onOK() {
                RecordService.getInstance().recordEvent(2, "userBack", "type", finalType);
                sendErrorCode(finalErrCode);
            }

            @Override
            public void onCancel() {
            }
        });


    }

    /**
     * c++_shared is loaded before toyger. Any load failure is logged and gives false.
     */
    public static boolean facadeLibCheck() {
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("toyger");
            return true;
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Created on the main thread with the activity, so every message runs there. It joins the
     * permission result (909) and the model result (916) through the flags below, and routes
     * guide-page events and error codes.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {

        // Each flag is set once, when its half of the join reports, and stays set for the life of
        // the activity.
        private boolean hasCheckFaceModel = false, hasCheckInit = false;
        private boolean faceModelValid = false;

        @Override
        public boolean handleMessage(Message msg) {
            String url;
            switch (msg.what) {
                case 905: // 引导页授权
                    // Accepting the normal guide clears a pending type "2", the same reset
                    // checkAuthShow does when there is no guide.
                    if (TextUtils.equals(ToygerConfig.getInstance().getSuitableType(), "2"))
                        ToygerConfig.getInstance().setSuitableType("0");
                    guideAuthAccept();
                    checkAndRequestPermissions();
                    break;
                case 915: // 适老化授权
                    ToygerConfig.getInstance().setSuitableType("1");
                    guideAuthAccept();
                    checkAndRequestPermissions();
                    break;
                case 909: // 权限检查完成
                    hasCheckInit = true;
                    triggerVerifyFlow();
                    break;
                case 916: // 模型检查结束
                    hasCheckFaceModel = true;
                    // arg1 0 means the model is usable; any other value leads to Z1040 in
                    // triggerVerifyFlow.
                    faceModelValid = (msg.arg1 == 0);
                    triggerVerifyFlow();
                    break;
                case 903: // 错误码
                    String errorCode = (String) msg.obj;
                    onErrorCode(errorCode);
                    break;
                case 906: // 引导页关闭
                    closeActivity(0);
                    break;
                case 907: // 引导页日志
                    onGuidLog((String) msg.obj);
                    break;
                case 908: // 引导页加载失败
                    String error = msg.obj != null ? msg.obj.toString() : "NULL";
                    String guidUrl = "NULL";
                    if (mAuthWebView != null) {
                        guidUrl = mAuthWebView.getUrl();
                    }
                    RecordService.getInstance().recordEvent(4, "naviLoadError", "url", guidUrl, "msg", error);
                    break;
                case 921: // 引导页加载进度
                    int progress = msg.arg1;
                    // The progress bar is looked up on each update and may be absent from a custom
                    // fragment layout, so null is skipped.
                    ProgressBar progressBar = ((Activity) FaceLoadingActivity.this).findViewById(R.id.web_progress_bar);
                    if (progressBar != null) {
                        // At 100 the bar is hidden; below that it is shown again if hidden and
                        // then updated.
                        if (progress == 100) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            if (progressBar.getVisibility() == View.GONE) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            progressBar.setProgress(progress);
                        }
                    }
                    break;
                case 920: // 引导页地址变化
                    if (mAuthWebView != null) {
                        url = String.valueOf(msg.obj);
                        // The title bar back button appears only while the guide URL is outside
                        // the base navigate page.
                        mLoadingFragment.initTitleBar(canGoBack(url));
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

        // Starts the next flow only when both halves have reported, or sends Z1040 if the model
        // failed. When only permissions are done, the guide is hidden and the loading view shown
        // until message 916 arrives. When only the model is done, nothing happens yet.
        private void triggerVerifyFlow() {
            if (hasCheckFaceModel && hasCheckInit) {
                // 检查了模型，并且执行了init流程
                if (faceModelValid) {
                    // 模型没有问题
                    onInitDeviceSuccess();
                } else {
                    // 模型有问题，单独错误码 Z1040
                    sendErrorCode("Z1040");
                }
            } else if (hasCheckInit) {
                // 此时模型还没有检查完，只初始化UI
                if (mAuthWebView != null) {
                    ((WebView) mAuthWebView).setVisibility(View.GONE);
                }
                if (mLoadingFragment != null) {
                    mLoadingFragment.showLoadingView();
                }
            }

        }
    });
}
