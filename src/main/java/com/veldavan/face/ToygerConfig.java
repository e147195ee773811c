/*
 * Holds the state of a verification session in one process-wide instance: the server protocol,
 * caller callbacks, custom UI classes, device tokens, the meta-info JSON and the OCR/NFC tracking
 * counters. Most config getters read from the protocol given to setAndroidClientProtocol, so they
 * return null or defaults until that call. Each getMetaInfo call rewrites the stored JSON in two
 * steps: it injects a fresh guard token, then adds the camera zoom and white-balance flags.
 * exitFlowVerify ends a session: it cleans cached models, logs and flushes, then hands the result
 * to the callback on the main thread. release resets the per-session fields, but the protocol,
 * context, meta info, network environment and timeouts stay as they are.
 */
package com.veldavan.face;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import baseverify.CameraHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.Coll;
import com.veldavan.face.config.CustomUIConfig;
import com.veldavan.face.config.NavigatePage;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.config.SDKAction;
import com.veldavan.face.config.SceneEnv;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.security.SecurityExt;
import com.veldavan.face.ui.BaseDTUIListener;
import com.veldavan.face.ui.ZimActivityLifeCircle;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.utils.CustomConfigUtil;
import com.veldavan.face.utils.InputStreamUtils;
import com.veldavan.face.utils.MobileUtil;
import com.veldavan.face.utils.ModelDownloadUtil;
import com.veldavan.face.verify.IFlowCheck;
import com.veldavan.face.verify.IOcrResultCallback;
import com.veldavan.face.verify.IVerifyResultCallBack;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * 认证所需数据集合
 *
 */
public class ToygerConfig {
    // ====single instance======//
    private static volatile ToygerConfig sConfig = null;
    /**
     * 服务数据协议
     */
    private Protocol androidClientProtocol;
    /**
     * 阿里云上注册的bucket
     */
    private OSSConfig aliyunOssConfig;
    /**
     * 顶层业务类型
     */
    private String verifyKind;
    /**
     * wish模式的配置
     */
    private WishConfig wishConfig;
    /**
     * 默认UI回调监听
     */
    private BaseDTUIListener baseDTUIListener = new BaseDTUIListener();
    /**
     * 自定义UI 回调监听
     */
    private IDTUIListener uiCustomListener;
    /**
     * 自定义UI的Fragment
     */
    private Class<? extends IDTFragment> uiCustomFragment;
    /**
     * Loading-page fragment class supplied by the host; it is set through
     * setUiCustomFaceloadingFragment and cleared by release.
     */
    private Class<? extends IDTLoadingFragment> uiCustomLoadingFragment;
    /**
     * OCR结果回调
     */
    private IOcrResultCallback ocrResultCallback;
    /**
     * 认证sdk结果回调
     */
    private IVerifyResultCallBack resultCallBack;
    /**
     * Flow
     */
    private IFlowCheck flowCheck;
    /**
     * These wish and alternate-UI classes are only stored and returned here, and release leaves
     * them as they are.
     */
    private Class<? extends IDTFragment> wishFragmentClz;
    private Class<? extends IDTFragment> elemeFragmentClz;
    private Class wishPresenterClz;

    private boolean useMsgBox;

    // chameleon帧是否开启
    private boolean chameleonFrameEnable;
    /**
     * Tri-state: null means not known yet, otherwise "Y" or "N". ensureChameleonParams probes the
     * front camera while either flag is still null.
     */
    private String zoomSupport = null;
    private String whiteBalanceSupport = null;

    // =========global setting=========

    // 网络环境
    private NetworkEnv networkEnv;
    // 请求initialize超时时间
    private int timeoutFoInit = 20;
    // 请求verify超时时间
    private int timeoutForVerify = 20;
    // 是否需要对提交给服务端的数据做加密
    private boolean needEncryption = true;

    // OCR图片数据
    private List<byte[]> ocrBitmaps;
    // 自定义ui配置参数
    private CustomUIConfig customUIConfig;
    /**
     * Merged across calls by setJsonCustomGuideConfig, where later keys overwrite earlier ones;
     * release drops the whole object.
     */
    private JSONObject jsonCustomGuideConfig;

    private boolean isLand;

    // 自定义ui宿主的语言配置
    private String customerLan;

    /**
     * Guards the Z1045 report in getContext so it is sent at most once; release does not reset it.
     */
    private AtomicBoolean hasExit = new AtomicBoolean(false);

    /**
     * 是否开启视频证据采集
     */
    private boolean isClientOpenVideo = false;
    /**
     * needVideoEvidence ORs this with the client flag; release resets only this server flag.
     */
    private boolean isServerOpenVideo = false;
    /**
     * Server-supplied messages keyed by result code; getRetMessageSub checks these before the
     * bundled asset table.
     */
    private Map<String, String> retCodeMessageMap = new HashMap<>();
    /**
     * 是否开启沉浸式相机显示
     */
    private boolean enableImmersive = false;
    /**
     * Held weakly so that keeping the starting context here does not keep it from being collected.
     */
    private WeakReference<Context> startContext;

    // 是否需要近-中-远流程
    private int needNearFar = -1;

    // 最终走的OSS的bucket
    private String finalBucket = "";

    // 过期时间戳
    private long ossExpires = -1;

    // 主oss名字
    private String mainBucketName;

    /**
     * 保存认证过程中的预览trace信息
     */
    private String previewTrace;

    //本次认证OCR流程跟踪code
    private String flowCode = "";

    //本次认证NFC流程读卡次数
    private String nfcReadCount = "0";

    //本次认证多因子流程认证因子总个数
    private String multifactorTotal = "0";

    //本次认证多因子流程当前认证因子索引
    private String multifactorCurrent = "0";

    private String ocrFlowCode = "";

    /**
     * Zero means unset; setLoadingStartTime only writes while the value is zero, so the first
     * timestamp sticks until release.
     */
    private long loadingStartTime = 0L;

    //产品形态
    private String product = "ant";
    /**
     * Color resource id chosen by setProduct; it stays 0 until setProduct is called.
     */
    private int defaultThemeColor;

    /**
     * Local fallback value; isBeautyEnabled overwrites it whenever the server config carries
     * faceBeauty.
     */
    private boolean beautyEnabled = false;

    private String zimId;

    private String apdidDeviceToken;

    /**
     * Last non-empty token returned by SecurityExt; an empty lookup later keeps the previous
     * value.
     */
    private String guardToken;

    /**
     * Volatile so readers on other threads see the latest JSON; all writes also take the instance
     * lock.
     */
    private volatile String metaInfo;

    /**
     * Application context kept once by setContext, so no activity is retained here.
     */
    private Context context;

    private String rareName;

    private String rareIdNumber;

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock ensure
     * only one instance is built and other threads see it fully constructed.
     */
    public static ToygerConfig getInstance() {
        if (sConfig == null) {
            synchronized (ToygerConfig.class) {
                if (sConfig == null) {
                    sConfig = new ToygerConfig();
                }
            }
        }
        return sConfig;
    }

    private ToygerConfig() {
    }


    /**
     * True only when the server client config's ui value equals 993; false when no protocol config
     * is present.
     */
    public boolean isElemUI() {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if(androidClientConfig != null){
            return androidClientConfig.getUi() == 993;
        }
        return false;
    }

    /**
     * Null-safe path into the protocol: null when no protocol or content has been set.
     */
    public AndroidClientConfig getAndroidClientConfig() {
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            return androidClientProtocol.protocolContent.androidClientConfig;
        }
        return null;
    }

    public AndroidDocConfig getAndroidDocConfig() {
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            return androidClientProtocol.protocolContent.docConfig;
        }
        return null;
    }

    /**
     * Clearing ossExpires makes getOssExpires recompute it from the new protocol's sysTime. The
     * token for FaceDataFrameInfo comes from the client config when that is non-empty, otherwise
     * from protocolContent.token. A null protocol leaves info_cache unchanged, and the
     * simple-flags switch then falls back to enabled.
     */
    public void setAndroidClientProtocol(Protocol androidClientProtocol) {
        ossExpires = -1;

        this.androidClientProtocol = androidClientProtocol;
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            AndroidClientConfig androidClientConfig = androidClientProtocol.protocolContent.androidClientConfig;
            if (androidClientConfig != null && !TextUtils.isEmpty(androidClientConfig.token)) {
                FaceDataFrameInfo.info_cache = this.androidClientProtocol.protocolContent.androidClientConfig.token;
            } else {
                FaceDataFrameInfo.info_cache = this.androidClientProtocol.protocolContent.token;
            }
        }

        simpleFlagsDetect();
    }

    public ProtocolContent getClientProtocolContent() {
        if (this.androidClientProtocol != null) {
            return this.androidClientProtocol.protocolContent;
        }
        return null;
    }

    /**
     * The navigation page in solutionConfig wins; the client config's navi is used only when the
     * first is absent.
     */
    public NavigatePage getClientNavigatePage() {
        NavigatePage navi = null;

        if (this.androidClientProtocol != null && this.androidClientProtocol.protocolContent != null) {
            if (this.androidClientProtocol.protocolContent.solutionConfig != null) {
                navi = this.androidClientProtocol.protocolContent.solutionConfig.navi;
            }
            if (navi == null && this.androidClientProtocol.protocolContent.androidClientConfig != null) {
                navi = this.androidClientProtocol.protocolContent.androidClientConfig.getNavi();
            }
        }

        return navi;
    }

    //检测开关是否开启
    public void simpleFlagsDetect() {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if (androidClientConfig == null) {
            SgomInfoManager.setSimpleFlagsDetect(true);

            return;
        }
        // Detection is turned off only by an explicit false: {"enable":false} gives false, while
        // {} or missing simpleFlags give true.
        JSONObject simpleFlags = androidClientConfig.getSimpleFlags();
        //未下发simpleFlags时按照默认即enable为true走
        if (simpleFlags != null && simpleFlags.containsKey("enable") && !simpleFlags.getBooleanValue("enable")) {
            SgomInfoManager.setSimpleFlagsDetect(false);
        } else {
            SgomInfoManager.setSimpleFlagsDetect(true);
        }
    }

    public OSSConfig getAliyunOssConfig() {
        return aliyunOssConfig;
    }

    /**
     * Records the bucket name as the main bucket; getOSSConfig replaces it from the server OSS
     * config only when this config is null.
     */
    public void setAliyunOssConfig(OSSConfig aliyunOssConfig) {
        mainBucketName = aliyunOssConfig.BucketName;
        this.aliyunOssConfig = aliyunOssConfig;
    }

    /**
     * OSS config delivered inside the protocol content; getOSSConfig falls back to it when no
     * aliyun config was set.
     */
    public OSSConfig getDtOssConfig() {
        if (this.androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            return androidClientProtocol.protocolContent.dtOSSConfig;
        }
        return null;
    }

    public boolean isChameleonFrameEnable() {
        return chameleonFrameEnable;
    }

    public void setChameleonFrameEnable(boolean chameleonFrameEnable) {
        this.chameleonFrameEnable = chameleonFrameEnable;
    }

    /**
     * Stored as "Y"/"N" rather than a boolean, so that null can still mean not probed.
     */
    public void setZoomSupport(boolean zoomSupport) {
        this.zoomSupport = zoomSupport ? "Y" : "N";
    }

    public void setWhiteBalanceSupport(boolean whiteBalanceSupport) {
        this.whiteBalanceSupport = whiteBalanceSupport ? "Y" : "N";
    }

    /**
     * Reports false while either flag is null or empty, i.e. until both setters have run.
     */
    public boolean chameleonParamsReady() {
        // 参数未准备好
        if (TextUtils.isEmpty(zoomSupport) || TextUtils.isEmpty(whiteBalanceSupport)) {
            return false;
        }
        return true;
    }

    public WishConfig getWishConfig() {
        return wishConfig;
    }

    /**
     * Passing null clears the wish config without resetting CustomConfigUtil; any non-null config
     * resets it first.
     */
    public void setWishConfig(WishConfig wishConfig) {
        if (wishConfig != null) {
            // 每次切换wish都清空
            CustomConfigUtil.reset();
        }
        this.wishConfig = wishConfig;
    }

    public boolean isOcrEnabled() {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if (androidClientConfig == null) {
            return false;
        }
        // The scan is case-insensitive, so an action named "OCR" or "ocr" enables OCR; a missing
        // or empty list means no OCR.
        ArrayList<SDKAction> list = androidClientConfig.getSdkActionList();
        if (list == null || list.size() <= 0) {
            return false;
        }
        for (SDKAction sdkAction : list) {
            if ("ocr".equalsIgnoreCase(sdkAction.actionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取suitableType，未配置时为"0"
     */
    public String getSuitableType() {
        // Returns "0" when there is no client config, no suitable map or no suitableType key.
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if (androidClientConfig != null && androidClientConfig.suitable != null && androidClientConfig.suitable.containsKey("suitableType")) {
            return androidClientConfig.suitable.get("suitableType");
        }
        return "0";
    }

    /**
     * 修改suitableType
     */
    public void setSuitableType(String suitableType) {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if (androidClientConfig != null) {
            // Writes into the server config's own map, so later getSuitableType calls return this
            // value; without a client config the call does nothing.
            androidClientConfig.suitable.put("suitableType", suitableType);
        }
    }

    /**
     * True only when an aliyun OSS config is set and its useOSSAsPossible flag is on.
     */
    public boolean isForceUseOss() {
        return this.aliyunOssConfig != null && this.aliyunOssConfig.useOSSAsPossible;
    }

    public IDTUIListener getUiCustomListener() {
        return uiCustomListener;
    }

    public IDTUIListener getBaseDTUIListener() {
        return baseDTUIListener;
    }

    public void setUiCustomListener(IDTUIListener uiCustomListener) {
        this.uiCustomListener = uiCustomListener;
    }

    public Class<? extends IDTFragment> getUiCustomFragment() {
        return uiCustomFragment;
    }

    public void setUiCustomFragment(Class<? extends IDTFragment> uiCustomFragment) {
        this.uiCustomFragment = uiCustomFragment;
        // Logs the class name as a "liveness" customContent event whenever a non-null fragment
        // class is installed.
        if (uiCustomFragment != null) {
            RecordService.getInstance().recordEvent(2, "customContent", "type", "liveness", "msg",
                    uiCustomFragment.getName());
        }

    }

    /**
     * 获取wish模式的fragment类
     */
    public Class<? extends IDTFragment> getWishFragmentClz() {
        return wishFragmentClz;
    }

    /**
     * 设置wish模式的fragment类
     */
    public void setWishFragmentClz(Class<? extends IDTFragment> wishFragmentClz) {
        this.wishFragmentClz = wishFragmentClz;
    }

    public Class<? extends IDTFragment> getElemeFragmentClz() {
        return elemeFragmentClz;
    }

    public void setElemeFragmentClz(Class<? extends IDTFragment> elemeFragmentClz) {
        this.elemeFragmentClz = elemeFragmentClz;
    }

    public Class getWishPresenterClz() {
        return wishPresenterClz;
    }

    public void setWishPresenterClz(Class wishPresenterClz) {
        this.wishPresenterClz = wishPresenterClz;
    }

    /**
     * 是否使用错误信息弹框
     */
    public void setUseMsgBox(boolean useMsgBox) {
        this.useMsgBox = useMsgBox;
    }

    public boolean isUseMsgBox() {
        return useMsgBox;
    }

    public String getZimId() {
        return zimId;
    }

    public void setZimId(String zimId) {
        this.zimId = zimId;
    }

    public String getApdidDeviceToken() {
        return apdidDeviceToken;
    }

    public void setApdidDeviceToken(String deviceToken) {
        this.apdidDeviceToken = deviceToken;
    }

    /**
     * Whether a guard token is present.
     */
    public boolean getGuardFlag() {
        // Calling getGuardToken triggers a fresh SecurityExt lookup, so this check is not a cached
        // read.
        return !TextUtils.isEmpty(getGuardToken());
    }

    public String getGuardToken() {
        // Each call refreshes through updateGuardToken; there is no read of the cached value
        // without a lookup.
        guardToken = updateGuardToken();
        return guardToken;
    }

    public String updateGuardToken() {
        // The lookup is keyed by zimId, so setZimId must run first to get a session-specific
        // token; on an empty result the previous token is returned.
        String newGuardToken = SecurityExt.getDeviceToken(zimId);
        if (newGuardToken != null && !newGuardToken.isEmpty()) {
            guardToken = newGuardToken;
        }
        return guardToken;
    }

    public IOcrResultCallback getOcrResultCallback() {
        return ocrResultCallback;
    }

    /**
     * Setters that return this can be chained during session setup.
     */
    public ToygerConfig setOcrResultCallback(IOcrResultCallback ocrResultCallback) {
        this.ocrResultCallback = ocrResultCallback;
        return this;
    }

    public ToygerConfig setResultCallBack(IVerifyResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
        return this;
    }

    /**
     * 注入流程检查接口
     */
    public ToygerConfig setFlowCheck(IFlowCheck flowCheck) {
        this.flowCheck = flowCheck;
        return this;
    }

    /**
     * Delegates to the injected checker; without one the flow does not advance and false is
     * returned.
     */
    public boolean gotoNextFlow(Context context, String extArg, String moduleName, Map<String, Object> checkData) {
        if (flowCheck != null) {
            return flowCheck.gotoNextFlow(context, extArg, moduleName, checkData);
        }
        return false;
    }

    /**
     * Result code Z1040 deletes the cached "FACE" model and A1049 deletes the "MOUTH" model before
     * the code is logged. When file logging is off, the log is flushed right away so the event is
     * not lost on exit.
     */
    public void exitFlowVerify(final String code, final String msg) {
        if ("Z1040".equals(code)) {
            ModelDownloadUtil.cleanLocalModel(ToygerConfig.getInstance().getContext(), "FACE");
        } else if ("A1049".equals(code)) {
            ModelDownloadUtil.cleanLocalModel(ToygerConfig.getInstance().getContext(), "MOUTH");
        }
        RecordService.getInstance().recordEvent(2, "sendErrorCode", "errCode", code);
        if (!RecordService.NEED_FILE_LOG) {
            RecordService.getInstance().flush(true);
        }

        // Off the main thread the callback is posted to the main looper. resultCallBack is read
        // when the runnable runs, so a release in between drops the result.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (resultCallBack != null) {
                        resultCallBack.sendResAndExit(code, msg);
                    }

                }
            });
        } else {
            if (resultCallBack != null) {
                resultCallBack.sendResAndExit(code, msg);
            }
        }
    }

    /**
     * With no stored context, the top activity is used as a fallback and the flow reports Z1045
     * once; this runs only if setContext was never given a non-null value.
     */
    public Context getContext() {
        if (context == null) {
            ZimActivityLifeCircle zimActivityLifeCircle = ZimActivityLifeCircle.getInstance();
            Context topActivity = zimActivityLifeCircle.getTopActivity();
            setContext(topActivity);
            // getAndSet makes the check and the flag update a single atomic step, so concurrent
            // callers cannot both send Z1045.
            if (!hasExit.getAndSet(true)) {
                exitFlowVerify("Z1045", null);
            }
        }
        return context;
    }

    /**
     * Only the first non-null context is kept, converted to the application context; later calls
     * are ignored and release does not clear it.
     */
    public ToygerConfig setContext(Context context) {
        if (this.context == null &&  context != null) {
            this.context = context.getApplicationContext();
        }

        return this;
    }

    /**
     * The guard token is injected before the camera flags; both steps reparse the stored JSON.
     * When metaInfo is empty, both steps do nothing and the stored value is returned.
     */
    public String getMetaInfo() {
        updateToken();
        ensureChameleonParams();
        return metaInfo;
    }

    public String ensureChameleonParams() {
        if (!TextUtils.isEmpty(this.metaInfo)) {
            try {
                JSONObject jBase = JSONObject.parseObject(metaInfo);

                if (jBase == null) {
                    return this.metaInfo;
                }

                // 1.zoomSupport、whiteBalanceSupport为空，尝试检测camera的hal
                if (zoomSupport == null || whiteBalanceSupport == null) {
                    // With no front camera (index -1), both flags become "N". Otherwise the camera
                    // is opened, its parameters are probed and it is always released in finally;
                    // an open failure leaves the flags null.
                    CameraHelper helper = CameraHelper.getInstance();
                    Camera camera = null;
                    int front = CameraHelper.findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    if (front == -1) {
                        ToygerConfig.getInstance().setZoomSupport(false);
                        ToygerConfig.getInstance().setWhiteBalanceSupport(false);
                    } else {
                        try {
                            camera = Camera.open(front);
                            if (camera != null) {
                                helper.probeSupport(camera.getParameters());
                            }
                        } catch (Throwable e) {
                            // 打开相机失败时忽略，使用默认值
                        } finally {
                            if (camera != null) {
                                camera.release();
                            }
                        }
                    }

                }

                // 2.填充metainfo
                if (zoomSupport != null) {
                    // A flag that is still null after probing, such as after a failed camera open,
                    // is written as "Y".
                    jBase.put("zoomSupport", zoomSupport);
                } else {
                    jBase.put("zoomSupport", "Y");
                }
                if (whiteBalanceSupport != null) {
                    jBase.put("whiteBalanceSupport", whiteBalanceSupport);
                } else {
                    jBase.put("whiteBalanceSupport", "Y");
                }

                // 3.更新metainfo
                String value = jBase.toJSONString();
                // The rewritten JSON replaces metaInfo under the instance lock, matching
                // setMetaInfo and updateToken.
                if (value != null) {
                    synchronized (this) {
                        metaInfo = value;
                    }
                }
            } catch (Throwable e) {
                // A parse or probe failure is only logged, and metaInfo keeps its previous value.
                RecordService.getInstance().recordException(e);
            }

        }

        return this.metaInfo;
    }

    public ToygerConfig setMetaInfo(String metaInfo) {
        synchronized (this) {
            this.metaInfo = metaInfo;
        }
        return this;
    }

    public void setNetworkEnv(NetworkEnv networkEnv) {
        this.networkEnv = networkEnv;
    }

    /**
     * Same lookup as getAndroidDocConfig; it returns null when the protocol, its content or the
     * doc config is missing.
     */
    public AndroidDocConfig getDocConfig() {
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            AndroidDocConfig docConfig = androidClientProtocol.protocolContent.docConfig;
            if (docConfig != null) {
                return docConfig;
            }
        }
        return null;
    }

    public NetworkEnv getNetworkEnv() {
        return networkEnv;
    }

    public int getOptionalImageCount() {
        return optionalImageCount;
    }

    public void setOptionalImageCount(int optionalImageCount) {
        this.optionalImageCount = optionalImageCount;
    }

    /**
     * Defaults to 0 and is not touched by release.
     */
    private int optionalImageCount;

    /**
     * NFC mode requires the doc config's coll opType to equal "NFC" exactly; the comparison is
     * case-sensitive.
     */
    public boolean isNFCMode() {
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            AndroidDocConfig docConfig = androidClientProtocol.protocolContent.docConfig;
            if (docConfig != null && docConfig.getColl() != null) {
                return "NFC".equals(androidClientProtocol.protocolContent.docConfig.getColl().opType);
            }
        }

        return false;
    }

    public ToygerConfig setVerifyKind(String verifyKind) {
        this.verifyKind = verifyKind;
        return this;
    }

    //释放资源
    public void release() {
        // Caller-supplied callbacks, UI classes and per-session tracking values are dropped here,
        // so a new session must set them again.
        flowCheck = null;

        ocrResultCallback = null;
        ocrBitmaps = null;
        resultCallBack = null;
        uiCustomListener = null;
        customUIConfig = null;
        customerLan = null;
        jsonCustomGuideConfig = null;
        uiCustomLoadingFragment = null;
        uiCustomFragment = null;
        wishConfig = null;
        CustomConfigUtil.reset();
        retCodeMessageMap.clear();

        try {
            if (startContext != null) {
                // The old weak reference is cleared; startContext itself is kept, so
                // getStartContext then returns null.
                startContext.clear();
            }
        } catch (Throwable e) {
        }
        ClientConfigUtil.reset();
        isServerOpenVideo = false;
        enableImmersive = false;
        // zimId becomes "" rather than null, so expiredCheck then flags any non-empty certifyId as
        // expired.
        zimId = "";
        needNearFar = -1;
        // Resetting ossExpires to -1 makes the next getOssExpires recompute it from the protocol.
        ossExpires = -1;
        previewTrace = null;

        //重置ocr业务记录变量
        flowCode = "";
        nfcReadCount = "0";
        multifactorTotal = "0";
        multifactorCurrent = "0";
        ocrFlowCode = "";
        loadingStartTime = 0L;

        aliyunOssConfig = null;

        beautyEnabled = false;
    }

    public int getTimeoutFoInit() {
        return timeoutFoInit;
    }

    /**
     * Non-positive values are ignored, so the timeout keeps its previous value (20 by default).
     */
    public void setTimeoutFoInit(int timeoutFoInit) {
        if (timeoutFoInit > 0) {
            this.timeoutFoInit = timeoutFoInit;
        }
    }

    public int getTimeoutForVerify() {
        return timeoutForVerify;
    }

    public void setTimeoutForVerify(int timeoutForVerify) {
        if (timeoutForVerify > 0) {
            this.timeoutForVerify = timeoutForVerify;
        }
    }

    public boolean isNeedEncryption() {
        return needEncryption;
    }

    /**
     * needEncryption is the inverse of the upload config's encryptionDegrade; without an upload
     * config the previous value (true by default) stays.
     */
    public void initNeedEncryption() {
        AndroidClientConfig clientConfig = this.getAndroidClientConfig();
        if (clientConfig != null && clientConfig.getUpload() != null) {
            needEncryption = !clientConfig.getUpload().encryptionDegrade;
        }
    }

    public List<byte[]> getOcrBitmaps() {
        return ocrBitmaps;
    }

    public void setOcrBitmaps(List<byte[]> ocrBitmaps) {
        this.ocrBitmaps = ocrBitmaps;
    }

    public String getRareName() {
        return rareName;
    }

    public void setRareName(String rareName) {
        this.rareName = rareName;
    }

    public String getRareIdNumber() {
        return rareIdNumber;
    }

    public void setRareIdNumber(String rareIdNumber) {
        this.rareIdNumber = rareIdNumber;
    }

    /**
     * Puts the freshly looked-up guard token under "guardToken" in the meta-info JSON and returns
     * that token. An empty metaInfo is left untouched, and parse failures are logged with metaInfo
     * unchanged.
     */
    public String updateToken() {
        String newGuardToken = getGuardToken();
        if (!TextUtils.isEmpty(this.metaInfo)) {
            try {
                JSONObject jBase = JSONObject.parseObject(metaInfo);
                jBase.put("guardToken",newGuardToken);
                String value = jBase.toJSONString();
                synchronized(this) {
                    metaInfo = value;
                }
            } catch (Throwable e) {
                RecordService.getInstance().recordException(e);
            }
        }
        return newGuardToken;
    }

    public boolean isLand() {
        return isLand;
    }

    public void setLand(boolean land) {
        isLand = land;
    }

    /**
     * Lazily defaults to the system language without region and caches it; release sets it to
     * null, so the next call detects it again.
     */
    public String getCustomerLan() {
        if (customerLan == null) {
            customerLan = MobileUtil.getSystemLanguageWithoutRegion();
        }
        return customerLan;
    }

    public ToygerConfig setCustomerLan(String customerLan) {
        this.customerLan = customerLan;
        return this;
    }

    public JSONObject getJsonCustomGuideConfig() {
        return jsonCustomGuideConfig;
    }

    /**
     * Merges into the existing object instead of replacing it; keys from a later call overwrite
     * the same keys from earlier ones.
     */
    public void setJsonCustomGuideConfig(JSONObject jsonCustomGuideConfig) {
        if (this.jsonCustomGuideConfig == null) {
            this.jsonCustomGuideConfig = new JSONObject();
        }
        this.jsonCustomGuideConfig.putAll(jsonCustomGuideConfig);
    }

    public void setCustomUIConfig(CustomUIConfig customUIConfig) {
        this.customUIConfig = customUIConfig;
    }

    public CustomUIConfig getCustomUIConfig() {
        return customUIConfig;
    }

    /**
     * Logs the parameter type and builds the config through CustomConfigUtil. Only a valid result
     * replaces customUIConfig, and the built config's error message is returned to the caller.
     */
    public String buildCustomUIConfig(int paramType, String value) {
        RecordService.getInstance().recordEvent(2, "customContent", "type", "ui", "paramType", paramType + "");
        CustomUIConfig config = CustomConfigUtil.setCustomConfig(paramType, value);
        if (config.isValid()) {
            customUIConfig = config;
        }
        return config.getErrMsg();
    }

    public Class<? extends IDTLoadingFragment> getUiCustomFaceloadingFragment() {
        return uiCustomLoadingFragment;
    }

    public ToygerConfig setUiCustomFaceloadingFragment(Class<? extends IDTLoadingFragment> uiCustomFragment) {
        this.uiCustomLoadingFragment = uiCustomFragment;
        // Logs the class name as a "guide" customContent event when a non-null loading fragment
        // class is installed.
        if (uiCustomFragment != null) {
            RecordService.getInstance().recordEvent(2, "customContent", "type", "guide", "msg",
                    uiCustomFragment.getName());
        }
        return this;
    }

    public boolean isClientOpenVideo() {
        return isClientOpenVideo;
    }

    public void setClientOpenVideo(boolean clientOpenVideo) {
        isClientOpenVideo = clientOpenVideo;
    }

    public boolean isEnableImmersive() {
        return enableImmersive;
    }

    public void setEnableImmersive(boolean enableImmersive) {
        this.enableImmersive = enableImmersive;
    }
    
    public boolean isServerOpenVideo() {
        return isServerOpenVideo;
    }

    public ToygerConfig setServerOpenVideo(boolean serverOpenVideo) {
        isServerOpenVideo = serverOpenVideo;
        return this;
    }

    /**
     * Video evidence is needed when either the client flag or the server flag is on.
     */
    public boolean needVideoEvidence() {
        return isClientOpenVideo() || isServerOpenVideo();
    }

    /**
     * A positive server limit is raised to at least 10 (5 gives 10, 40 gives 40); a zero or
     * negative limit, or no coll config, gives 30.
     */
    public int getCaptureFrameLimit() {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if (androidClientConfig != null) {
            Coll coll = androidClientConfig.getColl();
            if (coll != null) {

                int limit = coll.getCaptureFrameLimit();
                if (limit > 0) {
                    return Math.max(limit, 10);
                } else {
                    return 30;
                }

            }
        }
        return 30;
    }

    /**
     * Null codes are ignored; a repeated code replaces its earlier message.
     */
    public void addCodeMessage(String rccode, String message) {
        if (rccode != null) {
            retCodeMessageMap.put(rccode, message);
        }

    }

    public String getServerRetMessageSub(String ret_code_sub) {
        return retCodeMessageMap.get(ret_code_sub);
    }

    /**
     * The "VerifyError|" prefix is stripped first, and a non-empty server message wins. Otherwise
     * the bundled dtf_code_config.json is searched for the exact code, then for code+"-Android".
     * For code "C1" with entry "msg" the result is "msg（C1)". When neither key exists an event is
     * logged; read errors are swallowed and the server lookup result is returned.
     */
    public String getRetMessageSub(String resultCode) {
        if (resultCode.startsWith("VerifyError|")) {
            resultCode = resultCode.replace("VerifyError|", "");
        }
        String retMessage = ToygerConfig.getInstance().getServerRetMessageSub(resultCode);
        if (!TextUtils.isEmpty(retMessage)) {//优先处理服务端回包
            return retMessage;
        }
        try {
            InputStream inStream = context.getResources().getAssets().open(
                            "dtf_code_config.json");
            String jsonString = InputStreamUtils.input2String(inStream);

            JSONObject object = JSONObject.parseObject(jsonString);
            if (object.containsKey(resultCode)) {
                retMessage = object.getString(resultCode) + "（" + resultCode + ")";
            } else if (object.containsKey(resultCode + "-Android")) {
                retMessage = object.getString(resultCode + "-Android") + "（" + resultCode + ")";
            } else {
                RecordService
                        .getInstance().recordEvent(4, "errConfigParseError", "msg", resultCode + "'s reason is not exist.");
            }
        } catch (Throwable e) {
        }
        return retMessage;
    }

    public Context getStartContext() {
        if (startContext != null) {
            return startContext.get();
        }
        return null;
    }

    /**
     * Clears the previous weak reference before wrapping the new context.
     */
    public void setStartContext(Context context) {
        if (startContext != null) {
            startContext.clear();
        }
        startContext = new WeakReference<>(context);
    }

    /**
     * The aliyun config takes precedence; only when it is absent is the protocol's OSS config
     * used, and its bucket name becomes the main bucket.
     */
    public OSSConfig getOSSConfig() {
        OSSConfig config = null;
        config = getAliyunOssConfig();
        if (config == null) {
            config = getDtOssConfig();

            if (config != null) {
                mainBucketName = config.BucketName;
            }
        }
        return config;
    }

    // certifyId与当前zimId不一致时视为过期
    public boolean expiredCheck(String certifyId, String actionName, long costTime) {
        // Same check with no error message, which is logged as "NULL".
        return expiredCheck(certifyId, actionName, costTime, null);
    }

    public boolean expiredCheck(String certifyId, String actionName, long costTime, String errMsg) {
        final String zimId = getZimId();
        // An empty certifyId never counts as expired; the match is case-insensitive, so "abc"
        // against zimId "ABC" is current.
        if (!TextUtils.isEmpty(certifyId) && !certifyId.equalsIgnoreCase(zimId)) {
            RecordService
                    .getInstance().recordEvent(4, "expiredCertification", "certifyId", certifyId,
                            "actionName", actionName, "cost", String.valueOf(costTime), "errMsg",
                            TextUtils.isEmpty(errMsg) ? "NULL" : errMsg);
            return true;
        }
        return false;
    }

    /**
     * 判断是否需要近-中-远
     */
    public boolean isNeedNearFar() {
        // Cached tri-state: -1 unknown, 1 near-far liveness, 0 not needed. The cache stays -1 when
        // the config or algorithm block is missing, so the next call re-evaluates; release resets
        // it.
        if (needNearFar == -1) {
            ToygerConfig toygerConfig = ToygerConfig.getInstance();
            AndroidClientConfig androidClientConfig = toygerConfig.getAndroidClientConfig();
            if (androidClientConfig != null) {
                JSONObject algorithm = androidClientConfig.getAlgorithm();
                if (algorithm != null) {
                    JSONArray livenessCombination = algorithm.getJSONArray("liveness_combination");
                    if (livenessCombination != null && livenessCombination.contains("NearFarLiveness")) {
                        needNearFar = 1;
                    } else {
                        needNearFar = 0;
                    }
                }
            }
        }
        return needNearFar == 1;
    }

    public String getFinalBucket() {
        return finalBucket;
    }

    public void setFinalBucket(String finalBucket) {
        this.finalBucket = finalBucket;
    }

    /**
     * Cached until setAndroidClientProtocol or release resets it to -1. The server sysTime is read
     * in milliseconds and converted to seconds plus 900, so "120000" gives 1020. A zero time or a
     * parse error is logged and -1 is returned.
     */
    public long getOssExpires() {
        if (ossExpires != -1) {
            return ossExpires;
        }
        AndroidClientConfig clientConfig = this.getAndroidClientConfig();
        if (clientConfig != null) {
            SceneEnv sceneEnv = clientConfig.getSceneEnv();
            if (sceneEnv != null) {
                try {
                    long sysTime = Long.parseLong(sceneEnv.sysTime);
                    if (sysTime == 0) {
                        RecordService.getInstance().recordEvent(3, "ossExpiresException", "errMsg", "sysTime is null");
                    } else {
                        ossExpires = (sysTime / 1000) + 900;
                    }
                } catch (Throwable e) {
                    RecordService.getInstance().recordEvent(3, "ossExpiresException", "errMsg", RecordService.getStackTraceString(e));
                }
            }
        }
        return ossExpires;
    }

    public String getMainBucketName() {
        return mainBucketName;
    }

    public String getPreviewTrace() {
        return previewTrace;
    }

    public void setPreviewTrace(String previewTrace) {
        this.previewTrace = previewTrace;
    }

    /**
     * Plain switch: stored and returned here, and release does not reset it.
     */
    private boolean okHttpOpt = false;

    public boolean isOkHttpOpt() {
        return okHttpOpt;
    }

    public void setOkHttpOpt(boolean okHttpOpt) {
        this.okHttpOpt = okHttpOpt;
    }

    /**
     * An empty flow code is replaced with "init" and stored, so callers never see an empty value.
     */
    public String getFlowCode() {
        if (TextUtils.isEmpty(flowCode)) {
            flowCode = "init";
        }
        return flowCode;
    }

    public void setFlowCode(String flowCode) {
        this.flowCode = flowCode;
    }

    public String getNfcReadCount() {
        return nfcReadCount;
    }

    public void setNfcReadCount(String nfcReadCount) {
        this.nfcReadCount = nfcReadCount;
    }

    public String getMultifactorTotal() {
        return multifactorTotal;
    }

    public void setMultifactorTotal(String multifactorTotal) {
        this.multifactorTotal = multifactorTotal;
    }

    public String getMultifactorCurrent() {
        return multifactorCurrent;
    }

    public void setMultifactorCurrent(String multifactorCurrent) {
        this.multifactorCurrent = multifactorCurrent;
    }

    public long getLoadingStartTime() {
        return loadingStartTime;
    }

    public void setLoadingStartTime(long loadingStartTime) {
        if (this.loadingStartTime == 0) {
            this.loadingStartTime = loadingStartTime;
        }
    }

    /**
     * True only while product is exactly "ant", which is the default.
     */
    public boolean isAntDigital(){
        return product.equals("ant");
    }

    public int getDefaultThemeColor() {
        return defaultThemeColor;
    }

    /**
     * The theme color resource is chosen at the same time, so getDefaultThemeColor follows the
     * latest product.
     */
    public void setProduct(String product) {
        this.product = product;
        if(isAntDigital()){
            defaultThemeColor = R.color.dtf_ant_default_theme_color;
        }else{
            defaultThemeColor = R.color.dtf_default_theme_color;
        }
    }

    /**
     * When the server sends faceBeauty, it overrides the local value: only the exact string "true"
     * enables beauty. A null value keeps whatever setBeautyEnabled stored.
     */
    public boolean isBeautyEnabled() {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if(androidClientConfig != null && androidClientConfig.faceBeauty != null){
            this.beautyEnabled = "true".equals(androidClientConfig.faceBeauty);
        }
        return beautyEnabled;
    }

    public void setBeautyEnabled(boolean enabled) {
        this.beautyEnabled = enabled;
    }
}
