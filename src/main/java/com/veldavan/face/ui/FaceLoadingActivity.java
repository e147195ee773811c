/*
 * Runs the loading stage of a verification flow. It shows a loading fragment, checks the device,
 * calls zimInit over the network and parses the returned protocol. It then prepares face models
 * and an optional guide web page, requests permissions, and hands off to the face, OCR or NFC flow
 * before finishing. Asynchronous results meet in uiHandler, which reads integer message codes; the
 * handler is also given to the guide web view. Errors pass through sendErrorCode to onErrorCode,
 * which may show a message box before ToygerConfig.exitFlowVerify ends the flow. init needs
 * mLoadingFragment from onCreate and runs once from onResume.
 */
package com.veldavan.face.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.view.ViewGroup;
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
import com.veldavan.face.camera.utils.DisplayUtil;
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
import com.veldavan.face.utils.CustomConfigUtil;
import com.veldavan.face.utils.EnvCheck;
import com.veldavan.face.utils.JSONUtil;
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
 * toyger loading activity
 */
public class FaceLoadingActivity extends FaceBaseActivity {

    private static final String TAG = "FaceLoadingActivity";

    /**
     * Loading fragment built in onCreate. It is null when the configured class is not an
     * IDTLoadingFragment or creation failed, and onCreate then ends the flow with Z7001, so most
     * later steps null-check it.
     */
    private IDTLoadingFragment mLoadingFragment;

    /**
     * Guide web page, created lazily by initAuthWebView only when a navigate page with a URL is
     * configured. Otherwise it stays null, and several handler cases and the back handling skip
     * their web work.
     */
    private ToygerWebView mAuthWebView;

    /**
     * Root content view. Its id, android.R.id.primary, is also the fragment container id and the
     * suffix of the tag that addFragment looks fragments up by.
     */
    public FrameLayout mContainerView;

    /**
     * Set on the first onResume so that the environment check and network init in init run once,
     * not on every return to the foreground.
     */
    private boolean hasInit = false;

    /**
     * 是否从设置界面返回
     */
    private boolean fromSettings = false;

    /**
     * Created on the thread that builds the activity, which is the main thread, so every result
     * posted here is handled on the UI thread in arrival order. The two flags below gate the
     * hand-off in onInitDeviceSuccess.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {

        //模型准备
        boolean hasCheckFaceModel = false;
        // Copied from arg1 of message 916. checkLocalModel sets 0 when models are ready, 2 when
        // the failing model is reported as "MOUTH", and 1 for any other model failure.
        int modelDownloadResult = 0;

        //动检测结果
        boolean hasCheckInit = false;

        // Called after both 909 (permissions done) and 916 (model check done), so it proceeds
        // whichever arrives second. Example: 916 with arg1 0 followed by 909 calls
        // onInitDeviceSuccess on the 909 message. If only permissions are done, the guide page is
        // hidden and the loading view is shown while the model check finishes. If only the model
        // check is done, nothing happens yet.
        private void triggerVerifyFlow() {
            if (hasCheckFaceModel && hasCheckInit) {
                if (modelDownloadResult == 0) {
                    onInitDeviceSuccess();
                } else if (modelDownloadResult == 2) {
                    sendErrorCode("A1049");
                } else {
                    sendErrorCode("Z1040");
                }
            } else if (hasCheckInit) {
                if (mAuthWebView != null) {
                    mAuthWebView.setVisibility(View.GONE);
                }
                if (mLoadingFragment != null) {
                    mLoadingFragment.showLoadingView();
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Codes 909, 903 and 916 are posted from this class; the remaining cases are handled
            // the same way whoever posts them.
            switch (msg.what) {
                // Permission step finished. Posted by permissionGranted and by
                // onRequestPermissionsEnd when nothing was refused.
                case 909: {
                    hasCheckInit = true;
                    triggerVerifyFlow();
                    break;
                }
                // Error code from sendErrorCode. Handling it here means callers on any thread
                // reach onErrorCode, which can show a dialog, only on the UI thread.
                case 903: {
                    String code = (String) msg.obj;
                    onErrorCode(code);
                    break;
                }
                // naviAction 0 makes the exit dialog report Z1009 with type guidPageClose.
                case 906:
                    closeActivity(0);
                    break;
                // Guide accepted: a suitable type of "2" is reset to "0" before permissions are
                // requested, and a granted request then posts 909.
                case 905: {
                    if (TextUtils.equals(ToygerConfig.getInstance().getSuitableType(), "2")) {
                        ToygerConfig.getInstance().setSuitableType("0");
                    }
                    guideAuthAccept();
                    checkAndRequestPermissions();
                    break;
                }
                case 907: {
                    onGuidLog((String) msg.obj);
                    break;
                }
                // Both fields fall back to the text "NULL" when there is no message object or no
                // web view, so the event always carries two values.
                case 908: {
                    String msg_str = "NULL";
                    String url = "NULL";
                    if (msg.obj != null) {
                        msg_str = msg.obj.toString();
                    }
                    if (mAuthWebView != null) {
                        url = mAuthWebView.getUrl();
                    }
                    RecordService.getInstance().recordEvent(4, "naviLoadError", "url", url, "msg", msg_str);
                    break;
                }
                // Model check result. arg1 holds 0, 1 or 2 as set in checkLocalModel.
                case 916: {
                    hasCheckFaceModel = true;
                    modelDownloadResult = msg.arg1;
                    triggerVerifyFlow();
                    break;
                }
                // The title bar gets a back action only when canGoBack finds the URL outside the
                // navigate page's URL prefix.
                case 920: {
                    if (mAuthWebView != null) {
                        String url = String.valueOf(msg.obj);
                        mLoadingFragment.initTitleBar((canGoBack(url)));
                    }
                    break;
                }
                // Page load progress in arg1. At 100 the bar is hidden; any other value shows it
                // again if hidden and sets the value.
                case 921: {
                    int process = msg.arg1;
                    ProgressBar progressBar = findViewById(R.id.web_progress_bar);
                    if (progressBar != null) {
                        if (process == 100) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            if (progressBar.getVisibility() == View.GONE) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            progressBar.setProgress(process);
                        }
                    }
                    break;
                }
                // Same as 905 but forces suitable type "1", which guideAuthAccept then logs as
                // "suitable".
                case 915:
                    ToygerConfig.getInstance().setSuitableType("1");
                    guideAuthAccept();
                    checkAndRequestPermissions();
                    break;
                default:
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage, which this
            // Handler does not override, so nothing more happens.
            return false;
        }
    });

    /**
     * Runs once both the model check and permissions have succeeded. It installs an IFlowCheck in
     * ToygerConfig that advances through the protocol list, then starts the first flow for this
     * session and finishes the activity.
     */
    private void onInitDeviceSuccess() {
        ToygerConfig.getInstance().setFlowCheck(new IFlowCheck() {
            @Override
            public boolean gotoNextFlow(Context context, String zimId, String bizExtParams, Map<String, Object> params) {
                // Returns true when it has started the next step or ended the flow itself. Returns
                // false when there is no protocol content, when nothing follows, or when the next
                // step is a doc config while NFC mode is off.
                ProtocolContent protocolContent;
                if ((protocolContent = ToygerConfig.getInstance().getClientProtocolContent()) == null) {
                    return false;
                }
                // hasNext is read before getNextProtocol is called. If a next step is reported but
                // comes back null, the flow ends with Z1025 instead of returning false.
                boolean hasNext = protocolContent.hasNextProtocol();
                Object protocol = protocolContent.getNextProtocol();
                String currentName = protocolContent.getCurrentProtocolName();
                if (protocol != null) {
                    RecordService.getInstance().recordEvent(2, "nextFlowRight", "name", currentName, "code", zimId);
                    if (protocol instanceof AndroidDocConfig) {
                        if (ToygerConfig.getInstance().isNFCMode()) {
                            return FlowStarter.startNfc(context, params);
                        }
                    } else if (protocol instanceof AndroidClientConfig) {
                        return FlowStarter.startFace(context, params);
                    } else {
                        // A next protocol of any type other than doc or client config ends the
                        // flow with Z1025.
                        RecordService.getInstance().recordEvent(2, "nextFlowError", "name", currentName, "code", zimId);
                        ToygerConfig.getInstance().exitFlowVerify("Z1025", zimId);
                        return true;
                    }
                }else{
                    if (hasNext) {
                        RecordService.getInstance().recordEvent(2, "nextFlowError", "name", currentName, "code", zimId);
                        ToygerConfig.getInstance().exitFlowVerify("Z1025", zimId);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getCurrentFlow() {
                ProtocolContent protocolContent;
                if ((protocolContent = ToygerConfig.getInstance().getClientProtocolContent()) == null) {
                    return null;
                } else {
                    return protocolContent.getCurrentProtocolName();
                }
            }
        });

        // With several protocols, checkMultiProtocol has already started the face flow or sent
        // Z1025, so the activity only finishes here.
        if (checkMultiProtocol(this)) {
            finish();
            return;
        }

        // NFC mode needs the NFC hardware feature; without it the flow ends with Z3003.
        if (ToygerConfig.getInstance().isNFCMode()) {
            PackageManager packageManager = this.getPackageManager();
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
                sendErrorCode("Z3003");
                return;
            } else {
                Map<String, Object> requestParams = generateRequestParams();
                FlowStarter.startNfc(this, requestParams);
            }
        } else {
            // Face mode needs the native library checked by facadeLibCheck; otherwise the flow
            // ends with Z5115_4.
            if (!facadeLibCheck()) {
                sendErrorCode("Z5115_4");
                return;
            } else {
                boolean ocr = false;
                //ocr
                if (ToygerConfig.getInstance().isOcrEnabled()) {
                    Map<String, Object> requestParams = generateRequestParams();
                    try {
                        Context context = ToygerConfig.getInstance().getStartContext();
                        // Uses the caller's start context only when it is an Activity, and this
                        // activity otherwise.
                        if (context == null || !(context instanceof Activity)) {
                            context = this;
                        }
                        final Class<?> ocrFacade = Class.forName("com.veldavan.face.ocr.verify.DTFOcrFacade");

                        Method command = ocrFacade.getDeclaredMethod("updateOcrCallback", IOcrResultCallback.class);
                        command.setAccessible(true);
                        command.invoke(null, ToygerConfig.getInstance().getOcrResultCallback());

                        Method method = ocrFacade.getDeclaredMethod("startOcr", Context.class, Map.class);
                        method.setAccessible(true);
                        method.invoke(null, context, requestParams);

                        ocr = true;
                    } catch (Throwable e) {
                        RecordService.getInstance().recordEvent(4, "ocrError", "status", RecordService.getStackTraceString(e));
                    }
                }
                if (!ocr) {
                    FlowStarter.startFace(this, generateRequestParams());
                }
            }
        }
        // Reached after any flow is started. The early returns above leave the activity open until
        // the posted error code ends the flow.
        finish();
    }

    /**
     * Sets the static file-log flag from the client config first and then reinitialises the log
     * environment. It also records the fastjson version. Any failure is recorded and does not stop
     * the flow.
     */
    private void initNeedFileLog() {
        try {
            boolean enabled = ClientConfigUtil.enableFileLog(ToygerConfig.getInstance().getAndroidClientConfig());
            RecordService.NEED_FILE_LOG = enabled;

            //重新初始化log环境
            RecordService.getInstance().initLogEnv();

            //记录fastjson版本
            String fastjsonVersion = JSONUtil.getFastjsonVersion();
            RecordService.getInstance().recordEvent(2, "fastjsonVersion", "version", fastjsonVersion);
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
    }

    /**
     * True only when OCR is enabled and the OCR facade class can be loaded; needCameraPermission
     * uses it.
     */
    private boolean isOCREnvReady() {
        if (!ToygerConfig.getInstance().isOcrEnabled()) {
            return false;
        } else {
            try {
                Class.forName("com.veldavan.face.ocr.verify.DTFOcrFacade");
                return true;
            } catch (Throwable e) {
                //ignore
            }
        }
        return false;
    }

    /**
     * Background colour comes from the custom guide config, with the default loading-page colour
     * resource as fallback.
     */
    private void initContainerView() {
        mContainerView = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainerView.setLayoutParams(params);
        mContainerView.setId(android.R.id.primary);
        //color defined
        int color = CustomConfigUtil.guideConfig.getLoadingPageColor(this, R.color.dtf_guide_loading_page_default);
        mContainerView.setBackgroundColor(color);
        setContentView(mContainerView);
    }

    /**
     * Uses the custom loading fragment class from ToygerConfig when set, else FaceLoadingFragment.
     * A class that does not implement IDTLoadingFragment is logged and yields null.
     */
    private IDTLoadingFragment initLoadingFragment() {
        if (mContainerView != null) {
            Class clz = ToygerConfig.getInstance().getUiCustomFaceloadingFragment();
            Fragment fragment = addFragment(mContainerView.getId(), clz == null ? FaceLoadingFragment.class : clz);
            if (fragment instanceof IDTLoadingFragment) {
                return (IDTLoadingFragment) fragment;
            } else {
                RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", "msg", "Invalid Clz");
            }
        } else {
            RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", "msg", "Container Null");
        }
        return null;
    }

    /**
     * The tag is "<activity simple name>:<container id>", for example "FaceLoadingActivity:"
     * followed by the id of android.R.id.primary. A fragment already registered under it is
     * reattached, with the intent's biz extras merged into its arguments; otherwise a new instance
     * replaces the container. Failures are recorded, and the result is null only if no fragment
     * was found or created.
     */
    private Fragment addFragment(int layoutId, Class<?> clz) {
        Fragment fg = null;
        try {
            String tag = this.getClass().getSimpleName() + ":" + layoutId;
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            fg = fragmentManager.findFragmentByTag(tag);
            if (fg == null) {
                fg = (Fragment) clz.newInstance();
                fg.setArguments(getBizExtras(getIntent()));
                beginTransaction.replace(layoutId, fg, tag);
            } else {
                if (fg.getArguments() != null) {
                    fg.getArguments().putAll(getBizExtras(getIntent()));
                } else {
                    // Fragment.setArguments throws once the fragment's state has been saved, so
                    // that failure is only recorded.
                    try {
                        fg.setArguments(getBizExtras(getIntent()));
                    } catch (Exception ex) {
                        RecordService.getInstance().recordException(ex);
                    }
                }
                beginTransaction.attach(fg);
            }
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved.
            beginTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }
        return fg;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate so the window takes it. The transparent
        // theme is never used on Android 8.0 (API 26), even when requested.
        final boolean isTransLoading = CustomConfigUtil.guideConfig.needTransparentLoading(this);
        needTransparentBar = CustomConfigUtil.guideConfig.hasLoadingPageColor();
        isActivityLight = CustomConfigUtil.guideConfig.isLightStatusBar();
        if (isTransLoading && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            isActivityImmersive = true;
            setTheme(R.style.DtfToygerTransLoadingAppTheme);
            RecordService.getInstance().recordEvent(2, "loadingTheme", "isTransparent", String.valueOf(true));
        } else {
            setTheme(R.style.DtfToygerLoadingAppTheme);
            RecordService.getInstance().recordEvent(2, "loadingTheme", "isTransparent", String.valueOf(false));
        }
        super.onCreate(savedInstanceState);
        // The fade transition is only applied with transparent loading; failures are recorded and
        // ignored.
        if (isTransLoading) {
            try {
                overridePendingTransition(R.anim.dtf_fade_in, R.anim.dtf_fade_out);
            } catch (Throwable e) {
                RecordService.getInstance().recordException(e);
            }
        }
        resetLanguage(true);
        RecordService.getInstance().recordEvent(2, "lifeCycle", TAG, "onCreate");

        //感知3
        SgomInfoManager.updateSgomInfo(-940345500, null);

        initContainerView();
        setContentView(mContainerView);
        // Without a loading fragment no UI can be shown, so the flow ends at once with Z7001.
        mLoadingFragment = initLoadingFragment();
        if (mLoadingFragment != null) {
            mLoadingFragment.onUILoadSuccess();
        } else {
            sendResponseAndFinish("Z7001");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        RecordService.getInstance().recordEvent(2, "lifeCircle", TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        // The web view is cleared and destroyed before super.onDestroy.
        onAuthWebDestroy();
        RecordService.getInstance().recordEvent(2, "lifeCycle", TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //fromSettings表征已经被拒绝一次了，所以在获得焦点之后，必须只进行一次权限检测
        if (fromSettings && hasFocus) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (FaceLoadingActivity.super.checkAndRequestPermissions()) {
                        permissionGranted();
                    }
                }
            });

            fromSettings = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Web timers are resumed only when webview rendering is switched on; initAuthWebView does
        // the same when it attaches the view.
        if (UICustomParams.OPEN_WEBVIEW_RENDER && mAuthWebView != null) {
            mAuthWebView.resumeTimers();
        }

        //仅首次执行初始化
        if (!hasInit) {
            hasInit = true;
            init();
        }
    }

    /**
     * If every permission is already granted, 909 is posted at once. Otherwise nothing is posted
     * here.
     */
    @Override
    public boolean checkAndRequestPermissions() {
        boolean allGrant = super.checkAndRequestPermissions();
        if (allGrant) {
            permissionGranted();
        }
        return allGrant;
    }

    private void permissionGranted() {
        RecordService.getInstance().recordEvent(2, "androidPermssion", "status", "permissions already granted, enter sdk", "android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        uiHandler.sendEmptyMessage(909);
    }

    /**
     * Only the first refused permission picks the code: Z1030 when it is RECORD_AUDIO, Z1019
     * otherwise. For example, [CAMERA, RECORD_AUDIO] gives Z1019. OK sends the user to the app
     * settings with fromSettings set, and cancel ends the flow with that code. A null or empty
     * list counts as all granted.
     */
    @Override
    public void onRequestPermissionsEnd(List<String> unauthorizedPermissions) {
        if (unauthorizedPermissions != null && unauthorizedPermissions.size() > 0) {
            //当执行到该行语句时，该权限已经被拒绝了
            String permission = unauthorizedPermissions.get(0);
            String code = "Z1019";
            if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                code = "Z1030";
            }
            final String finalNoPermissionCode = code;
            showErrorMsgBox(finalNoPermissionCode, new IDTLoadingFragment.IMessageBoxCB() {
                @Override
                public void onOK() {
                    fromSettings = true;
                    gotoAPPSettings();
                }

                @Override
                public void onCancel() {
                    sendResponseAndFinish(finalNoPermissionCode);
                }
            });
        } else {
            uiHandler.sendEmptyMessage(909);
        }
    }

    /**
     * Can be called from any thread. The code is delivered to onErrorCode through message 903 on
     * the UI thread.
     */
    public void sendErrorCode(String code) {
        Message msg = Message.obtain();
        msg.what = 903;
        msg.obj = code;
        uiHandler.sendMessage(msg);
    }

    /**
     * An empty code becomes Z1000. With message boxes enabled, a code that showErrorMsgBox
     * recognises ends the flow only when the user presses OK, and cancel leaves the dialog's
     * outcome to the fragment. Unrecognised codes, or a missing fragment, end the flow
     * immediately.
     */
    private void onErrorCode(String returnCode) {
        if (TextUtils.isEmpty(returnCode)) {
            returnCode = "Z1000";
        }
        if (ToygerConfig.getInstance().isUseMsgBox()) {
            final String errorCode = returnCode;
            if (!showErrorMsgBox(returnCode, new IDTLoadingFragment.IMessageBoxCB() {
                @Override
                public void onOK() {
                    sendResponseAndFinish(errorCode);
                }

                @Override
                public void onCancel() {

                }
            })) {
                sendResponseAndFinish(returnCode);
            }
        } else {
            sendResponseAndFinish(returnCode);
        }
    }

    /**
     * Finishes the activity and then reports the code through exitFlowVerify, without a zimId.
     */
    private void sendResponseAndFinish(String errorCode) {
        RecordService.getInstance().recordEvent(2, "LoadingActivityFinish", "status", "exit");
        finish();
        ToygerConfig.getInstance().exitFlowVerify(errorCode, null);
    }

    /**
     * Runs on the first onResume. It wires the fragment's close and back actions, checks the
     * environment, and sends zimInit. The success callback parses the protocol, stores configs,
     * starts the model check and then leads into either the storage check or the guide page. Every
     * failure ends up as a sendErrorCode call. Nothing happens if there is no loading fragment.
     */
    private void init() {
        ResourceUtil.cleanVerifyResource(ResourceUtil.CLEAN_ACTION_INIT);
        if (mLoadingFragment != null) {
            mLoadingFragment.setCloseCallBack(new IDTFragment.ICloseCallBack() {

                @Override
                public void onClose() {
                    // naviAction 1 is not a named case in closeActivity, so the exit dialog
                    // reports Z1008 with type uiBack.
                    closeActivity(1);
                }

                @Override
                public void onBack() {
                    if (mAuthWebView != null) {
                        mAuthWebView.goBack();
                    }
                }
            });
            mLoadingFragment.showLoadingView();

            //环境检测
            EnvCheck.EnvErrorType checkCode = EnvCheck.check();
            // Maps each environment failure to its code: low OS gives Z1004, no front camera
            // Z1018, unsupported CPU Z1003, and anything else Z1000.
            if (EnvCheck.EnvErrorType.ENV_SUCCESS != checkCode) {
                //evn err
                if (EnvCheck.EnvErrorType.ENV_ERROR_LOW_OS == checkCode) {
                    sendErrorCode("Z1004");
                } else if (EnvCheck.EnvErrorType.ENV_ERROR_NO_FRONT_CAMERA == checkCode) {
                    sendErrorCode("Z1018");
                } else if (EnvCheck.EnvErrorType.ENV_ERROR_UNSUPPORTED_CPU == checkCode) {
                    sendErrorCode("Z1003");
                } else {
                    sendErrorCode("Z1000");
                }
                RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "false");
            } else {
                RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "success");
                //env ok
                final String zimId = ToygerConfig.getInstance().getZimId();
                // Without a zimId there is nothing to initialise, so the activity finishes without
                // sending an error code.
                if (null == zimId) {
                    finish();
                } else {
                    // Meta info comes from the intent extra "toyger_meta_info" and is an empty
                    // string when that extra is absent.
                    String tmpMetaInfo = "";
                    Intent intent = getIntent();
                    if (intent != null && intent.hasExtra("toyger_meta_info")) {
                        tmpMetaInfo = intent.getStringExtra("toyger_meta_info");
                    }
                    final String metaInfo = tmpMetaInfo;
                    if (mLoadingFragment != null) {
                        mLoadingFragment.showLoadingView();
                    }
                    RecordService.getInstance().recordEvent(2, "startNetInit", "zimId", zimId, "meta", metaInfo);
                    // The returned request map also carries this callback under the key
                    // "callback", which zimInit receives below.
                    final Map<String, Object> reqParams = FlowStarter.zimInitParams(zimId, metaInfo, new ZimInitCallback() {
                        @Override
                        public void onSuccess(String protocol, String extParams, String wishConfigStr) {
                            ToygerConfig.getInstance().setFlowCode("guide");
                            RecordService.getInstance().recordEvent(2, "netInitRes", "netSuccess", "true");
                            try {
                                RecordService.getInstance().recordEvent(1, "netInitRes", "protocol", protocol, "extParams", extParams);
                                // Parsing, extension-parameter parsing and validation all run
                                // inside this try. Any exception ends the flow with Z1025 in the
                                // catch below.
                                Protocol protocolObj = JSON.parseObject(protocol, Protocol.class);
                                protocolObj.parse(zimId);
                                // An error from the extension parameters is only logged and does
                                // not stop the flow.
                                String extParamsErrCode = protocolObj.parseExtParams(extParams);
                                if(!TextUtils.isEmpty(extParamsErrCode)){
                                    RecordService.getInstance().recordEvent(4, "parseExtParams", "errMsg", extParamsErrCode);
                                }
                                if (protocolObj.isValid()) {
                                    ProtocolContent protocolContent = protocolObj.protocolContent;
                                    // Needs either an Android client config or a doc config;
                                    // otherwise the flow ends with Z1025.
                                    if (protocolContent != null && (protocolContent.androidClientConfig != null || protocolContent.docConfig != null)) {
                                        //无线化适老化
                                        boolean flag = true;
                                        // A wish config error code from checkWishProtocol ends the
                                        // flow. The wish config is stored before checkProguard and
                                        // the permission requests because both read getWishConfig.
                                        WishConfig wishConfig = JSONObject.parseObject(wishConfigStr, WishConfig.class);
                                        String wisherrCode = ToygerExtConfig.checkWishProtocol(wishConfig, protocolObj, protocol);
                                        if (!TextUtils.isEmpty(wisherrCode)) {
                                            sendErrorCode(wisherrCode);
                                            return;
                                        } else {
                                            ToygerConfig.getInstance().setWishConfig(wishConfig);
                                        }
                                        ToygerConfig.getInstance().setAndroidClientProtocol(protocolObj);
                                        ToygerExtConfig.checkProtocol();
                                        // When required classes are missing, checkProguard has
                                        // already ended the flow, so nothing more is done.
                                        if (checkProguard()) {
                                            return;
                                        }
                                        MemoryService.getInstance().init();
                                        // Starts the asynchronous model check, whose result
                                        // arrives as message 916 and is later combined with the
                                        // permission result.
                                        checkLocalModel();
                                        AndroidClientConfig clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
                                        ClientConfigUtil.setNeedBackupUrl(clientConfig);
                                        ClientConfigUtil.setNeedBackupDomainWhenTimeout(clientConfig);
                                        ToygerConfig.getInstance().initNeedEncryption();
                                        if(clientConfig != null && clientConfig.getUpload() != null){
                                            ToygerConfig.getInstance().setChameleonFrameEnable(clientConfig.getUpload().chameleonFrameEnable);
                                        }
                                        initNeedFileLog();
                                        //多语言检测
                                        MultiLangUtils.versionCheckAndDownload(FaceLoadingActivity.this);

                                        //OKHTTP使用线程池
                                        ClientConfigUtil.setOkhttpUseThreadPool();

                                        //Sgom
                                        SgomInfoManager.updateSgomInfo(2030369949, null);

                                        RecordService.getInstance().recordEvent(2, "netInitRes", "parseResult", "true");
                                        // With a wish config, API levels below 19 end with Z1004
                                        // and levels 19 to 20 end with Z1029. On API 21 and above
                                        // the screen is locked to portrait and the storage check
                                        // runs. Without a wish config the guide page is shown
                                        // directly.
                                        if (wishConfig != null) {
                                            int sdkInt = Build.VERSION.SDK_INT;
                                            if (sdkInt < Build.VERSION_CODES.KITKAT) {
                                                sendErrorCode("Z1004");
                                                flag = false;
                                            } else if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                                                flag = false;
                                                sendErrorCode("Z1029");
                                            } else {
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                ToygerConfig.getInstance().setLand(false);
                                            }
                                            if (flag) {
                                                checkPhoneStorageFree();
                                            }
                                        } else {
                                            checkAuthShow();
                                        }
                                        // This return keeps a handled protocol from reaching the
                                        // Z1025 report below.
                                        return;
                                    }else{
                                        RecordService.getInstance().recordEvent(2, "protocolContent", "protocolContent", "null", "protocol", protocol);
                                        sendErrorCode("Z1025");
                                        return;
                                    }
                                }
                                // A protocol that fails isValid ends the flow with Z1025.
                                RecordService.getInstance().recordEvent(2, "netInitRes", "parseResult", "false", "protocol", protocol);
                                sendErrorCode("Z1025");
                            } catch (Exception e) {
                                RecordService.getInstance().recordEvent(2, "netInitRes", "parseSuccess", "false", "protocol", protocol, "msg", RecordService.getStackTraceString(e));
                                sendErrorCode("Z1025");
                            }
                        }

                        @Override
                        public void onServerError(String statusCode, String msg) {
                            // The server status code is passed on unchanged as the error code.
                            RecordService.getInstance().recordEvent(4, "netInitRes", "status", statusCode, "msg", msg);
                            //网络错误
                            sendErrorCode(statusCode);
                        }

                        @Override
                        public void onError(String error, String msg) {
                            RecordService.getInstance().recordEvent(4, "netInitRes", "netSuccess", "false", "code", String.valueOf(error), "msg", msg);
                            sendErrorCode(error);
                        }
                    });

                    // The device token is only added when it is non-empty.
                    String deviceToken = ToygerConfig.getInstance().getGuardToken();
                    if (!TextUtils.isEmpty(deviceToken)) {
                        reqParams.put("deviceToken", deviceToken);
                    }
                    RecordService.getInstance().flush(false);
                    // The flow code is "init" while the request is in flight; the success callback
                    // switches it to "guide".
                    ToygerConfig.getInstance().setFlowCode("init");
                    BizRequestProxy.getInstance().zimInit(reqParams, (APICallback) reqParams.get("callback"));
                }
            }
        }
    }

    /**
     * Missing class names are concatenated, and the code from the last failing check wins.
     * Example: in NFC mode with missing OCR classes and missing NFC classes, the wish check is
     * skipped because the list is already non-empty, and the result is A4004. Any non-empty list
     * ends the flow and returns true.
     */
    private boolean checkProguard() {
        String noFound = "";
        String errCode = "Z1056";
        if (ToygerConfig.getInstance().isOcrEnabled() && !TextUtils.isEmpty(ProguardCheckUtil.checkOcrClass())) {
            noFound += ProguardCheckUtil.checkOcrClass();
            errCode = "A4003";
        }
        if (TextUtils.isEmpty(noFound) && ToygerConfig.getInstance().getWishConfig() != null) {
            String wishNotFound = ProguardCheckUtil.checkWishClass();
            if (!TextUtils.isEmpty(wishNotFound)) {
                noFound += wishNotFound;
                errCode = "A4005";
            }
        }
        if (ToygerConfig.getInstance().isNFCMode()) {
            String jinlianNotFound = ProguardCheckUtil.checkJinlianClass();
            if (!TextUtils.isEmpty(jinlianNotFound)) {
                noFound += jinlianNotFound;
                errCode = "A4004";
            }
        } else {
            String faceNotFound = ProguardCheckUtil.checkFaceClass();
            if (!TextUtils.isEmpty(faceNotFound)) {
                noFound += faceNotFound;
                errCode = "A4001";
            }
        }
        if (!TextUtils.isEmpty(noFound)) {
            RecordService.getInstance().recordEvent(2, "proguardCheck", "classNotFoundException", noFound);
            sendResponseAndFinish(errCode);
            return true;
        }
        return false;
    }

    /**
     * The same Message object is sent in every path. NFC mode needs no face model and reports 0 at
     * once. A forced download first deletes the local models. The download callback sets arg1 to 2
     * when the failing model is "MOUTH" and 1 for any other, then sends the message.
     */
    private void checkLocalModel() {
        final Message msg = Message.obtain();
        msg.arg1 = 0;
        msg.what = 916;
        if (ToygerConfig.getInstance().isNFCMode()) {
            uiHandler.sendMessage(msg);
            return;
        } else {

            if (ClientConfigUtil.forceModelDownload(ToygerConfig.getInstance().getAndroidClientConfig())) {
                ModelDownloadUtil.cleanLocalModel(FaceLoadingActivity.this);
            }
            ModelDownloadUtil.checkAndDownloadModelAsync(FaceLoadingActivity.this, ClientConfigUtil.getModelFiles(ToygerConfig.getInstance().getAndroidClientConfig()),
                    ClientConfigUtil.getQualityModelFiles(ToygerConfig.getInstance().getAndroidClientConfig()),
                    ClientConfigUtil.getMouthModelFiles(ToygerConfig.getInstance().getAndroidClientConfig()),
                    false, new APICallback<String>() {
                        @Override
                        public void onSuccess(String model) {
                            uiHandler.sendMessage(msg);
                        }

                        @Override
                        public void onError(String errorCode, String model, String errorMsg) {
                            if ("MOUTH".equals(model)) {
                                msg.arg1 = 2;
                            } else {
                                msg.arg1 = 1;
                            }
                            uiHandler.sendMessage(msg);
                        }
                    });
        }
    }

    /**
     * Only when a loading page colour was configured, the status bar is restyled once for the web
     * page. needTransparentBar is cleared so later calls skip this step.
     */
    private void showWebViewLayout() {
        if (needTransparentBar) {
            isActivityImmersive = ToygerConfig.getInstance().isEnableImmersive();
            isActivityLight = true;
            needTransparentBar = false;
            DisplayUtil.fixStatusBar(this.getWindow(), isActivityImmersive, isActivityLight, hasKeyboard, needTransparentBar);
        }
        mLoadingFragment.showAuthorizationView();
        mLoadingFragment.hideLoadingView();
    }

    /**
     * Creates the web view at most once and attaches it when the fragment provides a container. If
     * creation throws and env priority is off, the flow ends with Z1039. With env priority on, the
     * guide is skipped and permissions are requested directly. Both failure paths return false, so
     * checkAuthShow stops.
     */
    private boolean initAuthWebView() {
        if (mLoadingFragment != null && mAuthWebView == null) {
            FrameLayout frameLayout = mLoadingFragment.getAuthorizationViewContainer();
            try {
                mAuthWebView = new ToygerWebView(this, null);
                if(frameLayout != null){
                    frameLayout.addView(mAuthWebView);
                    if (UICustomParams.OPEN_WEBVIEW_RENDER) {
                        if (mAuthWebView != null) {
                            mAuthWebView.resumeTimers();
                        }
                    }
                }
            } catch (Exception ex) {
                AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
                boolean enableEnvPriority = ClientConfigUtil.enableEnvPriority(androidClientConfig);
                RecordService.getInstance().recordEvent(4, "initAuthWebviewError", "errMsg", RecordService.getStackTraceString(ex), "ENABLE_ENV_PRIORITY", (androidClientConfig == null || androidClientConfig.clientExtParamStr == null) ? "" : androidClientConfig.clientExtParamStr);
                if (!enableEnvPriority) {
                    sendResponseAndFinish("Z1039");
                } else {
                    guideAuthAccept();
                    if (mLoadingFragment != null) {
                        mLoadingFragment.hideLoadingView();
                    }
                    checkAndRequestPermissions();
                }
                return false;
            }
        }
        mLoadingFragment.showAuthorizationView();
        mLoadingFragment.hideLoadingView();
        return true;
    }

    private void onAuthWebDestroy() {
        if (mAuthWebView != null) {
            mAuthWebView.clearHistory();
            mAuthWebView.destroy();
        }
    }

    private void onGuidLog(String log) {
        RecordService.getInstance().recordEvent(2, "guidPageLog", "guid_log", log);
    }

    /**
     * No camera permission is requested in NFC mode, or when the OCR environment is ready.
     */
    @Override
    public boolean needCameraPermission() {
        if (ToygerConfig.getInstance().isNFCMode()) {
            return false;
        }
        return !isOCREnvReady();
    }

    /**
     * Audio permission is requested only when a wish config is present.
     */
    @Override
    public boolean needAudioPermission() {
        return ToygerConfig.getInstance().getWishConfig() != null;
    }

    /**
     * Returns true only when the fragment exists and the code falls in a known group. The groups
     * are the network-style codes, unsupported device codes, Z1029, the permission codes (which
     * add a refuse button as the negative action) and Z1034 for low storage. Z1004 with a wish
     * config uses the wish system text instead of the generic text.
     */
    public boolean showErrorMsgBox(String errCode, IDTLoadingFragment.IMessageBoxCB cb) {
        if (mLoadingFragment == null) {
            return false;
        }
        if ("Z1025".equals(errCode) || "Z1011".equals(errCode) || "Z1012".equals(errCode) || "Z1028".equals(errCode) || "Z1040".equals(errCode) || "A1049".equals(errCode)) {
            mLoadingFragment.showMessageBox(MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_title_network, "dialogNetworkFailedTitle")
                    , MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_message_network, "dialogNetworkFailedMsg")
                    , MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "dialogNetworkFailedConfirm")
                    , null, errCode, cb);
            return true;
        }
        if ("Z1002".equals(errCode) || "Z1021".equals(errCode) || "Z1018".equals(errCode) || "Z1004".equals(errCode) || "Z1003".equals(errCode)) {
            if (ToygerConfig.getInstance().getWishConfig() != null && "Z1004".equals(errCode)) {
                mLoadingFragment.showMessageBox(MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_title_sys_not_support, "wishSysFailedTitle")
                        , MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_system_not_support, "wishSysFailedMsg")
                        , MultiLangUtils.getLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "oKTip")
                        , null, errCode, cb);
            } else {
                mLoadingFragment.showMessageBox(MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_title_not_support, "dialogSupportFailedTitle")
                        , MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_message_not_support, "dialogSupportFailedMsg")
                        , MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "dialogSupportFailedConfirm")
                        , null, errCode, cb);
            }
            return true;
        }
        if ("Z1029".equals(errCode)) {
            mLoadingFragment.showMessageBox(MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_title_sys_not_support, "wishSysNotSupport")
                    , MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_screen_not_support, "wishSysVersionNotSupport")
                    , MultiLangUtils.getLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "oKTip")
                    , null, errCode, cb);
            return true;
        }
        if ("Z1019".equals(errCode) || "Z1030".equals(errCode)) {
            if (ToygerConfig.getInstance().getWishConfig() != null) {
                mLoadingFragment.showMessageBox(MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_warm_tip, "wishFailedTitle")
                        , MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_permission_not_granted, "wishPermFailedMsg")
                        , MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_setting, "oKTip")
                        , MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_setting_refuse, "")
                        , errCode, cb);
            } else {
                mLoadingFragment.showMessageBox(MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_permission_warm_tip, "dialogPermissionFailedTitle")
                        , MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_camera_permission_open_hint, "dialogPermissionFailedMsg")
                        , MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_permission_setting, "dialogPermissionFailedConfirm")
                        , MultiLangUtils.getLanguageValue(this, R.string.dtf_permission_setting_refuse, "")
                        , errCode, cb);
            }
            return true;
        }
        if ("Z1034".equals(errCode)) {
            mLoadingFragment.showMessageBox(MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_title_failed, "wishFailedTitle")
                    , MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_message_box_message_space_not_enough, "wishMemFailedMsg")
                    , MultiLangUtils.getLanguageValue(this, R.string.dtf_message_box_btn_exit, "msgBoxExit")
                    , null, errCode, cb);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A back press first steps back inside the guide web page; only when that is not possible
        // does the exit dialog appear with naviAction 2.
        if (onAuthViewBack()) {
            return;
        }
        closeActivity(2);
    }

    /**
     * Free space on the data partition is measured in whole MB. The default of 100 passes the
     * check when the API is below 18 or StatFs fails. Example: 99 MB free sends Z1034, while
     * exactly 100 MB continues to checkAuthShow.
     */
    public void checkPhoneStorageFree() {
        long sdAvailSize = 100l;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                sdAvailSize = stat.getAvailableBytes() / 1024 / 1024;
            } catch (Throwable e) {
            }
        }
        if (sdAvailSize < 100) {
            sendErrorCode("Z1034");
        } else {
            checkAuthShow();
        }
    }

    /**
     * Navigates back only for pages outside the navigate page's URL prefix, and reports whether it
     * did.
     */
    public boolean onAuthViewBack() {
        if (mAuthWebView != null && canGoBack(mAuthWebView.getUrl())) {
            mAuthWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * False for a null URL, for a missing navigate page, or for any URL starting with the navigate
     * page's URL, so the guide's own page never offers back.
     */
    public boolean canGoBack(String url) {
        NavigatePage navigatePage = ToygerConfig.getInstance().getClientNavigatePage();
        return (url != null && navigatePage != null && !url.startsWith(navigatePage.getUrl()));
    }

    /**
     * The network callback may call this off the main thread, so it re-posts itself to uiHandler
     * before touching views.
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
        boolean show = false;
        AndroidClientConfig clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
        // The suitable type from the config is used only when TalkBack is off; otherwise it stays
        // "0". It is stored in ToygerConfig before the URL is built.
        String selectedType = "0";
        if (clientConfig != null) {
            if (clientConfig.suitable != null) {
                if (clientConfig.suitable.containsKey("suitableType") && !MobileUtil.isTalkBackOn(this)) {
                    selectedType = clientConfig.suitable.get("suitableType");
                }
                ToygerConfig.getInstance().setSuitableType(selectedType);
                if (!TextUtils.equals(selectedType, "0")) {
                    // For a non-zero type, the map is rewritten through its JSON text. Every
                    // occurrence of "voiceUrl" becomes "dtf" and every occurrence of "voiceSig"
                    // becomes "sigdtf", in keys and values alike.
                    String str = JSON.toJSON(clientConfig.suitable).toString();
                    str = str.replace("voiceUrl", "dtf");
                    str = str.replace("voiceSig", "sigdtf");
                    clientConfig.suitable = JSONObject.parseObject(str, HashMap.class);
                }
            }
            NavigatePage navigatePage = ToygerConfig.getInstance().getClientNavigatePage();
            if (navigatePage != null) {
                // The guide page is shown when the navigate page is enabled or rare-character UI
                // is needed, and its URL is non-empty.
                if (navigatePage.isEnable() || navigatePage.isNeedRareCharUi()) {
                    String url = navigatePage.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        if (!initAuthWebView()) {
                            return;
                        }
                        if (mLoadingFragment != null) {
                            FrameLayout container = mLoadingFragment.getAuthorizationViewContainer();
                            if (container != null && mAuthWebView != null) {
                                // Removing all views first means re-adding the web view never hits
                                // the parent-already-set error, even when initAuthWebView attached
                                // it to this same container.
                                container.removeAllViews();
                                container.addView(mAuthWebView);
                                showWebViewLayout();
                            } else {
                                mLoadingFragment.hideAuthorizationView();
                                mLoadingFragment.showLoadingView();
                            }
                        }
                        if (mAuthWebView != null) {
                            if (navigatePage.isNeedRareCharUi()) {
                                UICustomParams.OPEN_WEBVIEW_RENDER = true;
                            }
                            mAuthWebView.setHandler(uiHandler);
                            // Appends deviceType, suitableType, lan, version, rareCharacter and
                            // hideAgreement. hideAgreement is "YES" when the page is shown only
                            // for rare-character UI.
                            Uri.Builder builder = Uri.parse(url).buildUpon();
                            builder.appendQueryParameter("deviceType", "android").appendQueryParameter("suitableType", selectedType);
                            builder.appendQueryParameter("lan", MultiLangUtils.getUrlLan(this));
                            builder.appendQueryParameter("version", "2.3.50").appendQueryParameter("rareCharacter", navigatePage.isNeedRareCharUi() ? "YES" : "NO")
                                    .appendQueryParameter("hideAgreement", navigatePage.isEnable() ? "NO" : "YES");
                            url = builder.toString();
                            mAuthWebView.loadUrl(url);
                            mAuthWebView.setVisibility(View.VISIBLE);
                            show = true;
                            RecordService.getInstance().recordEvent(2, "initToygerUI", "startGuid", String.valueOf(navigatePage.isEnable()), "url", url);
                        }
                    }
                }
            }
        }
        // Without a guide page, permissions are requested directly, and a suitable type of "2" is
        // reset to "0".
        if (!show) {
            RecordService.getInstance().recordEvent(2, "initToygerUI", "startGuid", "false");
            checkAndRequestPermissions();
            if (TextUtils.equals("2", selectedType)) {
                ToygerConfig.getInstance().setSuitableType("0");
            }
        }
    }

    public void guideAuthAccept() {
        if (mAuthWebView != null) {
            // The guide page is hidden only while some required permission is still missing.
            List<String> unAuthoredList = genUnGrantedToygerPermissions();
            if (unAuthoredList.size() > 0) {
                mAuthWebView.setVisibility(View.GONE);
            }
        }
        if (TextUtils.equals(ToygerConfig.getInstance().getSuitableType(), "1")) {
            RecordService.getInstance().recordEvent(2, "guidPage", "action", "click auth", "suitable", "true");
        } else {
            RecordService.getInstance().recordEvent(2, "guidPage", "action", "click auth");
        }

    }

    /**
     * naviAction 0 reports Z1009 with type guidPageClose, and 2 reports Z1008 with type homeBack.
     * Any other value, such as 1 from the close button, reports Z1008 with type uiBack. The memory
     * trigger fires before the dialog, even if the user then cancels. The dialog is always passed
     * "Z1008", while OK sends the chosen code, and cancel simply keeps the user in the flow.
     * Without a fragment the flow ends with Z1008 at once.
     */
    public void closeActivity(int naviAction) {
        boolean isIdos = ToygerConfig.getInstance().getWishConfig() != null;
        if (mLoadingFragment == null) {
            RecordService.getInstance().recordEvent(2, "userBack", "type", "homeBack", "msg", "mLoadingFragment is null");
            sendErrorCode("Z1008");
        } else {
            // Dialog text uses the wish strings when a wish config is present and the guide
            // strings otherwise.
            String dialogTitle = isIdos ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit_title, "wishExitAsk") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_title_exit_tip, "dialogExitTitle");
            String dialogMsg = isIdos ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit_msg, "wishExitMsgAsk") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_message_exit_tip, "dialogExitMsg");
            String positiveTitle = isIdos ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit, "msgBoxExit") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_ok_tip, "dialogExitConfirm");
            String negtiveTitle = isIdos ? MultiLangUtils.getLanguageValue(this, R.string.dtf_wish_dlg_exit_cancel, "wishExitAsk") : MultiLangUtils.getGuideLanguageValue(this, R.string.dtf_message_box_btn_cancel_tip, "dialogExitCancel");
            String typeDesc = "uiBack";
            String code = "Z1008";
            switch (naviAction) {
                // 引导页关闭
                case 0:
                    typeDesc = "guidPageClose";
                    code = "Z1009";
                    break;
                // 返回键
                case 2:
                    typeDesc = "homeBack";
                    break;
                default:
                    break;
            }
            final String finalType = typeDesc;
            final String errCode = code;
            MemoryService.getInstance().trigger(errCode);
            mLoadingFragment.showMessageBox(dialogTitle, dialogMsg, positiveTitle, negtiveTitle, "Z1008", new IDTLoadingFragment.IMessageBoxCB() {
                @Override
                public void onOK() {
                    RecordService.getInstance().recordEvent(2, "userBack", "type", finalType);
                    sendErrorCode(errCode);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Returns true when the protocol content holds several protocols. If the current one is a
     * client config, the face flow is started; for any other type, Z1025 is sent. Returns false
     * when there is no content or only one protocol.
     */
    public boolean checkMultiProtocol(Context context) {
        ProtocolContent protocolContent = ToygerConfig.getInstance().getClientProtocolContent();
        boolean isMutil = false;
        if (protocolContent != null) {
            isMutil = protocolContent.hasMultiProtocol();
        }
        if (isMutil) {
            if(protocolContent.getCurrentProtocol() instanceof AndroidClientConfig){
                FlowStarter.startFace(context, generateRequestParams());
            }else{
                RecordService.getInstance().recordEvent(2, "checkMultiProtocol","protocol", MiscUtil.object2Json(protocolContent));
                sendErrorCode("Z1025");
                return true;
            }
        }
        return isMutil;
    }

    /**
     * Copies the screen orientation and "comeFrom" intent extras when they are non-empty.
     * isEquipmentCheck is "true" when the algorithm's "liveness_combinations" contains
     * "EquipmentLiveness" and "false" otherwise, and it is left out when that key is absent.
     */
    private Map<String, Object> generateRequestParams(){
        Intent webIntent = getIntent();
        Map<String, Object> params = new HashMap<>();
        if (webIntent != null) {
            String orientationParamValue = webIntent.getStringExtra("ext_params_key_screen_orientation");
            if (!TextUtils.isEmpty(orientationParamValue)) {
                params.put("ext_params_key_screen_orientation", orientationParamValue);
            }
            String comeFromValue = webIntent.getStringExtra("comeFrom");
            if (!TextUtils.isEmpty(comeFromValue)) {
                params.put("comeFrom", comeFromValue);
            }
        }
        AndroidClientConfig clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
        if (clientConfig != null && clientConfig.getAlgorithm() != null) {
            String combination = clientConfig.getAlgorithm().getString("liveness_combinations");
            if(combination != null){
                boolean rt = combination.contains("EquipmentLiveness");
                params.put("isEquipmentCheck",String.valueOf(rt));
            }
        }
        return params;
    }

    /**
     * Returns true when System.loadLibrary succeeds, or when it fails but MiscUtil still reports a
     * loaded path for "toyger".
     */
    private static boolean facadeLibCheck() {
        try {
            // 先尝试检测soloader加载是否正常
            System.loadLibrary("toyger");
        } catch (Throwable e) {
            //加载不成功时检测toyger.so的路径是否可用
            boolean valid = MiscUtil.getLoadedSoPath("toyger", e) != null;
            if (!valid) {
                return false;
            }
        }
        return true;
    }
}
