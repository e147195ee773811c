/*
 * Runs one face-capture screen by linking a fragment's UI to the shared ToygerPresenter singleton
 * and reacting to capture events that arrive as Messages on uiControlHandler. It builds the camera
 * preview, optionally placing a reflectively loaded beauty-render layer over a 1x1 camera view,
 * and keeps pageStatus so that pauses, timeouts and retries are counted against a configured
 * limit. Message 904 sends face tips through showFaceTips. Message 902 starts onFaceComplete,
 * which fills verifyContent with images, videos and metadata at fixed or fresh indexes on a
 * background thread and hands a VerifyTask to upload and validation. Message 903 carries error
 * codes to onErrorCode, which shows a dialog or finishes the activity. The expected order is
 * onCreate, then onViewAttach (which calls initToyger), then capture messages; onDestroy clears
 * the shared presenter state so the next session starts clean.
 */
package com.veldavan.face.ui.toyger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ToygerPresenter;
import com.veldavan.face.ToygerResponse;
import com.veldavan.face.WorkState;
import com.veldavan.face.ZIMFinallImage;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.camera.CameraConstants;
import com.veldavan.face.camera.CameraSurfaceView;
import com.veldavan.face.camera.ICamCallback;
import com.veldavan.face.camera.ICameraInterface;
import com.veldavan.face.camera.render.BeautyPreviewHelper;
import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.log.MemoryService;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.model.BisBehavCommon;
import com.veldavan.face.network.model.BisBehavLog;
import com.veldavan.face.network.model.BisBehavToken;
import com.veldavan.face.network.model.BisClientInfo;
import com.veldavan.face.network.model.Blob;
import com.veldavan.face.network.model.BlobElem;
import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.network.model.Meta;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.network.model.RuntimeInfo;
import com.veldavan.face.network.model.ValidateContent;
import com.veldavan.face.network.model.ValidateData;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.network.upload.FileUploadManager;
import com.veldavan.face.photinus.PhotinusHelper;
import com.veldavan.face.request.VerifyContent;
import com.veldavan.face.request.VerifyTask;
import com.veldavan.face.request.impl.FaceValidateCallBack;
import com.veldavan.face.security.SecurityExt;
import com.veldavan.face.thread.ThreadControl;
import com.veldavan.face.ui.AuthDegradeActivity;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.utils.CountdownUpdater;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.utils.StringUtil;
import com.veldavan.face.verify.DTFaceFacade;
import com.veldavan.face.verify.R;
import com.veldavan.toyger.base.HandlerThreadPool;
import com.veldavan.toyger.base.ToygerBiometricInfo;
import com.veldavan.toyger.base.algorithm.TGFaceAttr;
import com.veldavan.toyger.base.face.ToygerFaceService;

import faceverify.CaptureStarter;
import faceverify.CaptureCleanup;
import faceverify.CaptureResult;
import faceverify.CollectedValidateData;
import faceverify.VerifyRequestCallback;
import faceverify.CollectInfoUtil;
import faceverify.CollectedFile;
import faceverify.CaptureFiles;
import faceverify.ChameleonFrames;
import faceverify.TipSound;
import faceverify.TipSoundDownload;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * presenter 子类
 */
public class FaceShowPresenter implements IPresenter {
    /**
     * Class handles for the optional beauty-render module, shared by every instance.
     * isBeautyModuleAvailable fills them, and they stay null when Class.forName cannot find the
     * classes, so every reflective call below first checks the getter for null.
     */
    private static Class<?> sBeautySurfaceViewClass;
    private static Class<?> sBeautyPreviewHelperClass;
    /**
     * Set after the first load attempt, whether it succeeded or threw ClassNotFoundException.
     * Later calls then return the cached answer instead of trying Class.forName again.
     */
    private static boolean sBeautyClassInited = false;

    /**
     * Set near the end of onDestroy. pendingFaceTipRunnable and applyFaceTip test it, so a delayed
     * tip that fires after teardown never reaches the fragment.
     */
    private boolean mIsDestroyed = false;
    public Activity mActivity;
    public IDTFragment mBizFragment;
    /**
     * Set by onCreate and kept until the cover's fade-out in message 923 ends, which moves to
     * STATUS_INIT. While this value or STATUS_STOP holds, startPreview keeps the white cover view
     * visible over the camera.
     */
    public static final int STATUS_PREVIEW_COVER = -1; // 预览层封层

    public static final int STATUS_INIT = 0;
    /**
     * Set after the interrupt path in onPause when the dialog is enabled. cleanAndRetryFaceScan
     * checks it to restart the camera preview that onPause stopped, and the timeout dialog shows
     * the interrupt title instead of the timeout title.
     */
    public static final int STATUS_PAUSE = 1; // 拍摄过程中暂停,此时用户可以选择重新拍摄、或者现在退出！
    /**
     * Set by onStop. onResume treats a return from this state as a user exit (Z1008), initToyger
     * refuses to start, and onCameraSizeChanged skips its rotation check.
     */
    public static final int STATUS_STOP = 2; // 拍摄过程中退出

    /**
     * faceScanStartTime is reset when initialization succeeds and gives scanCost in
     * onFaceComplete. activityStartTime is taken when the object is built and is the base for the
     * "total" cost and the destroy timeCost.
     */
    public long faceScanStartTime = System.currentTimeMillis();// 活体拍摄开始时间
    public long activityStartTime = System.currentTimeMillis();// 服务启动的开始时间

    /**
     * Created in onCreate and filled by generateOSSContent. Some upload entries sit at fixed
     * indexes: 0 for the face image, 1 for photinus metadata, 2 for the photinus video and 5 for
     * the verify video. generateVerifyContent reads file names back by these same indexes, so the
     * two methods must agree on them.
     */
    public VerifyContent verifyContent; // 需要上传的数据

    /**
     * Starts at STATUS_INIT but onCreate overwrites it with STATUS_PREVIEW_COVER. The lifecycle
     * callbacks, the retry path and the cover animation move it between the four STATUS_ values.
     */
    public int pageStatus = STATUS_INIT; // 页面状态

    /**
     * The plain camera view. It is full-size in normal mode, and in beauty mode it is 1x1 with the
     * beauty view on top of it. initCameraView creates it once, and onDestroy releases it and sets
     * it to null.
     */
    public CameraSurfaceView mCameraSurfaceView;
    /**
     * Typed as Object because its class is loaded by reflection; every call on it goes through
     * getBeautySurfaceViewClass and Method.invoke. A null value means normal (non-beauty) mode,
     * and applyPreviewScale and startPreview branch on it.
     */
    public Object mBeautySurfaceView;

    public Object mBeautyPreviewHelper;

    /**
     * Last crop rectangle and frame size delivered by message 925. They are kept so that
     * fallbackToNonBeautyMode can apply the same zoom again to the plain camera view after the
     * beauty view is removed.
     */
    private Rect mCropRect;
    private int mCropFrameWidth;
    private int mCropFrameHeight;

    /**
     * Incremented only by cleanAndRetryFaceScan and reset to 0 when camera initialization
     * succeeds. checkRetryCount compares it with the configured limit, and it is sent as the retry
     * value in the validation parameters.
     */
    public int faceScanRetryCnt = 0;

    // 倒计时
    public CountdownUpdater mCountDown;

    /**
     * Built lazily by getCloseCallBack. onViewAttach also hands it to the fragment, and
     * onBackPressed reuses the same instance.
     */
    public IDTFragment.ICloseCallBack closeCallBack;

    /**
     * currentShowAction is the UI action id derived by updateUiShowAction and sent to the face
     * service through message 914. currentDetectAction is the raw staticMessage from the last tip;
     * it names the liveness region and the cost entry, and -1 means no action yet.
     */
    public int currentShowAction = -1;
    public int currentDetectAction = -1; //当前活体动作

    // 当前显示的提示和等待显示的提示
    private FaceTipState currentFaceTip;
    /**
     * Together with currentFaceTip, this debounces tips on the delayed-tip path. currentFaceTip is
     * what the fragment shows now, and pendingFaceTip waits for pendingFaceTipRunnable to apply it
     * after the delay.
     */
    private FaceTipState pendingFaceTip;

    /**
     * Container the camera, beauty and cover views are added to. applyCropRectScale also reads its
     * size to compute the preview translation.
     */
    public FrameLayout mCameraContainer;
    //拍照 闪动 View
    public FrameLayout mPhotinusContianer;
    /**
     * Full-size plain View whose background colour is the photinus colour. It is created once by
     * initPhotinusView and set back to transparent by messages 924 and 917.
     */
    public View mPhotinusView;
    /**
     * White cover drawn above the camera views. showAvatar fills it with a snapshot, optionally
     * blurred, and message 923 fades it out once preview frames arrive.
     */
    public ImageView mAvatarView;

    /**
     * Becomes true as soon as getActionTitle sees action id 1, 2, 3, 6, 7 or 8. After that, id 0
     * no longer picks the photinus title, and generateFaceDetectInfos skips recording the final
     * action when it is 0.
     */
    public boolean hasLivenessAction = false;

    // toyger init params
    private Map<String, Object> algoParams = new HashMap<>();

    // 语音
    private boolean isAudioOpen = false;
    /**
     * Last tip code that soundPlay accepted. A repeated code does not restart the same audio.
     * Codes that soundPlay ignores leave it unchanged.
     */
    private int currentAudio = -1;
    /**
     * Written by soundPlay and read only when audioRunnable runs. If two tips arrive within the 16
     * ms delay, only the later name is used.
     */
    private String audioFileName;

    /**
     * Screen rotation at the first onCameraSizeChanged call; -1 means not yet recorded. Any later
     * call that reports a different rotation ends the flow with Z1044.
     */
    public int rotation = -1;

    /**
     * Request code for AuthDegradeActivity, started by onErrorCode. onActivityResult only handles
     * results that carry this code.
     */
    private static final int REQUEST_CODE_AUTH_DEGRADE = 1001;

    /**
     * Tip code that getPromptTitle maps to the do-photinus prompt. updateUiShowAction has no case
     * for it, so it falls back to show action 0.
     */
    private static final int TG_TIPS_DO_PHOTIUS = 100;
    /**
     * Joins an error code and extra text into one String so both fit in msg.obj of message 903.
     * onErrorCode splits on it again. For example, sendErrorCode("Z1008", "x") posts "Z1008~_~x".
     */
    private static final String CODE_SPLIT_SIGN = "~_~";
    /**
     * A new tip on the delayed path must stay unchanged for 300 ms before it replaces the shown
     * tip; a different tip arriving sooner restarts the wait.
     */
    private static final long ELEME_FACE_TIP_PENDING_DELAY_MS = 300;

    /**
     * Posted by enqueueElemeFaceTip with the delay. It takes the pending tip and clears the field
     * first, so a later enqueue starts from an empty slot. It drops the tip when the presenter is
     * destroyed or when the tip equals the one already shown.
     */
    private final Runnable pendingFaceTipRunnable = new Runnable() {
        @Override
        public void run() {
            FaceTipState pendingTip = pendingFaceTip;
            pendingFaceTip = null;
            if (mIsDestroyed || pendingTip == null || pendingTip.matches(currentFaceTip)) {
                return;
            }
            applyFaceTip(pendingTip);
        }
    };

    /**
     * 语音
     */
    private final Runnable audioRunnable = new Runnable() {
        // Posted by soundPlay. When run, it stores audioFileName in TipSound.currentTip, calls TipSound.init()
        // if TipSound.player is null, and then branches on whether TipSound.soundIds already holds the name.
        // For a name not yet held it tries three sources in order and stops at the first that applies: the
        // bundled asset folder, a cached mp3 accepted by TipSound.isDownloaded(name), and a download URL from
        // the client config.
        @Override
        public void run() {
            TipSound.currentTip = audioFileName;
            if (TipSound.player == null) {
                TipSound.init();
            }

            // 音频尚未加载
            if (!TipSound.soundIds.containsKey(audioFileName)) {
                try {
                    Context context = ToygerConfig.getInstance().getContext();

                    // 自带音频
                    String fileGuideName = "dtf/audio/";
                    // The bundled branch is taken whenever the dtf/audio/ asset folder lists at
                    // least one entry; the file name itself is only passed on to TipSound.load.
                    String[] fileList = context.getAssets().list(fileGuideName);
                    if (fileList != null && fileList.length > 0) {
                        TipSound.load(fileGuideName, audioFileName, false);
                        return;
                    }

                    //  cache目录
                    File audioDir = new File(context.getCacheDir(), "dtf/face-audio/");
                    // Cache file path is <cacheDir>/dtf/face-audio/<name>.mp3. For example,
                    // dtf_blink resolves to .../dtf/face-audio/dtf_blink.mp3, and it is used only
                    // when it exists and TipSound.isDownloaded(name) returns true.
                    String filePath = audioDir.getAbsolutePath() + File.separator + audioFileName + ".mp3";
                    File file = new File(filePath);
                    if (file.exists()) {
                        boolean isValid = TipSound.isDownloaded(audioFileName);
                        if (isValid) {
                            TipSound.load(audioDir.getAbsolutePath(), audioFileName, true);
                            return;
                        }
                    }

                    // 外部音频
                    Map<String, String> suitable = new HashMap<>();
                    // Without a client config or its suitable map, the map stays empty and the
                    // size check below skips the download, so this tip plays no sound this time.
                    AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
                    if (androidClientConfig != null && null != androidClientConfig.suitable) {
                        suitable = androidClientConfig.suitable;
                    }
                    String audioUrl = suitable.get(audioFileName);
                    // The download is handed to TipSoundDownload and run through
                    // ThreadControl.runOnMultiThread, so the UI thread does not wait for it. It
                    // only starts when the map has a non-empty URL for this exact name.
                    if(suitable.size() > 0 && !TextUtils.isEmpty(audioUrl)) {
                        ThreadControl.runOnMultiThread(new TipSoundDownload(audioFileName, audioUrl));
                    }
                } catch (Throwable e) {
                    // Any failure, such as an asset listing IOException, is recorded and dropped,
                    // so audio problems never interrupt capture.
                    RecordService.getInstance().recordException(e);
                }
            } else {
                // The name is already known to TipSound.soundIds. The mapped value is passed to
                // TipSound.play only when TipSound.loadedIds also contains it; otherwise nothing
                // happens.
                if (TipSound.loadedIds.contains(TipSound.soundIds.get(audioFileName))) {
                    TipSound.play(TipSound.soundIds.get(audioFileName));
                }
            }
        }
    };

    // 当前动作的开始时间
    private long actionStartTime = 0;

    /**
     * Set when the page pauses or back is pressed, and cleared to 0 by retryFaceScan and by
     * cancelling the exit dialog. generateFaceDetectInfos uses the current time when it is 0, so
     * the total ends at the moment the user left, if they left.
     */
    private long actionEndTime = 0; // 活体结束的时间

    /**
     * Maps action name to milliseconds. The "total" key marks that generateFaceDetectInfos has
     * already run, so later calls return early. cleanAndRetryFaceScan clears the map for a new
     * attempt, and generateFaceDetectInfos locks on it.
     */
    private final Map<String, Long> faceDetectCostInfos = new HashMap<String, Long>();

    /**
     * Must run before onViewAttach. It builds verifyContent for the "FACE" type with the current
     * zim id and starts in the cover state, so the white cover stays until the first preview
     * frames fade it out.
     */
    @Override
    public void onCreate(IDTFragment fragment, Activity activity) {
        mBizFragment = fragment;
        mActivity = activity;

        pageStatus = STATUS_PREVIEW_COVER;

        verifyContent = new VerifyContent("FACE", ToygerConfig.getInstance().getZimId());
    }

    /**
     * No work happens on start; all setup runs in onViewAttach and initToyger.
     */
    @Override
    public void onStart() {
    }

    /**
     * Returning to the foreground after onStop counts as a user exit. The flow ends with Z1008
     * through message 903. A resume after onPause alone leaves pageStatus at PAUSE and does
     * nothing here; the pause dialog drives recovery.
     */
    @Override
    public void onResume() {
        // 页面停止后再回到前台，视为用户退出
        if (pageStatus == STATUS_STOP) {
            RecordService.getInstance().recordEvent(2, "userBack", "type", "pressBackClose", "msg", ZIMFinallImage.getInstance().getAttrArrayString());
            sendErrorCode("Z1008");
        }
    }

    /**
     * Records actionEndTime first, so the cost total stops at the interruption even when the
     * method returns early.
     */
    @Override
    public void onPause() {
        actionEndTime = System.currentTimeMillis();

        WorkState workState = ToygerPresenter.getInstance().workState;

        // 页面已停止、采集已结束或正在炫彩时不处理中断
        if (pageStatus == STATUS_STOP || WorkState.RET == workState || WorkState.FACE_COMPLETED == workState
                || WorkState.PHOTINUS == workState) {
            return;
        }

        // When showInterruptDialog is true, the camera is stopped, the countdown is cleaned up and
        // pageStatus becomes STATUS_PAUSE, so a later retry restarts the preview. When false,
        // capture continues and only an event is logged.
        boolean showDialog = ClientConfigUtil.showInterruptDialog();

        if (showDialog) {
            //  关闭摄像头
            if (mCameraSurfaceView != null) {
                // The camera interface arrives through a callback. stopCamera is called only when
                // a camera object exists, and any exception is logged at level 4 instead of
                // thrown.
                mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                    @Override
                    public void onResult(ICameraInterface iCameraInterface) {
                        if (iCameraInterface != null && iCameraInterface.getCamera() != null) {
                            try {
                                iCameraInterface.stopCamera();
                            } catch (Throwable ex) {
                                RecordService.getInstance().recordEvent(4, "cameraException",
                                        "errMsg", RecordService.getStackTraceString(ex));
                            }
                        }
                    }
                });
            }

            // 停止倒计时
            if (mCountDown != null) {
                mCountDown.cleanup();
            }
        }

        // False means either the face is already complete or the retry limit is reached, and in
        // the second case checkRetryCount has already shown the Z1006 box. For example, with a
        // limit of 4 and faceScanRetryCnt at 4, the too-many-retries box replaces the interrupt
        // box, and pageStatus still becomes STATUS_PAUSE when dialogs are enabled.
        if (!checkRetryCount()) {
            if (showDialog) {
                pageStatus = STATUS_PAUSE;
            }
            return;
        }

        RecordService.getInstance().recordEvent(3, "interrupt", "msg", "interrupt");
        if (showDialog) {
            // The interrupt box passes a null OK label and has an empty onOK. Its cancel button
            // ends the flow with Z1046. Either button first resumes the paused work state inside
            // showMessageBox.
            showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity, "dialogInterruptTitle",
                    R.string.dtf_message_box_title_operation_fail), "", null, MultiLangUtils.getFaceLanguageValue(mActivity, "dialogInterruptCancel",
                    R.string.dtf_message_box_btn_retry_exit), "Z1046", new IDTUICallBack.MessageBoxCallBack() {
                @Override
                public void onOK() {
                }

                @Override
                public void onCancel() {
                    RecordService.getInstance().recordEvent(2, "userBack", "type", "pressCloseButton");
                    sendErrorCode("Z1046");
                }
            });
        } else {
            RecordService.getInstance().recordEvent(3, "interrupt", "msg", "hideInterruptDialog");
        }
        // Set after the box is requested, so cleanAndRetryFaceScan can see that the camera was
        // stopped and start the preview again.
        if (showDialog) {
            pageStatus = STATUS_PAUSE;
        }
    }

    /**
     * Marks the page stopped so onResume ends the flow, hides any open box so its buttons can no
     * longer fire, and shows the unblurred cover over the camera view.
     */
    @Override
    public void onStop() {
        pageStatus = STATUS_STOP;

        mBizFragment.hideMessageBox();

        // 显示遮罩
        showAvatar(true, false);
    }

    /**
     * Teardown order: stop the countdown, release the face service, clear the shared
     * ToygerPresenter fields and lists, replace its state object, release upload resources, and
     * finally release this screen's views and beauty objects. The presenter is a singleton, so
     * anything left set here would still be there in the next session's initToyger.
     */
    @Override
    public void onDestroy() {
        // 停止倒计时
        if (mCountDown != null) {
            mCountDown.cleanup();
        }

        // 释放采集相关资源
        ToygerPresenter presenter = ToygerPresenter.getInstance();
        // A release failure is ignored, so the rest of the teardown still runs.
        ToygerFaceService faceService = presenter.faceService;
        if (faceService != null) {
            try {
                faceService.release();
            } catch (Exception ex) {
            }
        }
        // Both lists videoFrames and extraFrames are passed to presenter.clearList here, before
        // they are cleared and set to null further down.
        presenter.clearList(presenter.videoFrames);
        presenter.clearList(presenter.extraFrames);
        // The handler reference uiHandler is cleared while holding the presenter's monitor, after its
        // pending message 0 is removed.
        synchronized (presenter) {
            Handler handler = presenter.uiHandler;
            if (handler != null) {
                handler.removeCallbacks(null);
                handler.removeMessages(0);
                presenter.uiHandler = null;
            }
        }
        presenter.context = null;
        presenter.faceService = null;
        presenter.faceServiceRunning = false;
        presenter.released = true;
        // The state object's faceBitmap is recycled only when not already recycled. The listed
        // references are then dropped before the object is replaced with a fresh CaptureResult.
        CaptureResult faceState = presenter.captureResult;
        if (faceState.faceBitmap != null && !faceState.faceBitmap.isRecycled()) {
            faceState.faceBitmap.recycle();
            faceState.faceBitmap = null;
        }
        faceState.faceBitmap = null;
        faceState.videoPath = "";
        faceState.verifyContent = null;
        faceState.verifyContentSig = null;
        faceState.faceAttr = null;
        faceState.encryptedFace = null;
        faceState.ocrBack = null;
        faceState.ocrFront = null;
        faceState.faceJpeg = null;
        faceState.faceBase64 = null;
        ChameleonFrames chameleonManager = presenter.chameleonFrames;
        if (chameleonManager != null) {
            chameleonManager.clear();
            presenter.chameleonFrames = null;
        }
        // Any exception from discard is recorded and does not stop the remaining cleanup.
        try {
            PhotinusHelper photinusHelper = presenter.photinusHelper;
            if (photinusHelper != null) {
                photinusHelper.discard();
            }
        } catch (Throwable ex) {
            RecordService.getInstance().recordException(ex);
        }
        presenter.captureResult = new CaptureResult();
        // Flag stopped is set to true under the object's own monitor, and only when it was false, before
        // the presenter drops the reference.
        CaptureFiles serviceResult = presenter.captureFiles;
        if (serviceResult != null) {
            if (!serviceResult.stopped) {
                synchronized (serviceResult) {
                    serviceResult.stopped = true;
                }
            }
            presenter.captureFiles = null;
        }
        presenter.lastTip = null;
        presenter.surfaceView = null;
        presenter.uiHandler = null;
        CopyOnWriteArrayList<?> videoFrames = presenter.videoFrames;
        if (videoFrames != null) {
            videoFrames.clear();
            presenter.videoFrames = null;
        }
        CopyOnWriteArrayList<?> extraFrames = presenter.extraFrames;
        if (extraFrames != null) {
            extraFrames.clear();
            presenter.extraFrames = null;
        }
        // CaptureCleanup is queued through ThreadControl.runOnSingleThread, the same entry
        // point onFaceComplete uses for upload work.
        ThreadControl.runOnSingleThread(new CaptureCleanup(presenter));
        presenter.photinusRunning = false;
        presenter.photinusDone = false;
        FileUploadManager.getInstance().release();

        // 计算活体整个的耗时
        String timeCost = Long.toString(System.currentTimeMillis() - activityStartTime);
        RecordService.getInstance().recordEvent(2, "destroyToygerActivity", "timeCost", timeCost);

        // Set before the tip states are reset and the handler is cleared, so a tip runnable that
        // is already running sees the destroyed flag.
        mIsDestroyed = true;
        resetFaceTipStates();

        uiControlHandler.removeCallbacksAndMessages(null);

        // The camera view is released before the scale reset below. While mBeautySurfaceView is
        // still set, the reset applies to the beauty view.
        if (mCameraSurfaceView != null) {
            mCameraSurfaceView.release();
            mCameraSurfaceView = null;
        }

        resetPreviewScale();
        mCropRect = null;
        mCropFrameWidth = 0;
        mCropFrameHeight = 0;

        // Reflection errors while stopping the helper or releasing the beauty view are swallowed.
        // Both references are set to null either way.
        if (mBeautyPreviewHelper != null) {
            try {
                Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                if (previewHelperCls != null) {
                    java.lang.reflect.Method stopMethod = previewHelperCls.getMethod("stop");
                    stopMethod.invoke(mBeautyPreviewHelper);
                }
            } catch (Exception ex) {
            }
            mBeautyPreviewHelper = null;
        }

        if (mBeautySurfaceView != null) {
            try {
                Class<?> surfaceViewCls = getBeautySurfaceViewClass();
                if (surfaceViewCls != null) {
                    java.lang.reflect.Method releaseMethod = surfaceViewCls.getMethod("release");
                    releaseMethod.invoke(mBeautySurfaceView);
                }
            } catch (Exception ex) {
            }
            mBeautySurfaceView = null;
        }
    }

    /**
     * Always consumes the back key. The fragment handles it first. While a message box is open,
     * back is ignored and the user must pick a button. Otherwise the close callback shows the exit
     * confirmation.
     */
    @Override
    public boolean onBackPressed() {
        actionEndTime = System.currentTimeMillis();
        if (mBizFragment.onBackPressed()) {
            return true;
        }
        if (mBizFragment.hasShowMessageBox()) {
            return true;
        }
        // 交由关闭回调处理返回
        if (closeCallBack == null) {
            // Built here when onViewAttach never ran or returned early, so back still gets a close
            // handler.
            closeCallBack = getCloseCallBack();
        }
        closeCallBack.onClose();
        return true;
    }

    /**
     * Only the fragment knows whether its view is active.
     */
    @Override
    public boolean isViewActive() {
        return mBizFragment.isActive();
    }

    /**
     * A null fragment is stored and the method returns at once. No callbacks are set and
     * initToyger does not run, so capture never starts.
     */
    @Override
    public void onViewAttach(IDTFragment fragment, Activity activity) {
        mBizFragment = fragment;
        if (fragment == null) {
            return;
        }
        mActivity = activity;

        closeCallBack = getCloseCallBack();
        mBizFragment.setCloseCallBack(closeCallBack);

        // Callbacks from the fragment: onElderAudioSwitch turns tip audio on or off, and
        // onFaceRegionChange passes new capture regions to the face service.
        mBizFragment.setDTCallBack(new IDTFragment.IDTCallBack() {
            @Override
            public void onElderAudioSwitch(boolean isOpen) {
                FaceShowPresenter.this.isAudioOpen = isOpen;
            }

            // Inside this callback, algoParams is a local JSONObject; the field of the same name
            // is reached as FaceShowPresenter.this.algoParams. The faceRegion list is keyed by the
            // liveness name of currentDetectAction. For example, with action 2 and "[1,2]" the
            // payload is {"LeftYawLiveness":{"faceRegion":[1,2]}}. Unmapped actions such as 4 or
            // -1 use the empty key.
            @Override
            public void onFaceRegionChange(Map<String, Object> data) {
                try {
                    JSONObject algoParams = new JSONObject();
                    JSONObject faceRegionObjs = new JSONObject();
                    if (data.containsKey("faceRegion")) {
                        String faceRegionStr = (String) data.get("faceRegion");
                        faceRegionObjs.put("faceRegion", JSONArray.parseArray(faceRegionStr));

                        int currentState = currentDetectAction;
                        String livenessType = "";
                        if (currentState == 0) {
                            livenessType = "NoLiveness";
                        } else if (currentState == 1) {
                            livenessType = "zfaceBlinkLiveness";
                        } else if (currentState == 2) {
                            livenessType = "LeftYawLiveness";
                        } else if (currentState == 3) {
                            livenessType = "RightYawLiveness";
                        } else if (currentState == 5) {
                            livenessType = "LipMovementLiveness";
                        } else if (currentState == 6) {
                            livenessType = "PhotinusLiveness";
                        } else if (currentState == 7) {
                            livenessType = "NearFarLiveness";
                        } else if (currentState == 8) {
                            livenessType = "EquipmentLiveness";
                        }
                        algoParams.put(livenessType, faceRegionObjs);
                    }

                    // eleRegion is stored as "faceArea" in the field map, which is merged into
                    // presenter.algorithmParams with algorithmParamsSent reset to false. The same
                    // faceRegion object is also added under EquipmentLiveness. If eleRegion parses
                    // to null, the method returns before anything is sent, even when faceRegion was
                    // present.
                    if (data.containsKey("eleRegion")) {
                        String eleRegionStr = (String) data.get("eleRegion");
                        JSONObject eleRegionObj = JSONObject.parseObject(eleRegionStr);
                        if (eleRegionObj == null) {
                            return;
                        }

                        FaceShowPresenter.this.algoParams.put("faceArea", eleRegionObj);
                        //使用最新的参数，而非使用外部传入的
                        ToygerPresenter toygerPresenter = ToygerPresenter.getInstance();
                        Map<String, Object> newConfig = FaceShowPresenter.this.algoParams;
                        if (newConfig != null) {
                            RecordService.getInstance().recordEvent(2, "toygerConfigUpdate",
                                    "msg", JSONObject.toJSONString(newConfig));
                            toygerPresenter.algorithmParams.putAll(newConfig);
                            toygerPresenter.algorithmParamsSent = false;
                        }

                        algoParams.put("EquipmentLiveness", faceRegionObjs);
                    }

                    // The combined JSON goes to the face service as native state 102. A service
                    // that is not running yet, or an update that throws, is skipped silently; the
                    // JSON is still logged.
                    String regionJson = algoParams.toJSONString();
                    ToygerFaceService faceService = ToygerPresenter.getInstance().faceService;
                    if (faceService != null) {
                        try {
                            faceService.updateNativeState(102, regionJson);
                        } catch (Exception ex) {
                        }
                    }

                    RecordService.getInstance().recordEvent(2,
                            "updateFaceCaptureRegion",
                            "msg", algoParams.toJSONString());
                } catch (Throwable throwable) {
                    // Parse and cast errors, such as a non-String faceRegion value, are logged
                    // under updateFaceCaptureRegionError and never rethrown.
                    RecordService.getInstance().recordEvent(3,
                            "updateFaceCaptureRegionError",
                            "errMsg", RecordService.getStackTraceString(throwable));
                }
            }
        });

        // The fragment is told its UI loaded before camera and capture setup starts in initToyger.
        mBizFragment.onUILoadSuccess();

        initToyger();
    }

    /**
     * close callback
     */
    public IDTFragment.ICloseCallBack getCloseCallBack() {
        // On close, native state 109 is sent and a Z1008 memory trigger fires, then the exit
        // confirmation opens. Confirming ends the flow with Z1008. Cancelling resets actionEndTime
        // so a later cost total runs to completion time.
        IDTFragment.ICloseCallBack closeCallBack = new IDTFragment.ICloseCallBack() {
            @Override
            public void onClose() {
                ToygerFaceService toygerFaceService = ToygerPresenter.getInstance().faceService;
                if (toygerFaceService != null) {
                    toygerFaceService.updateNativeState(109, "");
                }
                MemoryService.getInstance().trigger("Z1008");

                if (showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity, "dialogExitTitle",
                        R.string.dtf_message_box_title_exit_tip), MultiLangUtils.getFaceLanguageValue(mActivity, "dialogExitMsg",
                        R.string.dtf_message_box_message_exit_tip), MultiLangUtils.getFaceLanguageValue(mActivity, "dialogExitConfirm",
                        R.string.dtf_message_box_btn_ok_tip), MultiLangUtils.getFaceLanguageValue(mActivity, "dialogExitCancel",
                        R.string.dtf_message_box_btn_cancel_tip), "Z1008", new IDTUICallBack.MessageBoxCallBack() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(2, "userBack", "type", "pressCloseButton");
                        sendErrorCode("Z1008");
                    }

                    @Override
                    public void onCancel() {
                        actionEndTime = 0;
                    }
                })) {
                    // Runs only when the box actually opened. It logs a back failure, cleans the
                    // final image and resets the face service, so capture starts again after
                    // cancel. If another box was already open, nothing here runs.
                    RecordService.getInstance().recordEvent(2, "faceScanFailed", "errType", "back", "msg", ZIMFinallImage.getInstance().getAttrArrayString());

                    ZIMFinallImage.getInstance().clean();
                    ToygerFaceService service = ToygerPresenter.getInstance().faceService;
                    if (service != null) {
                        try {
                            service.reset();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            @Override
            public void onBack() {
            }
        };
        return closeCallBack;
    }

    /**
     * open camera and load toyger
     */
    public void initToyger() {
        // 页面已停止时不再初始化
        if (pageStatus == STATUS_STOP) {
            return;
        }

        // Does nothing once the page is stopped. Otherwise it creates the camera views, starts
        // preview and binds the shared presenter to this screen; success of the camera callback
        // starts the countdown, and failure or a missing camera view ends the flow with Z1001.
        RecordService.getInstance().recordEvent(2,
                "faceScan", "status", "start preview");

        SgomInfoManager.updateSgomInfo(-11706411, null);
        ToygerPresenter tp = ToygerPresenter.getInstance();
        if (tp != null) {
            initCameraView();
            startPreview();
            // 初始化拍摄参数
            if (null != mCameraSurfaceView) {
                // On success the retry counter and scan start time are reset and retryFaceScan
                // starts the first countdown.
                ICamCallback<Boolean> initCallback = new ICamCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean paramT) {
                        if (paramT) {
                            RecordService.getInstance().recordEvent(2, "faceScan", "status", "faceScan init Success");

                            faceScanRetryCnt = 0;
                            faceScanStartTime = System.currentTimeMillis();
                            retryFaceScan();
                        } else {
                            RecordService.getInstance().recordEvent(2, "faceScan", "status", "init toyger presenter fail");
                            sendErrorCode("Z1001");
                        }
                    }
                };

                // The application context is passed on when an activity is present; a null
                // activity passes null.
                Context context = mActivity;
                if (context != null) {
                    context = context.getApplicationContext();
                }
                // These fields of the shared presenter are reset for a new session. uiHandler is pointed
                // at this screen's uiControlHandler and surfaceView at the camera view; onDestroy sets both
                // back to null.
                CaptureResult faceState = tp.captureResult;
                faceState.faceBitmap = null;
                faceState.videoPath = "";
                tp.workState = WorkState.INIT;
                tp.completed = new AtomicBoolean(false);
                tp.cropSent = false;
                tp.photinusEnabled = true;
                tp.retryCount = 0;
                tp.firstFramePending = true;
                tp.clearList(tp.videoFrames);
                tp.clearList(tp.extraFrames);
                tp.uiHandler = uiControlHandler;
                tp.surfaceView = mCameraSurfaceView;
                // Work continues in CaptureStarter once the camera interface is available; initCallback reports
                // the result.
                mCameraSurfaceView.getCameraInterface(new CaptureStarter(tp, context, initCallback));
            } else {
                RecordService.getInstance().recordEvent(2, "faceScan", "status", "mCameraSurfaceViewIsNULL");
                sendErrorCode("Z1001");
            }
        }
    }

    /**
     * Only a RESULT_OK return from AuthDegradeActivity that carries an errCode extra finishes the
     * screen with that code and responseData. Any other result leaves the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AUTH_DEGRADE && resultCode == Activity.RESULT_OK && data != null) {
            String errCode = data.getStringExtra("errCode");
            String responseData = data.getStringExtra("responseData");
            if (errCode != null) {
                sendResponseAndFinish(errCode, responseData);
            }
        }
    }

    /**
     * 停止拍摄，并返回指定错误信息
     *
     * @param code 错误信息code
     */
    public void sendErrorCode(String code) {
        sendErrorCode(code, null);
    }

    /**
     * 停止拍摄，并返回指定错误信息
     *
     * @param code            错误信息code
     * @param securityMonitor 附加信息
     */
    public void sendErrorCode(String code, String securityMonitor) {
        // Errors always go through message 903, so onErrorCode runs on uiControlHandler's thread.
        // That handler was built without a Looper argument and uses the Looper of the thread that
        // constructed this presenter. A null securityMonitor sends the bare code.
        Message msg = Message.obtain();
        msg.what = 903;
        if (securityMonitor != null) {
            code = code + CODE_SPLIT_SIGN + securityMonitor;
        }
        msg.obj = code;
        uiControlHandler.sendMessage(msg);
    }

    /**
     * Sorts known codes into four dialogs: network, SDK error, unsupported device and camera
     * failure. It returns whether the dialog was shown, and the OK callback the caller passes
     * finishes the screen. Unknown codes, or a box already up, return false so the caller finishes
     * at once.
     */
    public boolean showErrorMsgBox(String code, IDTUICallBack.MessageBoxCallBack msgBoxCallBack) {

        if ("Z1025".equals(code)
                || "Z1028".equals(code)
                || "Z1026".equals(code)
                || "Z1027".equals(code)
                || "Z1011".equals(code)
                || "Z1012".equals(code)) {
            return showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity, "dialogNetworkFailedTitle",
                    R.string.dtf_message_box_title_network),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogNetworkFailedMsg",
                            R.string.dtf_message_box_message_network),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogNetworkFailedConfirm",
                            R.string.dtf_message_box_btn_ok_tip),
                    null, code, msgBoxCallBack);
        } else if ("Z1001".equals(code)
                || "Z1013".equals(code)
                || "Z1023".equals(code)) {
            return showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity, "dialogSDKErrTitle",
                    R.string.dtf_message_box_title_sys_error),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogSDKErrMsg",
                            R.string.dtf_message_box_message_sys_error),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogSDKErrConfirm",
                            R.string.dtf_message_box_btn_ok_tip),
                    null, code, msgBoxCallBack);
        } else if ("Z1004".equals(code) ||
                "Z1003".equals(code) ||
                "Z1018".equals(code) ||
                "Z1002".equals(code)) {
            return showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity, "dialogArchSysFailedTitle",
                    R.string.dtf_message_box_title_not_support),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogArchSysFailedMsg",
                            R.string.dtf_message_box_message_not_support),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogArchSysFailedConfirm",
                            R.string.dtf_message_box_btn_ok_tip),
                    null, code, msgBoxCallBack);
        } else if ("Z1020".equals(code) ||
                "Z1021".equals(code)) {
            return showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity, "dialogCamOpenFailedTitle",
                    R.string.dtf_message_box_title_camera_open_fail),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogCamOpenFailedMsg",
                            R.string.dtf_message_box_message_reopen),
                    MultiLangUtils.getFaceLanguageValue(mActivity, "dialogCamOpenFailedConfirm",
                            R.string.dtf_message_box_btn_ok_tip),
                    null, code, msgBoxCallBack);
        }

        return false;
    }

    /**
     * 相机尺寸发生变化的回调
     *
     * @param width  width
     * @param height height
     */
    public void onCameraSizeChanged(double width, double height) {
        // The first call while not stopped records the rotation. For example, rotation 0 is stored
        // first; a later call reporting 1 logs rotationChanged and finishes with Z1044 directly,
        // without message 903. While stopped, the check and the recording are both skipped.
        int currentRotation = DisplayUtil.getRotation(null);

        if (pageStatus != STATUS_STOP) {
            if (rotation == -1) {
                // 首次记录屏幕方向
                rotation = currentRotation;
            } else if (currentRotation != rotation) {
                RecordService.getInstance().recordEvent(4, "rotationChanged",
                        "rotationBefore", String.valueOf(rotation), "rotationCurrent", String.valueOf(currentRotation));
                sendResponseAndFinish("Z1044", "");
                return;
            }
        }

        if (mCameraSurfaceView != null) {
            mBizFragment.onCameraSizeChanged(width, height);
            mCameraSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Posted so it runs on the handler thread. mBeautySurfaceView is checked again inside
        // because onDestroy or a fallback may clear it before the post runs.
        if (mBeautySurfaceView != null) {
            uiControlHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBeautySurfaceView != null) {
                        try {
                            Class<?> surfaceViewCls = getBeautySurfaceViewClass();
                            if (surfaceViewCls != null) {
                                java.lang.reflect.Method setBgMethod = surfaceViewCls.getMethod("setBackgroundColor", int.class);
                                setBgMethod.invoke(mBeautySurfaceView, Color.TRANSPARENT);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        // An active helper that has not yet switched to texture is asked to switch first. Then it
        // gets the frame size, cast to int, so 640.0x480.0 becomes 640 and 480. Any reflection
        // failure is recorded.
        if (mBeautyPreviewHelper != null) {
            try {
                Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                if (previewHelperCls != null) {
                    java.lang.reflect.Method isActiveMethod = previewHelperCls.getMethod("isActive");
                    Boolean active = (Boolean) isActiveMethod.invoke(mBeautyPreviewHelper);
                    
                    java.lang.reflect.Method isSwitchedMethod = previewHelperCls.getMethod("isSwitchedToTexture");
                    Boolean switched = (Boolean) isSwitchedMethod.invoke(mBeautyPreviewHelper);

                    if (active && !switched) {
                        java.lang.reflect.Method trySwitchMethod = previewHelperCls.getMethod("trySwitchCameraToTexture");
                        trySwitchMethod.invoke(mBeautyPreviewHelper);
                    }
                    if (active) {
                        java.lang.reflect.Method setImageSizeMethod = previewHelperCls.getMethod("setImageSize", int.class, int.class);
                        setImageSizeMethod.invoke(mBeautyPreviewHelper, (int) width, (int) height);
                    }
                }
            } catch (Throwable t) {
                RecordService.getInstance().recordException(t);
            }
        }
    }

    /**
     * 显示信息弹窗
     *
     * @param title          消息标题
     * @param message        消息正文
     * @param okString       ok 按钮文案
     * @param cancelString   取消按钮文案
     * @param code           关联错误码
     * @param msgBoxCallBack 按钮回调
     * @return 是否已显示弹窗
     */
    public boolean showMessageBox(final String title, final String message, final String okString, final String cancelString, final String code, final IDTUICallBack.MessageBoxCallBack msgBoxCallBack) {
        // When isAudioOpen is set, TipSound.stop() runs before the duplicate check, so it runs even when no
        // box opens.
        if (isAudioOpen) {
            TipSound.stop();
        }

        // Only one box at a time: a second request is dropped and its callback never runs, and
        // callers can tell from the false return.
        if (mBizFragment.hasShowMessageBox()) {
            // 已经弹出了消息框，忽略当前的请求
            return false;
        }

        // Both buttons resume capture with pauseFaceScanProcess(false) before the caller's
        // callback runs. A callback that ends the flow therefore runs after the work state has
        // been restored.
        boolean b = mBizFragment.onMessageBoxShow(title, message, okString, cancelString, code, new IDTUICallBack.MessageBoxCallBack() {
            @Override
            public void onOK() {
                pauseFaceScanProcess(false);
                if (msgBoxCallBack != null) {
                    msgBoxCallBack.onOK();
                }
            }

            @Override
            public void onCancel() {
                pauseFaceScanProcess(false);
                if (msgBoxCallBack != null) {
                    msgBoxCallBack.onCancel();
                }
            }
        });
        // Capture pauses only after the fragment confirms the box is shown. The countdown freezes
        // and the work state moves to PAUSE until a button is pressed.
        if (b) {
            pauseFaceScanProcess(true);
            return true;
        } else {
            return false;
        }

    }


    /**
     * 判断重试次数是否满足需求
     */
    public boolean checkRetryCount() {
        // Returns false at once when the face is already complete, and shows nothing.
        WorkState workState = ToygerPresenter.getInstance().workState;
        if (WorkState.FACE_COMPLETED == workState) {
            return false;
        } else {
            // The default limit is 4 attempts. A coll section in the client config replaces it
            // with coll.retry, even when that is 0.
            int retryCount = 4;
            AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
            if (androidClientConfig != null && androidClientConfig.getColl() != null) {
                retryCount = androidClientConfig.getColl().retry;
            }

            // At the limit, the videoFrames list is passed to the presenter, a Z1006 memory trigger
            // fires, and a box with only an OK button ends the flow with Z1006.
            if (faceScanRetryCnt >= retryCount) {
                ToygerPresenter.getInstance().clearList(ToygerPresenter.getInstance().videoFrames);

                MemoryService.getInstance().trigger("Z1006");
                showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity, "dialogTooManyRetriesTitle",
                        R.string.dtf_message_box_title_retry_face_scan_time_out), MultiLangUtils.getFaceLanguageValue(mActivity, "dialogTooManyRetriesMsg",
                        R.string.dtf_message_box_message_retry_face_scan_time_out), MultiLangUtils.getFaceLanguageValue(mActivity, "dialogTooManyRetriesConfirm",
                        R.string.dtf_message_box_message_btn_retry_ok_time_out), null, "Z1006", new IDTUICallBack.MessageBoxCallBack() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(2, "faceScan", "status", "time out, not success");
                        sendErrorCode("Z1006");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return false;
            }

            return true;
        }
    }

    /**
     * 开始采集倒计时
     */
    public void retryFaceScan() {
        // Clears actionEndTime and starts a fresh countdown. The length is 20 unless the client
        // config has a positive coll.time.
        actionEndTime = 0;
        int countTime = 20;
        if (null != ToygerConfig.getInstance().getAndroidClientConfig() && null != ToygerConfig.getInstance().getAndroidClientConfig().getColl()
                && ToygerConfig.getInstance().getAndroidClientConfig().getColl().time > 0) {
            countTime = ToygerConfig.getInstance().getAndroidClientConfig().getColl().time;
        }

        final int countTime2 = countTime;
        // Both callbacks post themselves back to uiControlHandler when they are called off the
        // main looper, so the fragment is only touched on the main thread.
        mCountDown = CountdownUpdater.startCountDown(countTime, new CountdownUpdater.Callback() {
            public void onCountDownUpdate(final int countdown) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCountDownUpdate(countdown);
                        }
                    });
                    return;
                }
                mBizFragment.onTimeChanged(countdown, countTime2);
            }

            // On timeout: native state 108 is sent, the current action is recorded as failed, a
            // timeOut failure is logged, and the retry limit is checked. If that check shows the
            // Z1006 box, the timeout box is not shown.
            public void onCountdownCompleted() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCountdownCompleted();
                        }
                    });
                    return;
                }
                ToygerFaceService toygerFaceService = ToygerPresenter.getInstance().faceService;
                if (toygerFaceService != null) {
                    toygerFaceService.updateNativeState(108, "");
                }

                FaceShowPresenter.this.addFaceDetectInfos(false);

                RecordService.getInstance().recordEvent(2, "faceScanFailed", "errType", "timeOut", "msg", ZIMFinallImage.getInstance().getAttrArrayString());

                if (checkRetryCount()) {
                    ToygerPresenter.getInstance().clearList(ToygerPresenter.getInstance().videoFrames);
                    String title = MultiLangUtils.getFaceLanguageValue(mActivity, "dialogTimeOutTitle",
                            R.string.dtf_message_box_title_retry_face_scan);

                    // Any page state other than INIT, such as PAUSE after an interruption, uses
                    // the interrupt title with the timeout message.
                    if (pageStatus != STATUS_INIT) {
                        title = MultiLangUtils.getFaceLanguageValue(mActivity, "dialogInterruptTitle",
                                R.string.dtf_message_box_title_operation_fail);
                    }

                    MemoryService.getInstance().trigger("Z1005");

                    // OK starts a new attempt through cleanAndRetryFaceScan; the other button ends
                    // the flow with Z1005.
                    showMessageBox(title, MultiLangUtils.getFaceLanguageValue(mActivity, "dialogTimeOutMsg",
                            R.string.dtf_message_box_message_retry_face_scan), MultiLangUtils.getFaceLanguageValue(mActivity, "dialogTimeOutConfirm",
                            R.string.dtf_message_box_btn_retry_ok), null, "Z1005", new IDTUICallBack.MessageBoxCallBack() {
                        @Override
                        public void onOK() {
                            cleanAndRetryFaceScan();
                        }

                        @Override
                        public void onCancel() {
                            RecordService.getInstance().recordEvent(2, "faceScan", "status", "time out, user back");
                            sendErrorCode("Z1005");
                        }
                    });
                }

            }
        });
    }

    /**
     * Pairs frames with file names by index and stops at the shorter list; a null frame or name
     * skips that pair. Each upload gets a fresh usable index and a tag containing "chameleon", the
     * substring onContentUploadFailed looks for in failed entries.
     */
    public void generateChameleonOSSContent(OSSConfig ossConfig) {
        ChameleonFrames chameleonManager = ToygerPresenter.getInstance().chameleonFrames;
        if (chameleonManager == null) {
            return;
        }

        List<byte[]> frames = chameleonManager.jpegs;
        List<String> fileNames = chameleonManager.fileNames;

        if (frames == null || fileNames == null) {
            return;
        }

        for (int i = 0; i < frames.size(); i = i + 1) {
            if (i >= fileNames.size()) {
                break;
            }
            byte[] content = frames.get(i);
            String fileName = fileNames.get(i);

            String contentTag = ossConfig.chameleonFileNamePrefix + "chameleon";

            if (content == null || fileName == null) {
                continue;
            }

            verifyContent.addUploadContent(FileUploadManager.getInstance().generateUsableIndex(),
                    ossConfig.BucketName, fileName, content, ossConfig, false, contentTag);
        }
    }

    /**
     * Fills verifyContent with every file to upload: the face image, extra images, the meta-info
     * JSON, the verify video, colour videos, metadata files and chameleon frames. The shared
     * state's video path decides which colour entry is mapped to the verify video instead of being
     * uploaded again.
     */
    public void generateOSSContent(byte[] faceImage, OSSConfig ossConfig) {
        // Passes a fixed numeric id to SecurityExt.lp before any content is built.
        SecurityExt.lp(-291334075, null);
        CaptureResult faceState = ToygerPresenter.getInstance().captureResult;
        // The face image goes to index 0 only when OSS use is forced; its name is the prefix plus
        // "_0.jpeg".
        if (faceImage != null && ToygerConfig.getInstance().isForceUseOss()) {
            String fileName = ossConfig.FileNamePrefix + "_0";
            verifyContent.addUploadContent(0, ossConfig.BucketName,
                    fileName + ".jpeg", faceImage, ossConfig, false, fileName);
        }

        List<CollectedFile> imagesInfos = null;
        CaptureFiles serviceResult = ToygerPresenter.getInstance().captureFiles;
        if (serviceResult != null) {
            imagesInfos = serviceResult.getImages();
        }

        // verifyMetaInfo stays null without a service result and is "" when there are no extras or
        // no verifyMetaInfo key. Either way, the meta upload below is skipped.
        String verifyMetaInfo = null;
        serviceResult = ToygerPresenter.getInstance().captureFiles;
        if (serviceResult != null) {
            ToygerBiometricInfo bioInfo = serviceResult.biometricInfo;
            if (bioInfo != null && bioInfo.extras != null) {
                Map<String, String> extras = bioInfo.extras;
                if (extras.containsKey("verifyMetaInfo")) {
                    verifyMetaInfo = serviceResult.biometricInfo.extras.get("verifyMetaInfo");
                } else {
                    verifyMetaInfo = "";
                }
            } else {
                verifyMetaInfo = "";
            }
        }

        if (imagesInfos != null && imagesInfos.size() > 0) {
            Iterator<CollectedFile> it = imagesInfos.iterator();
            CollectedFile imageInfo;
            while (it.hasNext()) {
                imageInfo = it.next();
                int usableIndex = FileUploadManager.getInstance().generateUsableIndex();
                // Names come from id with "multipic_" removed, and get an "evidence_" prefix when evidence
                // is set. For example, id = "multipic_face1" with evidence true becomes "evidence_face1"
                // before genOssFileName adds the prefix and the jpeg type.
                String fileName = (imageInfo.evidence ? "evidence_" : "") + imageInfo.id.replace("multipic_", "");
                fileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, fileName, "jpeg");
                verifyContent.addUploadContent(usableIndex, ossConfig.BucketName, fileName, imageInfo.jpeg, ossConfig, false, imageInfo.id);
                verifyContent.addUploadAnonymousMapping(imageInfo.id, usableIndex);
                // replaceAll reads the uuid as a regular expression. Every match in the meta text
                // is swapped for the uploaded file name at this index, so the uploaded JSON refers
                // to OSS names instead of uuids.
                if (!TextUtils.isEmpty(verifyMetaInfo) && imageInfo.attributes != null && imageInfo.attributes.get("uuid") != null) {
                    verifyMetaInfo = verifyMetaInfo.replaceAll(imageInfo.attributes.get("uuid"), verifyContent.getContentFileName(usableIndex));
                }
            }
        }

        // The rewritten meta text is uploaded as JSON after all images, so every uuid replacement
        // is already in it.
        if (!TextUtils.isEmpty(verifyMetaInfo)) {
            int usableIndex = FileUploadManager.getInstance().generateUsableIndex();
            String verifyMetaFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, "verifyMetaInfo", "json");
            verifyContent.addUploadContent(usableIndex, ossConfig.BucketName, verifyMetaFileName, verifyMetaInfo.getBytes(), ossConfig, false, "verifyMetaInfo");
            verifyContent.addUploadAnonymousMapping("verifyMetaInfo", usableIndex);
        }

        String videoFilePath = faceState.videoPath;
        if (!TextUtils.isEmpty(videoFilePath)) {
            // The verify video always uses index 5. generateVerifyContent reads the name back from
            // index 5, and the colour-info loop maps matching entries to 5.
            int usableIndex = 5;
            byte[] videoBytes = MiscUtil.readFileContent(videoFilePath);

            // Files of two bytes or fewer are rejected because the type check below needs the
            // first two bytes.
            if (videoBytes == null || videoBytes.length <= 2) {
                RecordService.getInstance().recordEvent(4, "uploadFaceVideo", "status", "false", "errMsg", "evidence is invalid");
            } else {
                String type = "mp4";
                // Content starting with the ZIP signature "PK" is uploaded as zip, anything else
                // as mp4. For example, bytes 0x50 0x4B ... become a .zip name.
                if ((videoBytes[0] == 'P') && (videoBytes[1] == 'K')) {
                    type = "zip";
                }
                String videoFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, "verifyvideo", type);
                verifyContent.addUploadContent(usableIndex, ossConfig.BucketName, videoFileName, videoBytes, ossConfig, true, "verifyvideo");
            }
        }

        // verify video
        List<CollectedFile> colorInfos = null;
        serviceResult = ToygerPresenter.getInstance().captureFiles;
        if (null != serviceResult) {
            colorInfos = serviceResult.recordings;
        }

        if (null != colorInfos) {
            Iterator<CollectedFile> it = colorInfos.iterator();
            CollectedFile tempBioInfo;
            byte[] content;
            int usableIndex;
            String type;
            String vFileName;
            while (it.hasNext()) {
                tempBioInfo = it.next();

                // An entry whose path equals the verify video is not uploaded twice. Its id (alias
                // when non-empty, else id) is mapped to index 5.
                if (TextUtils.equals(videoFilePath, tempBioInfo.path)) {
                    if (!TextUtils.isEmpty(tempBioInfo.alias)) {
                        verifyContent.addUploadAnonymousMapping(tempBioInfo.alias, 5);
                    } else {
                        verifyContent.addUploadAnonymousMapping(tempBioInfo.id, 5);
                    }
                } else {
                    boolean isValid = tempBioInfo.usable;
                    if (isValid) {
                        content = MiscUtil.readFileContent(tempBioInfo.path);
                        // Invalid entries are only logged. Valid ones that read as empty or two
                        // bytes or fewer are skipped without a log.
                        if (content == null || content.length <= 2) {
                            continue;
                        }

                        type = "mp4";
                        if ((content[0] == 'P') && (content[1] == 'K')) {
                            type = "zip";
                        }

                        // filename mapping
                        usableIndex = FileUploadManager.getInstance().generateUsableIndex();
                        // The photinus video is pinned to index 2 and renamed "colorvideo",
                        // because generateVerifyContent reads index 2. Other videos keep the fresh
                        // index.
                        if ("photinusVideoFileId".equals(tempBioInfo.id)) {
                            usableIndex = 2;
                        }
                        vFileName = tempBioInfo.id.replace("multipic_", "");
                        vFileName = vFileName.replace("photinusVideoFileId", "colorvideo");
                        verifyContent.addUploadContent(usableIndex, ossConfig.BucketName,
                                MiscUtil.genOssFileName(ossConfig.FileNamePrefix, vFileName, type), content, ossConfig, false, vFileName);
                        verifyContent.addUploadAnonymousMapping(tempBioInfo.id, usableIndex);
                    } else {
                        RecordService.getInstance().recordEvent(4, "uploadFaceVideo", "status", "false", "errMsg", tempBioInfo.id + " is invalid");
                    }
                }
            }
        }

        // metainfo
        List<CollectedFile> metainfos = null;
        serviceResult = ToygerPresenter.getInstance().captureFiles;
        if (serviceResult != null) {
            metainfos = serviceResult.getMetaFiles();
        }

        if (metainfos != null) {
            Iterator<CollectedFile> itt = metainfos.iterator();
            while (itt.hasNext()) {
                CollectedFile bioMetaInfo = itt.next();
                byte[] metainfo = MiscUtil.readFileContent(bioMetaInfo.path);
                if (metainfo == null || metainfo.length <= 2) {
                    continue;
                }
                int usableIndex = FileUploadManager.getInstance().generateUsableIndex();
                // Photinus metadata is pinned to index 1 and renamed "colorinfo" for the same
                // read-back in generateVerifyContent.
                if ("photinusMetadataFileId".equals(bioMetaInfo.id)) {
                    usableIndex = 1;
                }
                String fileName = bioMetaInfo.id.replace("photinusMetadataFileId", "colorinfo");
                verifyContent.addUploadContent(usableIndex, ossConfig.BucketName,
                        MiscUtil.genOssFileName(ossConfig.FileNamePrefix, fileName, "json"), metainfo, ossConfig, false, fileName);
                verifyContent.addUploadAnonymousMapping(bioMetaInfo.id, usableIndex);
            }
        }

        // Chameleon frames use the separate getDtOssConfig, not the ossConfig passed in. A null
        // config is only logged.
        if (ToygerConfig.getInstance().isChameleonFrameEnable()) {
            OSSConfig config = ToygerConfig.getInstance().getDtOssConfig();

            if (config != null) {
                generateChameleonOSSContent(config);
            } else {
                RecordService.getInstance().recordEvent(4, "Chameleon",
                        "errMsg", "ossConfig is null");
            }
        }
    }

    /**
     * Builds ValidateParams from the shared state object and the file names stored in
     * verifyContent, so it must run after generateOSSContent. It also copies images, video paths
     * and extra info into ToygerResponse for the caller's result.
     */
    public ValidateParams generateVerifyContent() {
        SecurityExt.lp(-354339754, null);
        CaptureResult faceState = ToygerPresenter.getInstance().captureResult;

        String zimId = ToygerConfig.getInstance().getZimId();

        TGFaceAttr tgFaceAttr = faceState.faceAttr;

        RecordService.getInstance().recordEvent(2, "startNetVerify", "status", "start net verify");

        String verifyVideoMd5 = "";
        String verifyVideoName = "";
        // Video name and MD5 are filled only when presenter flag videoEnabled and client video are both on
        // and a video path exists; otherwise both stay "".
        if (ToygerPresenter.getInstance().videoEnabled && ToygerConfig.getInstance().isClientOpenVideo()) {
            // 包含视频凭证
            if (TextUtils.isEmpty(faceState.videoPath)) {
                RecordService.getInstance().recordEvent(4, "makeVideo", "status", "false");
            } else {
                verifyVideoMd5 = MiscUtil.getFileMd5(faceState.videoPath);
                verifyVideoName = verifyContent.getContentFileName(5);
                RecordService.getInstance().recordEvent(2, "makeVideo", "status", "true");
            }
        }

        // Prefix "/" or "/bucket/". For example, BucketName "b" and name "x.json" give
        // "/b/x.json". The face file name at index 0 gets no prefix.
        String bucketName = "/";
        OSSConfig tempConfig = ToygerConfig.getInstance().getOSSConfig();
        String ossFaceFileName = null;
        String ossPhotinusMetaFile = null;
        String ossPhotinusVideoFile = null;
        if (tempConfig != null) {
            bucketName += (tempConfig.BucketName + "/");
        }
        ossFaceFileName = verifyContent.getContentFileName(0);
        if (ToygerPresenter.getInstance().photinusEnabled) {
            ossPhotinusMetaFile = verifyContent.getContentFileName(1);
            if (!StringUtil.isNullorEmpty(ossPhotinusMetaFile)) {
                ossPhotinusMetaFile = bucketName + ossPhotinusMetaFile;
            }

            ossPhotinusVideoFile = verifyContent.getContentFileName(2);
            if (!StringUtil.isNullorEmpty(ossPhotinusVideoFile)) {
                ossPhotinusVideoFile = bucketName + ossPhotinusVideoFile;
            }
        }

        OCRInfo ocrInfo = faceState.ocrInfo;

        // anonymous mapping file
        final List<Pair<String, String>> ossOptionalFiles = new ArrayList<>();
        // Every anonymous mapping becomes an (id, "/bucket/filename") pair. With no OSS config or
        // no mappings, the list stays empty.
        List<Pair<String, Integer>> mappingContent = verifyContent.getAnonymousMappingContents();
        if (tempConfig != null && mappingContent != null && mappingContent.size() > 0) {
            Iterator<Pair<String, Integer>> itt = mappingContent.iterator();
            while (itt.hasNext()) {
                Pair<String, Integer> pair = itt.next();
                Pair<String, String> temp = new Pair<String, String>(pair.first, "/" + tempConfig.BucketName + "/" + verifyContent.getContentFileName(pair.second));
                ossOptionalFiles.add(temp);
            }
        }

        // The meta info is parsed, its mfpToken is logged, and guardTokenInfo is added before it
        // is turned back into a string.
        JSONObject metajson = JSONObject.parseObject(ToygerConfig.getInstance().getMetaInfo());
        recordMfpToken(metajson);
        String metaInfo = addGuardTokenInfo(zimId, metajson);
        ValidateParams params = new ValidateParams();
        /* 直接设置metainfo*/
        params.setZimId(zimId)
                .setContext(ToygerConfig.getInstance().getContext())
                .setPubKey(MiscUtil.readAssetsFile(ToygerConfig.getInstance().getContext(), "bid-log-key-public.key"))
                .setMetaInfo(metaInfo)
                .setUploadFaceImageMd5(faceState.faceJpegMd5)
                .setProtocolContent(ToygerConfig.getInstance().getClientProtocolContent())
                .setOssVerifyVideo(verifyVideoName)
                .setOssVerifyVideoMd5(verifyVideoMd5)
                .setOssFaceFile(ossFaceFileName)
                .setOssPhotinusMetaFile(ossPhotinusMetaFile)
                .setOssPhotinusVideoFile(ossPhotinusVideoFile)
                .setFaceImage(faceState.faceJpeg)
                .setOcrInfo(ocrInfo)
                .setOcrFrontBitmap(faceState.ocrFront)
                .setVerifyContent(faceState.verifyContent)
                .setVerifyContentSig(faceState.verifyContentSig)
                .setVerifyCollectSig(faceState.verifyContentSigHex)
                .setRetry(faceScanRetryCnt) // 重试
                .setOssOptionalFiles(ossOptionalFiles);

        // The chameleon meta is created when missing, so "{}" is sent instead of null.
        ChameleonFrames chameleonManager = ToygerPresenter.getInstance().chameleonFrames;
        if (chameleonManager != null) {
            params.setChameleonFileName(chameleonManager.requestFileNames);
            if (chameleonManager.metaInfo == null) {
                chameleonManager.metaInfo = new JSONObject();
            }
            params.setChameleonMetaInfo(chameleonManager.metaInfo.toJSONString());
        }

        // 脸部信息
        FaceInfo faceInfo = faceState.faceInfo;
        if (faceInfo != null && (faceInfo.rect != null)) {
            params.setFaceRect(faceInfo.rect);
        }

        if (tgFaceAttr != null) {
            params.setFaceAttrRect(tgFaceAttr.faceRegion);
            params.setFaceAttrConfidence(tgFaceAttr.confidence);
            params.setFaceAttrQuality(tgFaceAttr.quality);
        }

        // toyger response
        ToygerResponse.getInstance().videoFilePath = faceState.videoPath;
        // 设置当前拍摄的图像数据
        ToygerResponse.getInstance().bitmap = faceState.faceJpeg;
        ToygerResponse.getInstance().ocrFrontBitmap = faceState.ocrFront;
        ToygerResponse.getInstance().ocrBackBitmap = faceState.ocrBack;
        ToygerResponse.getInstance().lastBitmap = ZIMFinallImage.getInstance().getBitmap();
        ToygerResponse.getInstance().faceImageContent = faceState.faceBase64;

        // Extra info is merged into any map ToygerResponse already holds instead of replacing it.
        Map<String, String> extInfo = faceState.extInfo;
        if (extInfo != null) {
            if (ToygerResponse.getInstance().extInfo == null) {
                ToygerResponse.getInstance().extInfo = new HashMap<String, String>();
            }
            ToygerResponse.getInstance().extInfo.putAll(extInfo);
        }

        // 设置拍摄检测主动式采集视频数据(检测中生成的)
        if (ToygerPresenter.getInstance().photinusEnabled) {
            Context context = ToygerConfig.getInstance().getContext();
            if (null != context) {
                // The photinus video path is set only when
                // <cacheDir>/Phontinus/photinusVideoFileId.mp4 exists, and cleared otherwise, so
                // no path from an earlier session stays in the response.
                File file = new File(context.getCacheDir() + File.separator + "Phontinus", "photinusVideoFileId" + ".mp4");
                if (file.exists()) {
                    ToygerResponse.getInstance().photinusVideoFilePath = file.getAbsolutePath();
                } else {
                    ToygerResponse.getInstance().photinusVideoFilePath = null;
                }
            }
        } else {
            ToygerResponse.getInstance().photinusVideoFilePath = null;
        }

        return params;
    }

    /**
     * 上传并校验人脸数据
     */
    public void onFaceVerify() {
        // 上传与验证
        OSSConfig ossConfig = ToygerConfig.getInstance().getOSSConfig();
        // Without an OSS config the flow ends with Z1025 before any task is built.
        if (ossConfig == null) {
            sendErrorCode("Z1025");
            return;
        }

        final boolean flowValid;
        // A protocol with a next step means the server finishes validation. The task is queued
        // with VerifyTask.addTask, the next flow opens with PENDING, and this activity finishes.
        // Otherwise the request runs here and reports errors through sendErrorCode.
        if (ToygerConfig.getInstance().getClientProtocolContent() != null && ToygerConfig.getInstance().getClientProtocolContent().hasNextProtocol()) {
            flowValid = true;
        } else {
            flowValid = false;
        }

        VerifyTask verifyTask = getVerifyTask(flowValid, null, null, false);

        final VerifyTask[] tasks = new VerifyTask[1];
        tasks[0] = verifyTask;

        if (flowValid) {
            VerifyTask.addTask(verifyTask);
            uiControlHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBizFragment.onVerifyEnd();

                    ToygerConfig.getInstance().gotoNextFlow(mActivity, "PENDING", "PENDING", DTFaceFacade.S_EXTRAS);

                    mActivity.finish();
                }
            });
        } else {
            MemoryService.getInstance().trigger("faceVerify");
            tasks[0].request(new FaceValidateCallBack() {
                public void sendErrorCode(String errCode, String extInfo) {
                    FaceShowPresenter.this.sendErrorCode(errCode, extInfo);
                }
            });
        }
    }

    /**
     * Calls generateVerifyContent, adds the extra map that the upload layer reads (validateParams,
     * ossErrorRetry, failedFiles, an optional zimValidateCallback, callback), and attaches a
     * runnable that builds the final request data. A server-side task (isForServer) gets no
     * validate callback.
     */
    public VerifyTask getVerifyTask(boolean isForServer, String verifyCollectSig, List<String> failedOssFiles, boolean isOssFailedRetry) {
        ValidateParams params = generateVerifyContent();
        if (verifyCollectSig != null) {
            params.setVerifyCollectSig(verifyCollectSig);
        }

        final ValidateParams validateParams = params;

        ZimValidateCallback validateCallback;
        if (isForServer) {
            validateCallback = null;
        } else {
            validateCallback = getValidateCallback();
        }

        final Map<String, Object> extMap = new HashMap<>();
        // A non-empty result is written into the meta info as "zconfigId". If the meta info cannot
        // be parsed, it stays unchanged.
        String sgomInfo = SgomInfoManager.updateSgomInfo(-1910231429, null);
        if (!TextUtils.isEmpty(sgomInfo)) {
            try {
                JSONObject metaInfoJson = JSON.parseObject(validateParams.getMetaInfo());
                metaInfoJson.put("zconfigId", sgomInfo);
                String newMetaInfo = metaInfoJson.toJSONString();
                validateParams.setMetaInfo(newMetaInfo);
            } catch (Exception ex) {
            }
        }
        extMap.put("validateParams", validateParams);
        extMap.put("ossErrorRetry", isOssFailedRetry);
        extMap.put("failedFiles", failedOssFiles);
        if (validateCallback != null) {
            extMap.put("zimValidateCallback", validateCallback);
        }

        long start = System.currentTimeMillis();
        extMap.put("callback", new VerifyRequestCallback(validateParams, start, extMap));

        verifyContent.setValidateParams(validateParams);

        VerifyTask verifyTask = new VerifyTask();
        verifyTask.setVerifyContent(verifyContent);
        verifyTask.setVerifyParams(extMap);

        // The OSS config is read once, when the task is built. If it was null, the pack runnable
        // ends the flow with Z1025 instead of building data.
        final OSSConfig capturedOssConfig = ToygerConfig.getInstance().getOSSConfig();

        Runnable packRequestRunnable = new Runnable() {
            @Override
            public void run() {
                if (capturedOssConfig == null) {
                    sendErrorCode("Z1025");
                    return;
                }

                boolean forceUseOss = ToygerConfig.getInstance().isForceUseOss();
                Map<String, Object> params = extMap;

                // Forced OSS builds the content JSON from scratch: Blob, Meta, behaviour log and
                // token. The other branch parses the collector's existing content bytes into
                // CollectedValidateData and adds the OSS file lists to it.
                if (forceUseOss) {
                    ValidateParams validateParams = (ValidateParams) params.get("validateParams");
                    @SuppressWarnings("unchecked")
                    List<String> failedOssFiles = (List<String>) params.get("failedFiles");
                    String facePath = validateParams.getOssFaceFile();

                    List<String> voiceAudioFileIds = validateParams.getVoiceAudioFileIds();
                    List<String> screenVideoFileIds = validateParams.getScreenVideoFileIds();

                    // faceInfo
                    FaceInfo faceInfo = new FaceInfo();
                    // One face entry, idx 0 and subType "Pano", points at the uploaded face path
                    // and carries the confidence and optional rect.
                    faceInfo.confidence = validateParams.getFaceAttrConfidence();
                    if (validateParams.getFaceInfo() != null) {
                        faceInfo.rect = validateParams.getFaceInfo();
                    }
                    faceInfo.feaVersion = "1.0";

                    // element 0
                    BlobElem baseInfo = new BlobElem();
                    baseInfo.subType = "Pano";
                    baseInfo.idx = 0;
                    baseInfo.version = "1.0";
                    baseInfo.type = "face";
                    baseInfo.faceInfos = new ArrayList<FaceInfo>();
                    baseInfo.faceInfos.add(faceInfo);
                    baseInfo.content = facePath;

                    // blob
                    Blob blob = new Blob();
                    blob.blobVersion = "";
                    blob.blobElem = new BlobElem[1];
                    blob.blobElem[0] = baseInfo;

                    // meta-info
                    Meta meta = new Meta();
                    meta.serialize = 1;
                    meta.type = "zface";
                    meta.score = new HashMap<String, String>();
                    meta.score.put("quality", validateParams.getFaceAttrQuality());
                    meta.collectInfo = new HashMap<String, Object>();

                    // other
                    CollectInfoUtil.addPhotinusFiles(meta, validateParams, failedOssFiles);
                    if (voiceAudioFileIds != null) {
                        meta.collectInfo.put("voiceAudioFileIds", voiceAudioFileIds);
                    }
                    if (screenVideoFileIds != null) {
                        meta.collectInfo.put("screenVideoFileIds", screenVideoFileIds);
                    }

                    if (ToygerConfig.getInstance().isChameleonFrameEnable()) {
                        CollectInfoUtil.addChameleonFiles(meta.collectInfo, validateParams, failedOssFiles);
                    }

                    CollectInfoUtil.addOptionalFiles(meta, validateParams, failedOssFiles);

                    try {
                        String imageMD5 = validateParams.getUploadFaceImageMd5();
                        RuntimeInfo runtime = new RuntimeInfo();
                        runtime.hash = imageMD5;
                        runtime.algVerison = "";
                        meta.collectInfo.put("runtimeInfo", runtime);
                    } catch (Exception ex) {
                    }

                    ValidateData validateData = new ValidateData();
                    validateData.blob = blob;
                    validateData.meta = meta;

                    ValidateContent validateContent = new ValidateContent();
                    validateContent.content = JSON.toJSONString(validateData);

                    // behavlog
                    BisBehavLog bisBehavLog = new BisBehavLog();
                    BisClientInfo clientInfo = new BisClientInfo();
                    clientInfo.setClientVer("2.3.55");
                    clientInfo.setModel(Build.MODEL);
                    clientInfo.setOs("android");
                    clientInfo.setOsVer(Build.VERSION.RELEASE);

                    ProtocolContent protocolContent = validateParams.getProtocolContent();
                    BisBehavToken bisBehavToken = new BisBehavToken();
                    // A non-empty token in the client config wins over the protocol token. The
                    // same rule is applied again for bisToken below.
                    if (protocolContent != null) {
                        // 客户端配置的token优先，否则使用协议中的token
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            bisBehavToken.setToken(protocolContent.androidClientConfig.token);
                        } else {
                            bisBehavToken.setToken(protocolContent.token);
                        }
                        bisBehavToken.setSampleMode(protocolContent.sampleMode);
                        bisBehavToken.setType(protocolContent.type);
                    }

                    BisBehavCommon bisBehavCommon = new BisBehavCommon();
                    bisBehavCommon.setInvtp("normal");
                    bisBehavCommon.setTm("");
                    bisBehavCommon.setRetry(String.valueOf(validateParams.getRetry()));

                    ArrayList bisBehavTaskList = new ArrayList<>();

                    bisBehavLog.setBehavCommon(bisBehavCommon);
                    bisBehavLog.setBehavTask(bisBehavTaskList);
                    bisBehavLog.setBehavToken(bisBehavToken);
                    bisBehavLog.setClientInfo(clientInfo);

                    validateContent.behavLog = MiscUtil.base64Encode(JSON.toJSONString(bisBehavLog));
                    // contentSig is the base64 of the collect signature only when encryption is
                    // required; otherwise it is "".
                    if (ToygerConfig.getInstance().isNeedEncryption()) {
                        validateContent.contentSig = MiscUtil.base64Encode(validateParams.getVerifyContentSig());
                    } else {
                        validateContent.contentSig = "";
                    }
                    validateContent.behavLogSig = "";
                    validateContent.bisToken = "";
                    if (protocolContent != null) {
                        // 客户端配置的token优先，否则使用协议中的token
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            validateContent.bisToken = protocolContent.androidClientConfig.token;
                        } else {
                            validateContent.bisToken = protocolContent.token;
                        }
                    }
                    String data = JSON.toJSONString(validateContent);

                    String mainBucketName = ToygerConfig.getInstance().getMainBucketName();
                    String finalBucketName = ToygerConfig.getInstance().getFinalBucket();

                    // A plain substring replace across the whole JSON. For example, main "bkt-a"
                    // and final "bkt-b" turn every "bkt-a" in the text, including inside other
                    // values, into "bkt-b".
                    if (mainBucketName != null && finalBucketName != null && !TextUtils.equals(mainBucketName, finalBucketName)) {
                        // use final bucket name to replace old bucket name when needed
                        data = data.replace(mainBucketName, finalBucketName);
                    }

                    validateParams.setData(data);
                } else {
                    ValidateParams validateParams = (ValidateParams) params.get("validateParams");
                    ValidateContent validateContent = new ValidateContent();
                    // The bytes are decoded with the platform default charset. Missing bytes
                    // become "" and a verifyParamsErr event is logged.
                    byte[] validateContentBytes = validateParams.getVerifyContent();
                    if (validateContentBytes != null) {
                        validateContent.content = new String(validateContentBytes);
                    } else {
                        validateContent.content = "";
                        RecordService.getInstance().recordEvent(4, "verifyParamsErr",
                                "errMsg", "content is null");
                    }

                    @SuppressWarnings("unchecked")
                    List<String> failedOssFiles = (List<String>) params.get("failedFiles");

                    // add chameleon data
                    CollectedValidateData validateData = JSONObject.parseObject(validateContent.content, CollectedValidateData.class);
                    // Content that is not CollectedValidateData with non-null meta and collectInfo
                    // keeps its original text unchanged.
                    if (validateData != null && validateData.meta != null && validateData.meta.collectInfo != null) {
                        // OSS lists are added only when chameleon frames are enabled or optional
                        // files exist. In that case addChameleonFiles runs on collectInfo, then
                        // addOptionalFiles and addPhotinusFiles on meta.
                        boolean needToAppendOssFiles = ToygerConfig.getInstance().isChameleonFrameEnable() ||
                                (validateParams.getOssOptionalFiles() != null && validateParams.getOssOptionalFiles().size() > 0);

                        if (needToAppendOssFiles) {
                            CollectInfoUtil.addChameleonFiles(validateData.meta.collectInfo, validateParams, failedOssFiles);
                            CollectInfoUtil.addOptionalFiles(validateData.meta, validateParams, failedOssFiles);
                            CollectInfoUtil.addPhotinusFiles(validateData.meta, validateParams, failedOssFiles);
                        }

                        String data = JSONObject.toJSONString(validateData);

                        String mainBucketName = ToygerConfig.getInstance().getMainBucketName();
                        String finalBucketName = ToygerConfig.getInstance().getFinalBucket();

                        if (mainBucketName != null && finalBucketName != null && !TextUtils.equals(mainBucketName, finalBucketName)) {
                            // use final bucket name to replace old bucket name when needed
                            data = data.replace(mainBucketName, finalBucketName);
                        }

                        validateContent.content = data;
                    }

                    // In this branch contentSig is always set from the collect signature, whether
                    // or not encryption is required.
                    validateContent.contentSig = MiscUtil.base64Encode(validateParams.getVerifyContentSig());
                    BisBehavLog bisBehavLog = new BisBehavLog();
                    BisClientInfo clientInfo = new BisClientInfo();
                    clientInfo.setClientVer("2.3.55");
                    clientInfo.setModel(Build.MODEL);
                    clientInfo.setOs("android");
                    clientInfo.setOsVer(Build.VERSION.RELEASE);

                    ProtocolContent protocolContent = validateParams.getProtocolContent();
                    BisBehavToken bisBehavToken = new BisBehavToken();

                    if (protocolContent != null) {
                        // 客户端配置的token优先，否则使用协议中的token
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            bisBehavToken.setToken(protocolContent.androidClientConfig.token);
                        } else {
                            bisBehavToken.setToken(protocolContent.token);
                        }

                        bisBehavToken.setSampleMode(protocolContent.sampleMode);
                        bisBehavToken.setType(protocolContent.type);

                        // Only this branch adds the device token, and an empty result becomes "".
                        String apdidToken = SgomInfoManager.getTokenResult(validateParams.getContext());
                        if (TextUtils.isEmpty(apdidToken)) {
                            apdidToken = "";
                        }
                        bisBehavToken.setApdidToken(apdidToken);
                    }

                    BisBehavCommon bisBehavCommon = new BisBehavCommon();
                    bisBehavCommon.setInvtp("normal");
                    bisBehavCommon.setTm("");
                    bisBehavCommon.setRetry(String.valueOf(validateParams.getRetry()));

                    ArrayList bisBehavTaskList = new ArrayList<>();

                    bisBehavLog.setBehavCommon(bisBehavCommon);
                    bisBehavLog.setBehavTask(bisBehavTaskList);
                    bisBehavLog.setBehavToken(bisBehavToken);
                    bisBehavLog.setClientInfo(clientInfo);

                    // The behaviour-log JSON is hashed with MD5 and formatted as uppercase hex,
                    // then lowercased. For example, byte 0xFF becomes "FF" and then "ff". If MD5
                    // is unavailable, an empty string is added to result_image_frame_hash.
                    try {
                        MessageDigest md = null;
                        StringBuilder md5Value = new StringBuilder();

                        try {
                            md = MessageDigest.getInstance("MD5");
                            md.update(JSON.toJSONString(bisBehavLog).getBytes());
                        } catch (NoSuchAlgorithmException exception) {
                        }

                        if (md != null) {
                            byte[] md5Bytes = md.digest();
                            for (byte temp : md5Bytes) {
                                md5Value.append(String.format("%02X", temp));
                            }
                        }

                        String md5Key = md5Value.toString().toLowerCase();
                        HandlerThreadPool.result_image_frame_hash.add(md5Key);

                        validateContent.behavLog = MiscUtil.base64Encode(JSON.toJSONString(bisBehavLog).getBytes());
                        validateContent.behavLogSig = ""; // 如有需要，请签名
                    } catch (Exception ex) {
                        RecordService.getInstance().recordException(ex);
                    }

                    validateContent.bisToken = "";
                    if (protocolContent != null) {
                        // bisToken 同样优先使用客户端配置的token
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            validateContent.bisToken = protocolContent.androidClientConfig.token;
                        } else {
                            validateContent.bisToken = protocolContent.token;
                        }
                    }
                    String data = JSON.toJSONString(validateContent);
                    // The final body is {"zimId", "zimData": content JSON, "externParam"}.
                    // externParam always holds meta_info, and holds the "/bucket/" video path and
                    // MD5 when a verify video name exists.
                    JSONObject packJsonObject = new JSONObject();
                    packJsonObject.put("zimId", validateParams.getZimId());
                    packJsonObject.put("zimData", data);

                    JSONObject additionParamsObject = new JSONObject();
                    additionParamsObject.put("meta_info", validateParams.getMetaInfo());

                    String verifyVideo = validateParams.getOssVerifyVideo();
                    OSSConfig ossVideoConfig = null;
                    if (!TextUtils.isEmpty(verifyVideo) && (ossVideoConfig = ToygerConfig.getInstance().getOSSConfig()) != null) {
                        verifyVideo = "/" + ossVideoConfig.BucketName + "/" + verifyVideo;
                        additionParamsObject.put("verifyVideo", verifyVideo);
                        additionParamsObject.put("verifyVideoMd5", validateParams.getOssVerifyVideoMd5());
                    }

                    // Certificate fields and a base64 JPG are added only when both the OCR info
                    // and the front image exist.
                    byte[] ocrBitmap = validateParams.getOcrFrontBitmap();
                    if ((validateParams.getOcrInfo() != null) && (ocrBitmap != null)) {
                        additionParamsObject.put("cert_name", validateParams.getOcrInfo().name);
                        additionParamsObject.put("cert_no", validateParams.getOcrInfo().num);
                        additionParamsObject.put("cert_type", "IDCARD");
                        additionParamsObject.put("identity_type", "CERT");
                        additionParamsObject.put("custom_data_type", "BASE64_JPG");
                        additionParamsObject.put("custom_data", MiscUtil.base64Encode(ocrBitmap));
                    }

                    // With the rare-character UI enabled, the stored name and id number replace
                    // any OCR values and are cleared at once, so they are sent only once.
                    AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
                    if((androidClientConfig != null) && (androidClientConfig.getNavi() != null) && (androidClientConfig.getNavi().isNeedRareCharUi())) {
                        additionParamsObject.put("cert_name", ToygerConfig.getInstance().getRareName());
                        ToygerConfig.getInstance().setRareName("");
                        additionParamsObject.put("cert_no", ToygerConfig.getInstance().getRareIdNumber());
                        ToygerConfig.getInstance().setRareIdNumber("");
                    }

                    packJsonObject.put("externParam", additionParamsObject);
                    validateParams.setData(packJsonObject.toJSONString());
                    // The packed data is stored in the extra map under "data" as well as in
                    // validateParams.
                    params.put("data", validateParams.getData());
                }
            }
        };

        verifyTask.setPackRequestRunnable(packRequestRunnable);

        return verifyTask;
    }

    /**
     * The callback passes errors to sendErrorCode. When uploads fail, it removes what the server
     * should no longer expect, then returns false.
     */
    public ZimValidateCallback getValidateCallback() {
        return new FaceValidateCallBack() {
            public void sendErrorCode(String errCode, String extInfo) {
                FaceShowPresenter.this.sendErrorCode(errCode, extInfo);
            }

            public boolean onContentUploadFailed(VerifyTask task, List<Pair<Integer, String>> failedContents) {
                // The first failed entry whose string contains "chameleon" drops all chameleon
                // names, sets the meta's "chameleon" to "" and stops scanning; the other failures
                // are left to the loop below.
                ChameleonFrames chameleonManager = ToygerPresenter.getInstance().chameleonFrames;
                if (chameleonManager != null && task != null) {
                    Map<String, Object> verifyParams = task.getVerifyParams();
                    ValidateParams validateParams = (ValidateParams) verifyParams.get("validateParams");
                    if (validateParams != null && failedContents != null) {
                        for (Pair<Integer, String> failedContent : failedContents) {
                            if (failedContent != null && failedContent.second != null
                                    && failedContent.second.contains("chameleon")) {
                                // 变色龙文件上传失败，清除相关上传信息
                                validateParams.setChameleonFileName(null);
                                chameleonManager.requestFileNames.clear();
                                chameleonManager.fileNames.clear();
                                if (chameleonManager.metaInfo != null) {
                                    chameleonManager.metaInfo.put("chameleon", "");
                                }
                                if (chameleonManager.metaInfo == null) {
                                    chameleonManager.metaInfo = new JSONObject();
                                }
                                validateParams.setChameleonMetaInfo(chameleonManager.metaInfo.toJSONString());
                                break;
                            }
                        }
                    }
                }

                // 从可选文件中移除上传失败的文件
                if (task != null && task.getVerifyParams() != null) {
                    ValidateParams validateParams = (ValidateParams) task.getVerifyParams().get("validateParams");
                    if (validateParams != null) {
                        List<Pair<String, String>> ossOptionalFiles = validateParams.getOssOptionalFiles();
                        if (ossOptionalFiles != null) {
                            // Each failed string removes every optional file whose path contains
                            // it. For example, failure "a.jpeg" removes ("id1", "/b/x_a.jpeg").
                            for (Pair<Integer, String> failedContent : failedContents) {
                                if (failedContent.second != null) {
                                    List<Pair<String, String>> removedFiles = new ArrayList<>();
                                    for (Pair<String, String> optionalFile : ossOptionalFiles) {
                                        if (optionalFile.second != null && optionalFile.second.contains(failedContent.second)) {
                                            removedFiles.add(optionalFile);
                                        }
                                    }
                                    ossOptionalFiles.removeAll(removedFiles);
                                }
                            }
                            validateParams.setOssOptionalFiles(ossOptionalFiles);
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Splits "code~_~extra" with limit -1, so a trailing empty extra is kept. The part after the
     * separator becomes both securityMonitor and verifyResult. An empty code becomes Z1000.
     */
    private void onErrorCode(String returnCode) {
        String securityMonitor = "";
        String verifyResult = null;
        if (returnCode.contains(CODE_SPLIT_SIGN)) {
            String[] infoList = returnCode.split(CODE_SPLIT_SIGN, -1);
            returnCode = infoList[0];
            securityMonitor = infoList[1];
            verifyResult = infoList[1];
        }
        if (TextUtils.isEmpty(returnCode)) {
            returnCode = "Z1000";
        }

        // Z5146 opens AuthDegradeActivity for a result when auth degrade is enabled and the
        // ToygerConfig check here returns false. The auth URL comes from verifyResult's ExtParams,
        // and the flow continues in onActivityResult.
        if (ClientConfigUtil.enableAuthDegrade()
                && returnCode.contains("Z5146") &&
                !ToygerConfig.getInstance().isAntDigital()) {
            Intent intent = new Intent(mActivity, AuthDegradeActivity.class);

            String ssoUrl = parseAlipayAuthUrl(verifyResult);
            if (ssoUrl != null) {
                intent.putExtra("alipay_auth_url", ssoUrl);
            }

            mActivity.startActivityForResult(intent, REQUEST_CODE_AUTH_DEGRADE);
            return;
        }

        // 统计耗时
        generateFaceDetectInfos(false);
        // Costs are recorded before the fragment is told verification ended.
        // generateFaceDetectInfos returns early if it already ran.
        mBizFragment.onVerifyEnd();

        // Code 3003 skips every dialog and finishes directly with securityMonitor.
        boolean isUserCancel = returnCode.equals("3003");

        // 是否启用UI消息框，是的话就显示错误提示框，否则，直接退出
        if (ToygerConfig.getInstance().isUseMsgBox() && !isUserCancel) {
            final String finalReturnCode = returnCode;
            // In message-box mode a known code shows its dialog, and OK finishes with empty data.
            // An unknown code finishes at once, also without securityMonitor.
            if (!showErrorMsgBox(returnCode, new IDTUICallBack.MessageBoxCallBack() {
                @Override
                public void onOK() {
                    sendResponseAndFinish(finalReturnCode, "");
                }

                @Override
                public void onCancel() {

                }
            })) {
                sendResponseAndFinish(returnCode, "");
            }
        } else {
            sendResponseAndFinish(returnCode, securityMonitor);
        }
    }

    /**
     * Reads verifyResult as JSON, then its ExtParams string as JSON, then certifyUrl. For example,
     * {"ExtParams":"{\"certifyUrl\":\"u\"}"} gives "u". Empty or invalid input gives null, and
     * parse errors are recorded.
     */
    private String parseAlipayAuthUrl(String verifyResult) {
        if (TextUtils.isEmpty(verifyResult)) {
            return null;
        }
        try {
            JSONObject json = JSONObject.parseObject(verifyResult);
            String extParams = json.getString("ExtParams");
            if (TextUtils.isEmpty(extParams)) {
                return null;
            }
            JSONObject extParamsJson = JSONObject.parseObject(extParams);
            String url = extParamsJson.getString("certifyUrl");
            return TextUtils.isEmpty(url) ? null : url;
        } catch (Exception ex) {
            RecordService.getInstance().recordException(ex);
            return null;
        }
    }

    /**
     * 返回信息，并关闭界面
     *
     * @param errCode      错误码
     * @param responseData 返回数据
     */
    private void sendResponseAndFinish(String errCode, String responseData) {
        // lastBitmap is filled from the final image only when still unset. The final image's nv21 is
        // cleared and bitmap recycled before the presenter gets the code and data and the activity
        // finishes.
        if (ToygerResponse.getInstance().lastBitmap == null) {
            ToygerResponse.getInstance().lastBitmap = ZIMFinallImage.getInstance().getBitmap();
        }
        ZIMFinallImage finalImage = ZIMFinallImage.getInstance();
        finalImage.nv21 = null;
        try {
            Bitmap lastFrame = finalImage.bitmap;
            if (lastFrame != null && !lastFrame.isRecycled()) {
                finalImage.bitmap.recycle();
            }
            finalImage.bitmap = null;
        } catch (Throwable ignored) {
        }

        RecordService.getInstance().recordEvent(2, "ToygerActivityClose", "errCode", errCode);

        ToygerPresenter.getInstance().sendResult(errCode, responseData);

        mActivity.finish();
    }

    /**
     * Adds guardTokenInfo to the given JSON, so the caller's object changes too, and returns the
     * serialized result.
     */
    public static String addGuardTokenInfo(String zimId, JSONObject metaInfo) {
        metaInfo.put("guardTokenInfo",
                JSON.toJSONString(SecurityExt.getGuardTokenInfo(zimId, ToygerConfig.getInstance().getGuardFlag())));
        return metaInfo.toJSONString();
    }

    /**
     * Logs the token and its length when present; any failure is only recorded.
     */
    private static void recordMfpToken(JSONObject metaInfo) {
        try {
            if (metaInfo.containsKey("mfpToken")) {
                String mfpToken = metaInfo.getString("mfpToken");
                RecordService.getInstance().recordEvent(2, "mfpTokenVerify",
                        "mfpToken", mfpToken,
                        "tokenLength", String.valueOf(mfpToken.length()));
            }
        } catch (Throwable ex) {
            RecordService.getInstance().recordException(ex);
        }
    }

    /**
     * Example: tip A is shown and B arrives, so B waits 300 ms. If A arrives again within that
     * time, B is dropped. A repeated B does not restart the timer. A new C replaces B and restarts
     * it. With no current tip, the new tip is shown at once.
     */
    private void enqueueElemeFaceTip(int code, int staticMessage, Bundle extraInfo) {
        if (currentFaceTip == null) {
            uiControlHandler.removeCallbacks(pendingFaceTipRunnable);
            pendingFaceTip = null;
            applyFaceTip(code, staticMessage, extraInfo);
            return;
        }
        // 与当前提示相同，取消等待中的提示
        if (currentFaceTip.matches(code, staticMessage)) {
            uiControlHandler.removeCallbacks(pendingFaceTipRunnable);
            pendingFaceTip = null;
            return;
        }
        if (pendingFaceTip != null && pendingFaceTip.matches(code, staticMessage)) {
            return;
        }
        // 延迟显示新提示，避免提示频繁切换
        pendingFaceTip = new FaceTipState(code, staticMessage, extraInfo);
        uiControlHandler.removeCallbacks(pendingFaceTipRunnable);
        uiControlHandler.postDelayed(pendingFaceTipRunnable, ELEME_FACE_TIP_PENDING_DELAY_MS);
    }

    /**
     * A tip equal to the current one refreshes the action and audio only, and its new extraInfo is
     * ignored.
     */
    private boolean applyFaceTip(int code, int staticMessage, Bundle extraInfo) {
        if (currentFaceTip != null && currentFaceTip.matches(code, staticMessage)) {
            updateFaceTipActionAndAudio(code, staticMessage);
            return false;
        }
        return applyFaceTip(new FaceTipState(code, staticMessage, extraInfo));
    }

    /**
     * While destroyed or inactive, the tip is dropped and currentFaceTip is not set, so the next
     * tip is compared against the older one.
     */
    private boolean applyFaceTip(FaceTipState faceTip) {
        if (mIsDestroyed || mBizFragment == null || !mBizFragment.isActive()) {
            return false;
        }
        // The fragment is updated only when the tip changes, but the show action and audio are
        // refreshed on every call.
        boolean changed = currentFaceTip == null || !currentFaceTip.matches(faceTip);
        if (changed) {
            currentFaceTip = faceTip;
            String promptTitle = getPromptTitle(faceTip.getFaceCode(), faceTip.getExtraInfo());
            String actionTitle = getActionTitle(faceTip.getFaceCode(), faceTip.getStaticMessage());
            mBizFragment.onFaceTipsUpdateFace(actionTitle, promptTitle, faceTip.getExtraInfo());
        }
        updateFaceTipActionAndAudio(faceTip.getFaceCode(), faceTip.getStaticMessage());
        return changed;
    }

    private void updateFaceTipActionAndAudio(int code, int staticMessage) {
        updateUiShowAction(code, staticMessage);
        // Audio plays only while isAudioOpen is set and the code differs from the last one
        // soundPlay accepted.
        if (isAudioOpen && currentAudio != code) {
            soundPlay(code);
        }
    }

    /**
     * Removes the delayed tip and forgets both tips, so the next tip after a retry or teardown is
     * shown at once.
     */
    private void resetFaceTipStates() {
        uiControlHandler.removeCallbacks(pendingFaceTipRunnable);
        currentFaceTip = null;
        pendingFaceTip = null;
    }

    /**
     * Maps a tip to a UI action id. Codes 0 and 12 keep the current action, 11/14/15/17/18 map to
     * 1/2/3/5/6, 25 to 29 give 8 when staticMessage is 8 and 7 otherwise, 30 to 34 pass
     * staticMessage through, and anything else gives 0.
     */
    private void updateUiShowAction(int code, int staticMessage) {
        int showAction;
        switch (code) {
            case 0:
            case 12:
                showAction = currentShowAction;
                break;
            case 11:
                showAction = 1;
                break;
            case 14:
                showAction = 2;
                break;
            case 15:
                showAction = 3;
                break;
            case 17:
                showAction = 5;
                break;
            case 18:
                showAction = 6;
                break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                showAction = staticMessage == 8 ? 8 : 7;
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                showAction = staticMessage;
                break;
            default:
                showAction = 0;
                break;
        }
        // No message is sent when the action is unchanged.
        if (currentShowAction == showAction) {
            return;
        }
        currentShowAction = showAction;

        // 通知动作变化，非默认动作延迟100ms
        uiControlHandler.removeMessages(914);
        // Any earlier 914 is removed first, so only the last change in a 100 ms window reaches the
        // face service. Action 0 is sent with no delay.
        Message msg = Message.obtain(uiControlHandler);
        msg.what = 914;
        msg.arg1 = currentShowAction;
        uiControlHandler.sendMessageDelayed(msg, currentShowAction == 0 ? 0L : 100L);
    }

    public void showFaceTips(int code, int staticMessage, Bundle extraInfo) {
        // 活体识别的动作上传
        if (currentDetectAction != staticMessage) {
            // A change of staticMessage closes the previous action's timing. It counts as success
            // unless code is 1. For example, a switch from 1 to 2 with code 14 records the
            // previous action as success.
            boolean actionResult = code != 1;
            addFaceDetectInfos(actionResult);
        }
        currentDetectAction = staticMessage;

        // The ToygerConfig UI flag picks the debounced path; otherwise tips apply at once.
        if (ToygerConfig.getInstance().isElemUI()) {
            enqueueElemeFaceTip(code, staticMessage, extraInfo);
        } else {
            applyFaceTip(code, staticMessage, extraInfo);
        }
    }

    /**
     * Records how long the current action took and restarts the action timer, even when nothing
     * was recorded.
     */
    public void addFaceDetectInfos(boolean actionResult) {
        String currentAction = CollectInfoUtil.livenessName(currentDetectAction);
        // The name "null" from livenessName marks an unnamed action. It is logged as costActionCodeErr
        // unless the action is -1 (none yet).
        if ("null".equals(currentAction)) {
            if (-1 != currentDetectAction) {
                RecordService.getInstance().recordEvent(3, "costActionCodeErr", "currentActionCode", String.valueOf(currentDetectAction));
            }
        } else {
            long actionCost = System.currentTimeMillis() - actionStartTime;
            RecordService.getInstance().recordEvent(2, "actionEnd", "name", currentAction, "cost", String.valueOf(actionCost), "type", actionResult ? "success" : "fail");
            faceDetectCostInfos.put(currentAction, actionCost);
        }

        actionStartTime = System.currentTimeMillis();
    }

    /**
     * 声音提示
     *
     * @param tips 提示码
     */
    public void soundPlay(int tips) {
        // 加入音频处理
        switch (tips) {
            // Only the listed tip codes have audio. Any other code returns before stopping audio
            // or touching currentAudio.
            case 1:
                audioFileName = "dtf_integrity";
                break;
            case 2:
                audioFileName = "dtf_closer";
                break;
            case 3:
                audioFileName = "dtf_away";
                break;
            case 5:
            case 6:
                audioFileName = "dtf_angle";
                break;
            case 8:
                audioFileName = "dtf_light";
                break;
            case 11:
                audioFileName = "dtf_blink";
                break;
            case 12:
                audioFileName = "dtf_stay";
                break;
            case 14:
                audioFileName = "dtf_left_yaw";
                break;
            case 15:
                audioFileName = "dtf_right_yaw";
                break;
            case 19:
                audioFileName = "dtf_too_more_face";
                break;
            default:
                return;
        }

        // 停止声音播放,即时切换
        TipSound.stop();

        // 延时16ms避免高速点击
        uiControlHandler.removeCallbacks(audioRunnable);
        // TipSound.stop() is called first and the previous post is removed, so only the last tip within 16
        // ms gets audioRunnable.
        uiControlHandler.postDelayed(audioRunnable, 16);

        currentAudio = tips;
    }

    /**
     * 获取动作标题
     *
     * @param code        提示代码
     * @param animotionId 动作id
     * @return 标题文案
     */
    public String getActionTitle(int code, int animotionId) {
        // Quality codes 20 to 23 always use the quality title. Otherwise the animation id picks
        // the title and sets hasLivenessAction. Id 0 with an earlier liveness action and code 0,
        // or ids 7 and 8, keep the empty key and -1.
        int defaultResId = -1;
        String titleKey = "";
        switch (code) {
            case 20:
            case 21:
            case 22:
            case 23:
                defaultResId = R.string.dtf_static_message_quality_tips;
                titleKey = "qualityTitle";
                break;
        }

        if (defaultResId == -1) {
            switch (animotionId) {
                case 0:
                    // Before any liveness action, id 0 shows the photinus title. After one, id 0
                    // shows the blink title unless code is 0.
                    if (hasLivenessAction) {
                        if (code != 0) {
                            defaultResId = R.string.dtf_face_comm_tips_text;
                            titleKey = "faceTitleBlink";
                        }
                    } else {
                        defaultResId = R.string.dtf_face_photinus_comm_tips_text;
                        titleKey = "photinusCommTips";
                    }
                    break;
                case 1:
                    defaultResId = R.string.dtf_face_comm_tips_text;
                    titleKey = "faceTitleBlink";
                    hasLivenessAction = true;
                    break;
                case 2:
                    defaultResId = R.string.dtf_static_message_left_yaw_liveness;
                    titleKey = "leftYawLiveness";
                    hasLivenessAction = true;
                    break;
                case 3:
                    defaultResId = R.string.dtf_static_message_right_yaw_liveness;
                    titleKey = "rightYawLiveness";
                    hasLivenessAction = true;
                    break;
                case 6:
                    defaultResId = R.string.dtf_face_photinus_comm_tips_text;
                    titleKey = "photinusCommTips";
                    hasLivenessAction = true;
                    break;
                case 7:
                case 8:
                    hasLivenessAction = true;
                    break;
            }
        }

        return MultiLangUtils.getFaceLanguageValue(mActivity, titleKey, defaultResId);
    }

    /**
     * 根据code获取提示语
     *
     * @param code 提示语code
     * @return 拍摄字符串提示
     */
    public String getPromptTitle(int code, Bundle extraInfo) {
        // Each prompt code maps to a language key and a default string resource. Codes without a
        // case, such as 0, 13, 16 or 17, pass the empty key and -1.
        int defaultResId = -1;
        String titleKey = "";
        switch (code) {
            case 1:
                defaultResId = R.string.dtf_no_face;
                titleKey = "faceNotFound";
                break;
            case 2:
                defaultResId = R.string.dtf_distance_too_far;
                titleKey = "faceTooFar";
                break;
            case 3:
                defaultResId = R.string.dtf_distance_too_close;
                titleKey = "faceTooClose";
                break;
            case 4:
                defaultResId = R.string.dtf_face_not_in_center;
                titleKey = "faceNotIn";
                break;
            case 5:
            case 6:
            case 20:
                defaultResId = R.string.dtf_bad_pitch;
                titleKey = "badPitch";
                break;
            case 19:
                defaultResId = R.string.dtf_face_too_more;
                titleKey = "faceTooMore";
                break;
            case 7:
                defaultResId = R.string.dtf_is_moving;
                titleKey = "faceIsMoving";
                break;
            case 8:
                defaultResId = R.string.dtf_bad_brightness;
                titleKey = "faceBrightless";
                break;
            case 10:
                defaultResId = R.string.dtf_bad_eye_openness;
                titleKey = "eyesOnScreen";
                break;
            case 11:
                defaultResId = R.string.dtf_blink_openness;
                titleKey = "blink";
                break;
            case 14:
                defaultResId = R.string.dtf_left_yaw_guide;
                titleKey = "leftYaw";
                break;
            case 15:
                defaultResId = R.string.dtf_right_yaw_guide;
                titleKey = "rightYaw";
                break;
            case TG_TIPS_DO_PHOTIUS:
                defaultResId = R.string.dtf_topText_do_photinus;
                titleKey = "doPhotinus";
                break;
            case 12:
            case 18:
                defaultResId = R.string.dtf_stack_time;
                titleKey = "stackTime";
                break;
            case 21:
            case 23:
                defaultResId = R.string.dtf_has_occlusion;
                titleKey = "faceOcclusion";
                break;
            case 9:
                defaultResId = R.string.dtf_bad_quality;
                titleKey = "faceBadQuality";
                break;
            case 22:
                defaultResId = R.string.dtf_has_hat;
                titleKey = "hasHat";
                break;

            case 25:
                defaultResId = R.string.dtf_target_too_far;
                titleKey = "targetTooFar";
                break;
            case 26:
                defaultResId = R.string.dtf_target_too_close;
                titleKey = "targetTooClose";
                break;
            case 27:
                defaultResId = R.string.dtf_calibrate_too_far;
                titleKey = "calibrateTooFar";
                break;
            case 28:
                defaultResId = R.string.dtf_calibrate_too_close;
                titleKey = "calibrateTooClose";
                break;
            case 29:
                defaultResId = R.string.dtf_nearfar_collect;
                titleKey = "nearFarCollect";
                break;
            case 30:
                defaultResId = R.string.dtf_face_not_in_position;
                titleKey = "faceNotInPosition";
                break;
            case 31:
                defaultResId = R.string.dtf_face_move_up;
                titleKey = "faceMoveUp";
                break;
            case 32:
                defaultResId = R.string.dtf_face_move_down;
                titleKey = "faceMoveDown";
                break;
            case 33:
                defaultResId = R.string.dtf_face_move_left;
                titleKey = "faceMoveLeft";
                break;
            case 34:
                defaultResId = R.string.dtf_face_move_right;
                titleKey = "faceMoveRight";
                break;
            default:
                break;
        }

        return MultiLangUtils.getFaceLanguageValue(mActivity, titleKey, defaultResId);
    }

    /**
     * 开始炫彩采集
     */
    public void startPhotinus() {
        // Creates the colour overlay before telling the fragment photinus began; message 911 calls
        // it.
        initPhotinusView();

        mBizFragment.onPhotinusBegin();
    }

    /**
     * 初始化炫彩layout
     */
    public boolean initPhotinusView() {
        // Runs only once. A null container returns false and leaves mPhotinusView null, so later
        // colour updates only reach the fragment.
        if (mPhotinusView != null) {
            return true;
        }

        FrameLayout photinusLayout = mBizFragment.getPhotinusContainer();
        mPhotinusContianer = photinusLayout;
        if (photinusLayout == null) {
            return false;
        }
        mPhotinusContianer.setVisibility(View.VISIBLE);

        mPhotinusView = new View(mActivity, null);
        mPhotinusContianer.addView(mPhotinusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return true;
    }

    /**
     * actionSet is used directly as an ARGB colour int, and the fragment receives the same value.
     */
    public void onChangePhotinusColor(int actionSet) {
        if (mPhotinusView != null) {
            mPhotinusView.setBackgroundColor(actionSet);
        }

        mBizFragment.onPhotinusColorUpdate(actionSet);
    }

    /**
     * 开启preview
     */
    public void startPreview() {
        // 页面已停止或首次进入时显示遮罩
        if (pageStatus == STATUS_STOP || pageStatus == STATUS_PREVIEW_COVER) {
            // The cover stays while the page is stopped or still in its first cover state;
            // otherwise it is hidden.
            showAvatar(true, false);
        } else {
            showAvatar(false, false);
        }

        final ToygerPresenter tp = ToygerPresenter.getInstance();
        // 初始化摄像头
        if (tp != null && mCameraSurfaceView != null) {
            // 有美颜组件时，美颜层控制最终显示，摄像头预览层保持隐藏
            // 无美颜组件时，原行为：预览层直接显示
            if (mBeautySurfaceView == null) {
                // In beauty mode the 1x1 camera view is never made visible; the beauty view shows
                // the picture.
                mCameraSurfaceView.setVisibility(View.VISIBLE);
            }

            // Sets the shared minimum width of 640 on CameraConstants before init reads it.
            CameraConstants.CAMERA_MIN_WIDTH = 640; // 相机预览宽度
            mCameraSurfaceView.init(mActivity, true, true, null);
            mCameraSurfaceView.setCameraCallback(tp);

            // Set camera callback on beauty surface view
            if (mBeautySurfaceView != null) {
                // The presenter is also the beauty view's camera callback. Reflection failures are
                // ignored, and the view then gets no callback.
                try {
                    Class<?> surfaceViewCls = getBeautySurfaceViewClass();
                    if (surfaceViewCls != null) {
                        java.lang.reflect.Method setCamCbMethod = surfaceViewCls.getMethod("setCameraCallback", Class.forName("com.veldavan.face.camera.ICameraCallback"));
                        setCamCbMethod.invoke(mBeautySurfaceView, tp);
                    }
                } catch (Exception ex) {
                }
            }

            if (mBeautySurfaceView != null && mBeautyPreviewHelper != null) {
                try {
                    Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                    if (previewHelperCls != null) {
                        java.lang.reflect.Method startMethod = previewHelperCls.getMethod("start");
                        startMethod.invoke(mBeautyPreviewHelper);
                    }
                } catch (Exception ex) {
                }

                final Object finalBeautyPreviewHelper = mBeautyPreviewHelper;
                // The helper is started at once, but it only gets the camera interface when the
                // asynchronous callback delivers one.
                mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                    @Override
                    public void onResult(ICameraInterface paramT) {
                        if (paramT != null && finalBeautyPreviewHelper != null) {
                            try {
                                Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                                if (previewHelperCls != null) {
                                    java.lang.reflect.Method setCamIntfMethod = previewHelperCls.getMethod("setCameraInterface", 
                                        Class.forName("com.veldavan.face.camera.ICameraInterface"));
                                    setCamIntfMethod.invoke(finalBeautyPreviewHelper, paramT);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        }

        // Preview stage 0 is reported here; message 923 reports stage 1 once frames arrive.
        mBizFragment.onCameraPreviewBegin(0);
    }

    /**
     * 停止preview
     */
    public void stopPreview() {
        // 停止摄像头预览
        if (mCameraSurfaceView != null) {
            // The fragment hears that preview ended even when the camera interface is null. The
            // beauty helper is stopped separately and right away.
            mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                @Override
                public void onResult(ICameraInterface iCameraInterface) {
                    if (iCameraInterface != null) {
                        iCameraInterface.stopPreview();
                    }
                    mBizFragment.onCameraPreviewEnd();
                }
            });
        }

        // Stop beauty preview helper
        if (mBeautyPreviewHelper != null) {
            try {
                Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                if (previewHelperCls != null) {
                    java.lang.reflect.Method stopMethod = previewHelperCls.getMethod("stop");
                    stopMethod.invoke(mBeautyPreviewHelper);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 初始化 摄像头layout
     */
    public boolean initCameraView() {
        // Runs only once. A null container returns false and creates no views. Beauty mode needs
        // the config flag, the client-config flag and both module classes. A missing module falls
        // back to a normal full-size camera view, and the cover is always added last.
        if (mCameraSurfaceView != null) {
            return true;
        }

        FrameLayout cameraLayout = mBizFragment.getCameraContainer();
        mCameraContainer = cameraLayout;
        if (cameraLayout == null) {
            return false;
        }
        mCameraContainer.setVisibility(View.VISIBLE);

        boolean beautyConfigEnabled = ToygerConfig.getInstance().isBeautyEnabled() && ClientConfigUtil.getBeautyEnable();
        boolean beautyModuleAvailable = isBeautyModuleAvailable();
        
        // 分支判定：根据 beauty 开关和模块可用性决定创建策略
        if (beautyConfigEnabled && beautyModuleAvailable) {
            // 分支1：开关开启 + 模块可用 → 尝试启用美颜
            try {
                Class<?> surfaceViewCls = getBeautySurfaceViewClass();
                if (surfaceViewCls == null) {
                    throw new RuntimeException("beautySurfaceViewClassIsnull");
                }
                // The beauty view is built through its (Context, AttributeSet) constructor. If it
                // fails, it is removed again and beautyConfigEnabled becomes false.
                java.lang.reflect.Constructor<?> constructor = surfaceViewCls.getConstructor(Context.class, AttributeSet.class);
                mBeautySurfaceView = constructor.newInstance(mActivity, null);
                if (mBeautySurfaceView == null) {
                    throw new RuntimeException("mBeautySurfaceViewIsnull");
                }
                mCameraContainer.addView((View) mBeautySurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Exception ex) {
                RecordService.getInstance().recordEvent(4, "BeautyConfig",
                        "errMsg", "beautyModule=loaded_but_init_failed: " + Log.getStackTraceString(ex));
                beautyConfigEnabled = false;
                if (mBeautySurfaceView != null) {
                    mCameraContainer.removeView((View) mBeautySurfaceView);
                    mBeautySurfaceView = null;
                }
            }
            
            // 美颜模式：创建 CameraSurfaceView 和 BeautyPreviewHelper
            if (beautyConfigEnabled) {
                mCameraSurfaceView = new CameraSurfaceView(mActivity, null);
                // The camera view is added at index 1, after the beauty view, with a 1x1 size; the
                // beauty view fills the container.
                mCameraContainer.addView(mCameraSurfaceView, 1, 1);

                try {
                    Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                    if (previewHelperCls == null) {
                        RecordService.getInstance().recordEvent(4, "BeautyConfig",
                                "errMsg", "beautyPreviewHelperClass is null, beauty module not available");
                        throw new RuntimeException("beautyPreviewHelperClass is null");
                    }
                    // The helper is linked to the beauty view, and a switch-failure listener is
                    // registered that falls back to normal mode. If any of this throws, the
                    // helper, the beauty view and the camera view are all removed.
                    mBeautyPreviewHelper = previewHelperCls.getConstructor().newInstance();

                    java.lang.reflect.Method setBeautySurfaceMethod = previewHelperCls.getMethod("setBeautySurfaceView", Object.class);
                    setBeautySurfaceMethod.invoke(mBeautyPreviewHelper, mBeautySurfaceView);

                    java.lang.reflect.Method setListenerMethod = previewHelperCls.getMethod("setOnPreviewSwitchFailedListener", 
                        Class.forName("com.veldavan.face.camera.render.BeautyPreviewHelper$OnPreviewSwitchFailedListener"));
                    setListenerMethod.invoke(mBeautyPreviewHelper, (BeautyPreviewHelper.OnPreviewSwitchFailedListener) () -> {
                        RecordService.getInstance().recordEvent(3, "BeautyConfig",
                                "msg", "previewSwitchFailed_fallbackToNonBeauty");
                        fallbackToNonBeautyMode();
                    });
                } catch (Throwable ex) {
                    RecordService.getInstance().recordEvent(4, "BeautyConfig",
                            "errMsg", "beautyPreviewHelperInitFailed: " + ex.getMessage());
                    mBeautyPreviewHelper = null;
                    if (mBeautySurfaceView != null) {
                        mCameraContainer.removeView((View) mBeautySurfaceView);
                        mBeautySurfaceView = null;
                    }
                    if (mCameraSurfaceView != null) {
                        mCameraContainer.removeView(mCameraSurfaceView);
                        mCameraSurfaceView = null;
                    }
                }
            }
        } else if (beautyConfigEnabled && !beautyModuleAvailable) {
            // 分支2：开关开启 + 模块不可用 → 降级为普通模式
            mCameraSurfaceView = new CameraSurfaceView(mActivity, null);
            // With the flag on but classes missing, the camera view is full-size exactly as in
            // normal mode, and beautyConfigEnabled stays true in the log event.
            mCameraContainer.addView(mCameraSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // 分支3：开关关闭 → 普通模式
            mCameraSurfaceView = new CameraSurfaceView(mActivity, null);
            mCameraContainer.addView(mCameraSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // 记录埋点：模块可用性和开关状态
        RecordService.getInstance().recordEvent(2, "BeautyConfig",
                "beautyModuleAvailable", String.valueOf(beautyModuleAvailable),
                "beautyEnabled", String.valueOf(beautyConfigEnabled));

        // 初始化遮罩图
        mAvatarView = new ImageView(mActivity, null);
        // The white cover is added after the camera views, so it sits on top until message 923
        // fades it.
        mAvatarView.setBackgroundColor(Color.WHITE);
        mAvatarView.setVisibility(View.VISIBLE); // 默认显示
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 宽高自适应的vga的中心部分
        mCameraContainer.addView(mAvatarView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return true;
    }

    /**
     * 统计 操作 耗时信息
     *
     * @param result true 表示成功，false 表示失败
     */
    public void generateFaceDetectInfos(boolean result) {
        // add state into extInfo
        final Map<String, String> extInfo = new HashMap<String, String>();
        // Runs once per attempt: the "total" entry makes later calls return, and
        // cleanAndRetryFaceScan clears it. For example, with activityStartTime at 1000 and
        // actionEndTime at 0 when called at 9000, total is 8000.
        synchronized (faceDetectCostInfos) {
            if (faceDetectCostInfos.containsKey("total")) {
                return;
            }

            // total
            if (0 == actionEndTime) {
                actionEndTime = System.currentTimeMillis();
            }
            long timeCost = actionEndTime - activityStartTime;
            faceDetectCostInfos.put("total", timeCost);

            // last action
            String currentAction = CollectInfoUtil.livenessName(currentDetectAction);
            // The final action gets the whole total as its cost, and only if it has no entry yet.
            // It is skipped when the action is 0 after an earlier liveness action.
            if (!(currentDetectAction == 0 && hasLivenessAction)) {
                if (!faceDetectCostInfos.containsKey(currentAction)) {
                    faceDetectCostInfos.put(currentAction, timeCost);
                }
                RecordService.getInstance().recordEvent(2,
                        "actionEnd", "name", currentAction, "cost",
                        String.valueOf(timeCost), "type", result ? "success" : "fail");
            }

            String faceDetectCostJson = JSONObject.toJSONString(faceDetectCostInfos);
            extInfo.put("verifyCost", faceDetectCostJson);
            RecordService.getInstance().recordEvent(2, "actionCost", "cost", faceDetectCostJson);
        }

        // Costs are merged into any ToygerResponse extInfo that already exists, under
        // "verifyCost".
        if (ToygerResponse.getInstance().extInfo == null) {
            ToygerResponse.getInstance().extInfo = new HashMap<String, String>();
        }
        ToygerResponse.getInstance().extInfo.putAll(extInfo);
    }

    /**
     * 采集完成：生成上传内容并开始校验
     */
    private void onFaceComplete() {
        // Stops preview and the countdown, removes the camera views through a post to
        // uiControlHandler, then packs content and starts verification on a background thread.
        ToygerConfig.getInstance().setFlowCode("faceLiveness");

        long scanCost = System.currentTimeMillis() - faceScanStartTime;
        RecordService.getInstance().recordEvent(2, "faceScan", "status", "face completed", "scanCost", String.valueOf(scanCost));

        stopPreview();

        if (mCountDown != null) {
            mCountDown.cleanup();
        }

        RecordService.getInstance().recordEvent(2, "uploadFaceImage", "status", "start upload face image");

        // 移除上一个录制的摄像头预览
        uiControlHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    mCameraContainer.removeView(mCameraSurfaceView);
                    if (mBeautySurfaceView != null) {
                        mCameraContainer.removeView((View) mBeautySurfaceView);
                    }
                } catch (Throwable ex) {
                    RecordService.getInstance().recordException(ex);
                }
            }
        });

        // 开始上传
        Runnable uploadRunnable = new Runnable() {
            @Override
            public void run() {
                final OSSConfig ossConfig = ToygerConfig.getInstance().getOSSConfig();

                if (generateUploadContent(ossConfig)) {
                    onFaceVerify();
                }
            }
        };

        // generateUploadContent must finish before onFaceVerify, because generateVerifyContent
        // reads file names by index from verifyContent. When it sends an error code, no
        // verification follows.
        ThreadControl.runOnSingleThread(uploadRunnable);
    }

    private boolean generateUploadContent(OSSConfig ossConfig) {
        // The encrypted image encryptedFace is uploaded when encryption is required, else the plain image faceJpeg.
        // Neither present ends the flow with Z6004. Returns whether the content was generated.
        CaptureResult faceState = ToygerPresenter.getInstance().captureResult;

        byte[] faceImg = null;
        // 确定头像数据
        if (ToygerConfig.getInstance().isNeedEncryption()) {
            faceImg = faceState.encryptedFace;
        } else {
            faceImg = faceState.faceJpeg;
        }

        if (faceImg == null) {
            sendErrorCode("Z6004");
            return false;
        }

        if (ossConfig == null) {
            RecordService.getInstance().recordEvent(4, "uploadFaceImage", "status", "false", "errMsg", "ossConfig is invalid");
            sendErrorCode("Z1025");
            return false;
        }
        generateOSSContent(faceImg, ossConfig);
        return true;
    }

    private void pauseFaceScanProcess(boolean pause) {
        // A second pause while already in PAUSE only freezes the countdown and keeps
        // prevWorkState. The next resume then restores the state saved by the first pause.
        if (pause && ToygerPresenter.getInstance().workState == WorkState.PAUSE) {
            // 已经处于暂停状态，只需暂停倒计时
            if (mCountDown != null) {
                mCountDown.pause();
            }
        } else {
            if (pause) {
                if (mCountDown != null) {
                    mCountDown.pause();
                }
                // setWorkState returns the state it replaced; resume puts it back.
                prevWorkState = ToygerPresenter.getInstance().setWorkState(WorkState.PAUSE);
            } else {
                if (mCountDown != null) {
                    mCountDown.resume();
                }

                ToygerPresenter.getInstance().setWorkState(prevWorkState);
            }
        }
    }

    /**
     * Saved by the first pause and restored on resume.
     */
    private WorkState prevWorkState = null;

    /**
     * Starts a new attempt. After an interruption, the preview that onPause stopped is started
     * again. The page moves to INIT and the counter goes up. The face service gets the new count
     * as state 107, the fragment is told, message 910 starts a new countdown, and action timing
     * and tips are reset.
     */
    private void cleanAndRetryFaceScan() {
        // 暂停后重新开始时恢复预览
        if (pageStatus == STATUS_PAUSE && mCameraSurfaceView != null) {
            // notifyFrameStall is sent to the beauty helper before startPreview. Camera errors are
            // logged and do not stop the retry.
            mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                @Override
                public void onResult(ICameraInterface paramT) {
                    if (paramT != null && paramT.getCamera() != null) {
                        try {
                            if (mBeautyPreviewHelper != null) {
                                try {
                                    Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                                    if (previewHelperCls != null) {
                                        java.lang.reflect.Method notifyMethod = previewHelperCls.getMethod("notifyFrameStall");
                                        notifyMethod.invoke(mBeautyPreviewHelper);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            paramT.getCamera().startPreview();
                        } catch (Throwable ex) {
                            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(ex));
                        }
                    }
                }
            });
        }
        pageStatus = STATUS_INIT;

        SgomInfoManager.updateToken();

        RecordService.getInstance().recordEvent(2, "faceScan", "status", "time out, user retry:" + faceScanRetryCnt);

        // Incremented after the log line, so the log shows the number of retries before this one.
        faceScanRetryCnt++;

        ZIMFinallImage.getInstance().clean();
        ToygerPresenter toygerPresenter = ToygerPresenter.getInstance();
        int retryCount = faceScanRetryCnt;
        ToygerFaceService faceService = toygerPresenter.faceService;
        if (faceService != null) {
            try {
                toygerPresenter.retryCount = retryCount;
                faceService.updateNativeState(107, String.valueOf(retryCount));
            } catch (Exception ex) {
            }
        }

        mBizFragment.onRetry(faceScanRetryCnt);

        uiControlHandler.sendEmptyMessage(910);

        currentDetectAction = -1;
        resetFaceTipStates();

        faceDetectCostInfos.clear();
    }

    /**
     * Built with no Looper argument, so messages run on the thread that constructed the presenter.
     * Each case maps a message number from the capture side to a method here. Unknown numbers are
     * ignored, and every message returns true as handled.
     */
    public final Handler uiControlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the tip code, arg2 the static message, and the bundle may be null.
                case 904: {
                    showFaceTips(msg.arg1, msg.arg2, msg.peekData());
                    break;
                }

                case 902: {
                    onFaceComplete();
                    break;
                }

                case 910: {
                    retryFaceScan();
                    break;
                }
                case 903: {
                    onErrorCode((String) msg.obj);
                    break;
                }
                case 901: {
                    onCameraSizeChanged(msg.arg1, msg.arg2);
                    break;
                }
                // Sends the debounced show action to the face service as native state 106.
                // currentShowAction is written again from arg1.
                case 914: {
                    ToygerFaceService tgfaceservice = ToygerPresenter.getInstance().faceService;
                    if (tgfaceservice != null) {
                        try {
                            tgfaceservice.updateNativeState(106, String.valueOf(msg.arg1));
                        } catch (Exception ex) {
                        }
                    }

                    currentShowAction = msg.arg1;

                    break;
                }

                case 911: {
                    // 提前准备炫彩流程
                    startPhotinus();
                    break;
                }
                case 912: {
                    onChangePhotinusColor(msg.arg1);
                    break;
                }
                // Capture is done. It records the loading start time and the success costs, pauses
                // the countdown, shows the blurred cover, ends photinus when flag photinusEnabled is set, and
                // starts the verify UI.
                case 913: {
                    // 采集结束，进入校验
                    ToygerConfig.getInstance().setLoadingStartTime(System.currentTimeMillis());
                    generateFaceDetectInfos(true);
                    if (mCountDown != null) {
                        mCountDown.pause();
                    }
                    showAvatar(true, true);
                    if (ToygerPresenter.getInstance().photinusEnabled) {
                        mBizFragment.onPhotinusEnd();
                    }
                    mBizFragment.onVerifyBegin();
                    break;
                }
                case 924: {
                    mBizFragment.onPhotinusEnd();

                    if (mPhotinusView != null) {
                        mPhotinusView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                // First frames are ready. The cover fades from opaque to clear over 200 ms, and
                // only at the end of the fade is it hidden and the page moved to INIT.
                case 923: {
                    if (mBizFragment != null) {
                        mBizFragment.onCameraPreviewBegin(1);

                        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(200);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (mAvatarView != null) {
                                    mAvatarView.setVisibility(View.GONE);
                                }
                                pageStatus = STATUS_INIT;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (mAvatarView != null) {
                            mAvatarView.startAnimation(anim);
                        }
                    }
                    break;
                }
                case 917: {
                    mBizFragment.onPhotinusInterrupt();
                    if (mPhotinusView != null) {
                        mPhotinusView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                case 925: {
                    onCropRectChanged((Rect) msg.obj, msg.arg1, msg.arg2);
                    break;
                }
                default:
                    break;
            }

            return true;
        }
    });

    /**
     * Wraps the original JSON under "videoMd5" and adds the excluded names. For example, "{}" with
     * ["a"] gives {"videoMd5":{},"excludeFiles":["a"]}. Empty input or an empty list returns the
     * original, and so does a parse error.
     */
    final String addExcludeFilesToJson(String originalJson, List<String> excludeFiles) {
        if (originalJson == null || originalJson.isEmpty() || excludeFiles == null || excludeFiles.isEmpty()) {
            return originalJson;
        }

        try {
            JSONObject newJson = new JSONObject();
            JSONObject originalJsonObject = JSONObject.parseObject(originalJson);
            newJson.put("videoMd5", originalJsonObject);

            JSONArray excludeFilesArray = new JSONArray();
            for (String fileName : excludeFiles) {
                excludeFilesArray.add(fileName);
            }
            newJson.put("excludeFiles", excludeFilesArray);

            return newJson.toString();
        } catch (Exception ex) {
            RecordService.getInstance().recordException(ex);
            return originalJson;
        }
    }

    /**
     * Both classes must load. If the surface view class loads but the helper class does not, the
     * first handle stays cached, the answer is false, and every later call repeats false.
     */
    private boolean isBeautyModuleAvailable() {
        if (sBeautyClassInited) {
            return (sBeautySurfaceViewClass != null && sBeautyPreviewHelperClass != null);
        }
        
        // 未加载 → 首次加载并缓存，失败也要缓存
        try {
            // 加载成功，缓存 class 引用
            sBeautySurfaceViewClass = Class.forName("com.veldavan.face.camera.render.BeautySurfaceView");
            sBeautyPreviewHelperClass = Class.forName("com.veldavan.face.camera.render.BeautyPreviewHelper");
            sBeautyClassInited = true;
            return true;
        } catch (ClassNotFoundException ex) {
            // 失败也缓存，避免反复尝试加载
            sBeautyClassInited = true;
            return false;
        }
    }

    /**
     * Runs on uiControlHandler because the switch-failure listener may fire on another thread. It
     * stops and removes the beauty objects, resets the scale, stretches the 1x1 camera view to
     * full size, and applies the crop zoom again to the now-visible camera view.
     */
    private void fallbackToNonBeautyMode() {
        uiControlHandler.post(new Runnable() {
            @Override
            public void run() {
                RecordService.getInstance().recordEvent(2, "BeautyConfig",
                        "msg", "fallbackToNonBeautyMode_start");

                try {
                    // 1. 停止并销毁 beautyPreviewHelper
                    if (mBeautyPreviewHelper != null) {
                        try {
                            Class<?> previewHelperCls = getBeautyPreviewHelperClass();
                            if (previewHelperCls != null) {
                                java.lang.reflect.Method stopMethod = previewHelperCls.getMethod("stop");
                                stopMethod.invoke(mBeautyPreviewHelper);
                            }
                        } catch (Exception ex) {
                            RecordService.getInstance().recordException(ex);
                        }
                        mBeautyPreviewHelper = null;
                    }

                    // 2. 移除并清空 beautySurfaceView
                    if (mBeautySurfaceView != null) {
                        try {
                            Class<?> surfaceViewCls = getBeautySurfaceViewClass();
                            if (surfaceViewCls != null) {
                                java.lang.reflect.Method releaseMethod = surfaceViewCls.getMethod("release");
                                releaseMethod.invoke(mBeautySurfaceView);
                            }
                        } catch (Exception ex) {
                            RecordService.getInstance().recordException(ex);
                        }
                        // The view is removed even if release threw, so mBeautySurfaceView becomes
                        // null and applyPreviewScale targets the camera view.
                        mCameraContainer.removeView((View) mBeautySurfaceView);
                        mBeautySurfaceView = null;
                    }

                    // 3. 重置 preview scale
                    resetPreviewScale();

                    // 4. 恢复 mCameraSurfaceView：设置完整尺寸并显示
                    if (mCameraSurfaceView != null && mCameraContainer != null) {
                        ViewGroup.LayoutParams params = mCameraSurfaceView.getLayoutParams();
                        if (params == null) {
                            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        } else {
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        mCameraSurfaceView.setLayoutParams(params);
                        mCameraSurfaceView.setVisibility(View.VISIBLE);
                    }

                    // 5. 应用裁剪矩形缩放
                    applyCropRectScale();

                    RecordService.getInstance().recordEvent(2, "BeautyConfig",
                            "msg", "fallbackToNonBeautyMode_success");
                } catch (Throwable t) {
                    RecordService.getInstance().recordEvent(4, "BeautyConfig",
                            "errMsg", "fallbackToNonBeautyMode_failed: " + Log.getStackTraceString(t));
                }
            }
        });
    }

    /**
     * Both getters trigger the one-time load lazily, so reflection callers never need to call
     * isBeautyModuleAvailable first.
     */
    private Class<?> getBeautySurfaceViewClass() {
        if (!sBeautyClassInited) {
            isBeautyModuleAvailable();
        }
        return sBeautySurfaceViewClass;
    }

    private Class<?> getBeautyPreviewHelperClass() {
        if (!sBeautyClassInited) {
            isBeautyModuleAvailable();
        }
        return sBeautyPreviewHelperClass;
    }

    /**
     * Hiding is immediate. Showing does nothing when the cover is already visible, so an existing
     * snapshot is not replaced. A new snapshot comes from the final image, either blurred or
     * copied.
     */
    private void showAvatar(boolean bShow, boolean bBlur ) {
        if(mAvatarView == null) {
            return;
        }
        if (!bShow) {
            mAvatarView.setVisibility(View.GONE);
            return;
        }
        if (mAvatarView.getVisibility() == View.VISIBLE) {
            return;
        }
        mAvatarView.setVisibility(View.VISIBLE);
        ZIMFinallImage instance = ZIMFinallImage.getInstance();
        Bitmap tempBitmap = instance.toBitmap(instance.nv21, instance.width, instance.height, instance.rotation, true);
        
        if (bBlur) {
            // Blur downsamples by 6 before blur with radius 1. For example, a 480x640 snapshot
            // becomes an 80x106 ARGB_4444 bitmap.
            int sampling = 6;
            int blurRadius = 1;
            if (tempBitmap != null) {
                Bitmap bitmap = null;
                try {
                    bitmap = Bitmap.createBitmap((int) (tempBitmap.getWidth() / (float) sampling), (int) (tempBitmap.getHeight() / (float) sampling), Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(bitmap);
                    float scale = 1.0f / sampling;
                    canvas.scale(scale, scale);
                    Paint paint = new Paint();
                    paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                    canvas.drawBitmap(tempBitmap, 0, 0, paint);
                    // If memory runs out after the scaled bitmap exists, the unblurred thumbnail
                    // is shown. If it runs out before that, nothing is set and the cover keeps its
                    // old image.
                    bitmap = CollectInfoUtil.blur(bitmap, blurRadius, true);
                } catch (OutOfMemoryError ex) {
                    // 内存不足时使用未模糊的缩略图
                }
                if (bitmap != null) {
                    mAvatarView.setImageBitmap(bitmap);
                }
            }

        } else if (tempBitmap != null) {
            // A copy is shown instead of the shared snapshot itself.
            mAvatarView.setImageBitmap(Bitmap.createBitmap(tempBitmap));
        }
    }

    /**
     * A non-null rectangle is stored with its frame size and applied as a zoom. A null rectangle
     * clears both and resets the zoom.
     */
    private void onCropRectChanged(Rect cropRect, int frameWidth, int frameHeight) {
        // 当 framework 下发 cropRect 消息时，记录裁剪框并应用缩放
        if (cropRect != null) {
            mCropRect = cropRect;
            mCropFrameWidth = frameWidth;
            mCropFrameHeight = frameHeight;
            applyCropRectScale();
        } else {
            // cropRect 为空时，重置缩放和平移
            mCropRect = null;
            mCropFrameWidth = 0;
            mCropFrameHeight = 0;
            resetPreviewScale();
        }
    }

    private void applyCropRectScale() {
        // 应用裁剪框缩放到 mCameraContainer，使最终用户可见区域只显示 cropRect 内的内容
        // cropRect 是 framework 基于坐标映射计算的矩形区域，需要放大显示以填充整个预览区域
        if (mCropRect == null || mCropFrameWidth <= 0 || mCropFrameHeight <= 0) {
            // Nothing happens without a rectangle and a positive frame size.
            return;
        }
        if (mCameraContainer == null) {
            return;
        }

        // The rectangle is treated as inclusive, so width is right - left + 1. For example, left
        // 160 and right 479 give 320.
        int cropWidth = mCropRect.right - mCropRect.left + 1;
        int cropHeight = mCropRect.bottom - mCropRect.top + 1;
        
        // 防止除0
        if (cropWidth <= 0 || cropHeight <= 0) {
            return;
        }
        
        // 计算缩放比例：让 cropRect 填充整个预览区域
        float scaleX = (float) mCropFrameWidth / cropWidth;
        float scaleY = (float) mCropFrameHeight / cropHeight;
        // The larger factor is used so the crop fills the container on both axes. For example, a
        // 640x480 frame with a 320x240 crop gives scale 2.
        float scale = Math.max(scaleX, scaleY);

        // 计算 cropRect 中心点在原图中的相对位置（0-1）
        float centerX = (mCropRect.left + mCropRect.right + 1) / 2.0f;
        float centerY = (mCropRect.top + mCropRect.bottom + 1) / 2.0f;
        // The crop centre is taken as a fraction of the frame. For example, a crop from 0 to 319
        // by 0 to 239 in a 640x480 frame has centre (160,120) and fractions (0.25,0.25).
        float centerFracX = centerX / mCropFrameWidth;
        float centerFracY = centerY / mCropFrameHeight;

        int containerWidth = mCameraContainer.getWidth();
        int containerHeight = mCameraContainer.getHeight();
        // Before layout the container has no size, so the method posts itself again and retries
        // until the size is known.
        if (containerWidth <= 0 || containerHeight <= 0) {
            // 容器尺寸还未就绪，延迟执行
            uiControlHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyCropRectScale();
                }
            });
            return;
        }
        
        // 计算平移量，让 cropRect 中心位于容器中心
        // 公式说明：容器中心为 (0.5, 0.5)，cropRect 中心在缩放后的位置应该对齐容器中心
        float translationX = -(centerFracX - 0.5f) * scale * containerWidth;
        // With fraction 0.25, scale 2 and a container 1080 wide, translationX = -(0.25-0.5)*2*1080
        // = 540. A centred crop (fraction 0.5) gives no shift. This works because a View scales
        // around its centre by default.
        float translationY = -(centerFracY - 0.5f) * scale * containerHeight;

        applyPreviewScale(scale, translationX, translationY);
    }

    private void resetPreviewScale() {
        applyPreviewScale(1.0f, 0.0f, 0.0f);
    }

    /**
     * The beauty view takes precedence, and the 1x1 camera view is only scaled when no beauty view
     * exists. Exceptions on the beauty view are recorded.
     */
    private void applyPreviewScale(float scale, float translationX, float translationY) {
        if (mBeautySurfaceView != null) {
            try {
                View beautyView = (View) mBeautySurfaceView;
                beautyView.setScaleX(scale);
                beautyView.setScaleY(scale);
                beautyView.setTranslationX(translationX);
                beautyView.setTranslationY(translationY);
            } catch (Exception ex) {
                RecordService.getInstance().recordException(ex);
            }
        } else if (mCameraSurfaceView != null) {
            mCameraSurfaceView.setScaleX(scale);
            mCameraSurfaceView.setScaleY(scale);
            mCameraSurfaceView.setTranslationX(translationX);
            mCameraSurfaceView.setTranslationY(translationY);
        }
    }

}
