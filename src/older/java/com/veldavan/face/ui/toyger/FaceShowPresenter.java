/*
 * Runs the face-capture screen of the verification flow. It builds the camera preview, which can
 * be a beauty preview whose classes are loaded by reflection, and hands the shared ToygerPresenter
 * its frames source and uiControlHandler. It then turns the messages on that handler into tips,
 * sounds, countdowns, dialogs and color-flash updates on the IDTFragment. When capture completes,
 * onFaceComplete stops the camera, and a background runnable runs generateUploadContent to
 * register each image, video and metadata file with verifyContent under an upload index.
 * getVerifyTask then builds ValidateParams and a deferred pack runnable that turns them into the
 * request body. Errors from any thread go through sendErrorCode as message 903, so onErrorCode
 * runs on the handler's thread and ends the activity through sendResponseAndFinish, and onDestroy
 * resets the singletons shared with the rest of the flow.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceShowPresenter implements IPresenter {
    /**
     * Joins an error code and its optional detail into one string for message 903, and onErrorCode
     * splits on it again. Example: sendErrorCode("Z1005", "x") posts "Z1005~_~x", which
     * onErrorCode reads back as code Z1005 with message x.
     */
    private static final String CODE_SPLIT_SIGN = "~_~";
    public IDTFragment mBizFragment;
    public Activity mActivity;
    /**
     * Start of the current scan attempt. It is reset in initToyger's success callback, and
     * onFaceComplete uses it for the logged scanCost.
     */
    public long faceScanStartTime = System.currentTimeMillis();
    /**
     * Set once when the presenter is built. generateFaceDetectInfos measures the total cost from
     * it, and onDestroy logs the screen's lifetime with it.
     */
    public long activityStartTime = System.currentTimeMillis();
    // 校验页面状态 -1:初始化  0:开始 1:中断  2:终止
    public static final int STATUS_PREVIEW_COVER = -1;
    public static final int STATUS_INIT = 0;
    /**
     * Set by onPause only when the interrupt dialog is enabled. cleanAndRetryFaceScan then
     * restarts the camera preview that onPause stopped, and the timeout dialog uses the interrupt
     * title while the status is not STATUS_INIT.
     */
    public static final int STATUS_PAUSE = 1;
    /**
     * Set by onStop. After it, onResume ends the flow with Z1008, initToyger does nothing and
     * onCameraSizeChanged no longer checks rotation.
     */
    public static final int STATUS_STOP = 2;
    public int pageStatus = STATUS_INIT;
    public FrameLayout mCameraContainer;
    public FrameLayout mPhotinusContianer;
    public CameraSurfaceView mCameraSurfaceView;
    public ImageView mAvatarView;
    /**
     * Number of retries the user has taken. It is zeroed when the camera starts, raised by
     * cleanAndRetryFaceScan, compared with the configured limit in checkRetryCount and sent with
     * the request as retry.
     */
    public int faceScanRetryCnt = 0;
    public VerifyContent verifyContent;
    public CountdownUpdater mCountDown;
    public IDTFragment.ICloseCallBack closeCallBack;
    private static final int TG_TIPS_DO_PHOTIUS = 100;
    /**
     * Action the UI is showing. updateUiShowAction sets it and schedules message 914, whose
     * handler passes it to the native face service and stores it again.
     */
    public int currentShowAction = -1;
    /**
     * Action reported by the last tip message, with -1 meaning none yet. A change of it closes the
     * timing of the previous action in showFaceTips, and onFaceRegionChange maps it to the
     * liveness name used as key for region updates.
     */
    public int currentDetectAction = -1;
    /**
     * Last face code shown; showFaceTips rebuilds the tip texts only when this code or the action
     * changes.
     */
    private int currentFaceCode = -1;
    /**
     * Becomes true in getActionTitle once action 1, 2, 3, 6, 7 or 8 is shown, and nothing in this
     * class sets it back to false. It changes the title for action 0 and whether
     * generateFaceDetectInfos records action 0.
     */
    public boolean hasLivenessAction = false;

    public View mPhotinusView;

    /**
     * Parameters merged into ToygerPresenter.algorithmParams when the fragment reports an element
     * region; keys from earlier calls stay in it.
     */
    private Map<String, Object> algoParams = new HashMap<>();

    /**
     * Toggled by the fragment's elder-audio switch. While false no tip sounds are scheduled, and
     * showMessageBox stops sound only while it is true.
     */
    private boolean isAudioOpen = false;
    /**
     * Face code of the last scheduled sound, so the same code is not replayed on each frame; -1
     * before any sound.
     */
    private int currentAudio = -1;
    /**
     * Sound name chosen by soundPlay and read later by audioRunnable when it runs on the handler.
     */
    private String audioFileName;

    /**
     * Display rotation captured on the first camera size change; -1 until then.
     */
    public int rotation = -1;

    // beauty mode (runtime detection)
    private static boolean sBeautyClassInited = false;
    private static Class<?> sBeautySurfaceViewClass;
    private static Class<?> sBeautyPreviewHelperClass;
    /**
     * Held as Object; its methods are called by name through reflection, and lookup or call
     * failures are ignored or logged.
     */
    public Object mBeautyPreviewHelper;
    public Object mBeautySurfaceView;

    /**
     * Plays the tip named by audioFileName, or begins getting it when it has no sound id yet. It
     * runs on uiControlHandler 16 ms after soundPlay. The branch that loads or downloads does not
     * call play itself, so in this runnable a sound plays only on a run after its id appears in
     * loadedIds.
     */
    private final Runnable audioRunnable = new Runnable() {
        @Override
        public void run() {
            TipSound.currentTip = audioFileName;
            if (TipSound.player == null) {
                TipSound.init();
            }

            // For a name not yet in TipSound.soundIds, the packaged "dtf/audio/" assets are used
            // when that folder has entries. Otherwise a cached mp3 is used, and failing that the
            // URL found under the name in the config's suitable map.
            if (!TipSound.soundIds.containsKey(audioFileName)) {
                try {
                    Context context = ToygerConfig.getInstance().getContext();
                    String[] list = context.getAssets().list("dtf/audio/");
                    if (list != null && list.length > 0) {
                        TipSound.load("dtf/audio/", audioFileName, false);
                    } else {
                        File file = new File(context.getCacheDir(), "dtf/face-audio/");
                        // The cached mp3 is used only if it exists and TipSound marks it
                        // downloaded; a file present on disk but not marked goes to the download
                        // branch again.
                        String filePath = file.getAbsolutePath() + File.separator + audioFileName + ".mp3";
                        File cacheFile = new File(filePath);
                        if (cacheFile.exists() && TipSound.isDownloaded(audioFileName)) {
                            TipSound.load(file.getAbsolutePath(), audioFileName, true);
                        } else {
                            // Starts as an empty map, so a missing config or suitable map leads to
                            // no download instead of a null lookup.
                            Map map = new HashMap();
                            AndroidClientConfig config = ToygerConfig.getInstance().getAndroidClientConfig();
                            if (config != null) {
                                Map suitable = config.suitable;
                                if (suitable != null) {
                                    map = suitable;
                                }
                            }
                            String audioUrl = (String) map.get(audioFileName);
                            // A download needs a non-empty URL under the sound name; it runs on a
                            // worker thread and nothing plays on this run.
                            if (map.size() > 0 && !TextUtils.isEmpty(audioUrl)) {
                                ThreadControl.runOnMultiThread(new TipSoundDownload(audioFileName, audioUrl));
                            }
                        }
                    }
                } catch (Throwable th) {
                    RecordService.getInstance().recordException(th);
                }
            } else if (TipSound.loadedIds.contains(TipSound.soundIds.get(audioFileName))) {
                TipSound.play(TipSound.soundIds.get(audioFileName).intValue());
            }
        }
    };
    /**
     * When the current action's timing began; addFaceDetectInfos takes the cost as now minus this
     * and then restarts it.
     */
    private long actionStartTime = 0;
    /**
     * End time for the total cost. onPause and onBackPressed set it; retryFaceScan and cancelling
     * the exit dialog clear it to 0, and 0 makes generateFaceDetectInfos use the current time.
     */
    private long actionEndTime = 0;
    /**
     * Cost in ms per liveness name, plus a "total" key. The presence of "total" makes
     * generateFaceDetectInfos run once, until cleanAndRetryFaceScan clears the map.
     */
    private final Map<String, Long> faceDetectCostInfos = new HashMap<>();
    /**
     * Receives the flow messages sent here and is handed to ToygerPresenter as uiHandler in
     * initToyger. It is built with the one-argument constructor, so it runs on the looper of the
     * thread that created the presenter, and the countdown callbacks post to it to reach that
     * thread.
     */
    public final Handler uiControlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 902: {
                    // Capture finished: the camera stops, and upload and verification start.
                    onFaceComplete();
                    break;
                }
                case 903: {
                    // Errors from sendErrorCode arrive here as a string, possibly carrying a
                    // detail after CODE_SPLIT_SIGN.
                    onErrorCode((String) msg.obj);
                    break;
                }
                case 901: {
                    // arg1 and arg2 carry the preview width and height as ints, widened to double
                    // for the call.
                    onCameraSizeChanged(msg.arg1, msg.arg2);
                    break;
                }
                case 904: {
                    // arg1 is the face code and arg2 the action. peekData gives the attached
                    // bundle, or null when none was attached, and that null is passed on.
                    showFaceTips(msg.arg1, msg.arg2, msg.peekData());
                    break;
                }
                case 914: {
                    // Arrives with the delay set in updateUiShowAction. It forwards the action
                    // number to the native service as state 106, ignoring failures, and then
                    // stores it as currentShowAction.
                    ToygerFaceService faceService = ToygerPresenter.getInstance().faceService;
                    if (faceService != null) {
                        try {
                            faceService.updateNativeState(106, String.valueOf(msg.arg1));
                        } catch (Exception ignored) {
                        }
                    }

                    currentShowAction = msg.arg1;
                    break;
                }
                case 923: {
                    // Fades the avatar cover out over 200 ms and tells the fragment the preview
                    // began with 1. With no fragment nothing changes and pageStatus stays as it
                    // was.
                    if (mBizFragment != null) {
                        mBizFragment.onCameraPreviewBegin(1);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setDuration(200);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (mAvatarView != null) {
                                    mAvatarView.setVisibility(View.GONE);
                                }
                                // Only after the fade ends does the page leave the cover status,
                                // so STATUS_INIT means the cover is gone.
                                pageStatus = STATUS_INIT;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        if (mAvatarView != null) {
                            mAvatarView.startAnimation(alphaAnimation);
                        }
                    }
                    break;
                }
                case 912: {
                    onChangePhotinusColor(msg.arg1);
                    break;
                }
                case 911: {
                    startPhotinus();
                    break;
                }
                case 910: {
                    // Sent by cleanAndRetryFaceScan to start a new countdown on this handler.
                    retryFaceScan();
                    break;
                }
                case 913: {
                    // Start of the loading stage. The loading time is stamped, the costs are
                    // finalised as a success, the countdown is paused and a blurred copy of the
                    // last frame covers the preview before the fragment is told that verification
                    // began.
                    ToygerConfig.getInstance().setLoadingStartTime(System.currentTimeMillis());
                    generateFaceDetectInfos(true);

                    if(mCountDown != null){
                        mCountDown.pause();
                    }
                    showAvatar(true, true);
                    // The fragment hears of the photinus end only when color flashing is enabled;
                    // initToyger sets the flag to true for each run.
                    if (ToygerPresenter.getInstance().photinusEnabled) {
                        mBizFragment.onPhotinusEnd();
                    }
                    mBizFragment.onVerifyBegin();
                    break;
                }
                case 917: {
                    // Color flashing was interrupted: the fragment is told, and the flash view
                    // goes transparent so no color stays on screen.
                    mBizFragment.onPhotinusInterrupt();
                    if (mPhotinusView != null) {
                        mPhotinusView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                case 924: {
                    // Color flashing ended normally; the same transparent reset follows the
                    // fragment callback.
                    mBizFragment.onPhotinusEnd();
                    if (mPhotinusView != null) {
                        mPhotinusView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }

            }
            return true;
        }
    });
    /**
     * Work state saved when pauseFaceScanProcess first pauses, and restored when it resumes.
     */
    private WorkState prevWorkState = null;

    @Override
    public void onCreate(IDTFragment bizFragment, Activity activity) {
        this.mBizFragment = bizFragment;
        this.mActivity = activity;

        pageStatus = STATUS_PREVIEW_COVER;
        // verifyContent collects every upload entry and is later attached to the VerifyTask; it is
        // keyed by the zim id read at this moment.
        verifyContent = new VerifyContent("FACE", ToygerConfig.getInstance().getZimId());
    }

    @Override
    public void onResume() {
        // onStop always sets STATUS_STOP, so returning to the page after it was stopped ends the
        // flow with Z1008 instead of resuming the scan.
        if (pageStatus == STATUS_STOP) {
            RecordService.getInstance().recordEvent(2, "userBack", "type", "pressBackClose", "msg", ZIMFinallImage.getInstance().getAttrArrayString());
            sendErrorCode("Z1008");
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {
        // The action timing ends here, so the total cost excludes time spent away. A completed,
        // result-returning or color-flashing scan, or a page already stopped, leaves everything
        // else as it is.
        actionEndTime = System.currentTimeMillis();
        final ToygerPresenter toygerService = ToygerPresenter.getInstance();
        WorkState curState = toygerService.workState;
        if (pageStatus == STATUS_STOP || WorkState.RET == curState || WorkState.FACE_COMPLETED == curState
                || WorkState.PHOTINUS == curState) {
            return;
        }

        // With the interrupt dialog enabled, the camera and countdown are stopped and the user
        // must choose what to do next. Without it, the flow keeps running and only a log is
        // written.
        boolean needShowInterruptDialog = ClientConfigUtil.showInterruptDialog();
        if (needShowInterruptDialog) {
            if (mCameraSurfaceView != null) {
                mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                    @Override
                    public void onResult(ICameraInterface cameraInterface) {
                        if (cameraInterface != null && cameraInterface.getCamera() != null) {
                            try {
                                cameraInterface.stopCamera();
                            } catch (Throwable throwable) {
                                RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(throwable));
                            }
                        }
                    }
                });
            }
            // 停掉倒计时走流程
            if (mCountDown != null) {
                mCountDown.cleanup();
            }
        }

        // checkRetryCount returns false and shows its own too-many-retries dialog when no retry is
        // left, so the interrupt dialog appears only while retries remain.
        if (checkRetryCount()) {
            RecordService.getInstance().recordEvent(3, "interrupt", "msg", "interrupt");

            if (needShowInterruptDialog) {
                // 流程被中断，弹出提示框
                String pTitle = MultiLangUtils.getFaceLanguageValue(mActivity, "dialogInterruptTitle", R.string.dtf_message_box_title_operation_fail);
                String pMessage = "";
                // The cancel path sends Z1046. The other button does nothing here, but the
                // showMessageBox wrapper still resumes the paused work state for both.
                showMessageBox(pTitle, pMessage, null, MultiLangUtils.getFaceLanguageValue(mActivity, "dialogInterruptCancel", R.string.dtf_message_box_btn_retry_exit), "Z1046", new IDTUICallBack.MessageBoxCallBack() {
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
        }

        // The page is marked paused only when the camera was stopped, which tells
        // cleanAndRetryFaceScan to restart the preview.
        if (needShowInterruptDialog) {
            pageStatus = STATUS_PAUSE;
        }

    }

    @Override
    public void onStop() {
        // Hides any dialog and shows the avatar with an unblurred copy of the last frame, unless
        // the avatar is already visible.
        pageStatus = STATUS_STOP;
        mBizFragment.hideMessageBox();
        showAvatar(true, false);
    }

    @Override
    public void onDestroy() {
        // Tears down what this screen placed in the ToygerPresenter singleton: the native service,
        // frame lists, handler, capture data, and the color-change and multi-image state. It then
        // releases its own handler, camera thread and beauty objects, and exceptions from the
        // native release and beauty calls are swallowed so the remaining steps still run.
        if (mCountDown != null) {
            mCountDown.cleanup();
        }

        final ToygerPresenter toygerService = ToygerPresenter.getInstance();
        ToygerFaceService faceService = toygerService.faceService;
        if (faceService != null) {
            try {
                faceService.release();
            } catch (Exception ignored) {
            }
        }
        toygerService.clearList(toygerService.videoFrames);
        toygerService.clearList(toygerService.extraFrames);
        // The uiHandler reference is cleared while holding the lock on the ToygerPresenter
        // instance.
        synchronized (toygerService) {
            Handler handler = toygerService.uiHandler;
            if (handler != null) {
                handler.removeCallbacks(null);
                handler.removeMessages(0);
                toygerService.uiHandler = null;
            }
        }
        toygerService.context = null;
        toygerService.faceService = null;
        toygerService.faceServiceRunning = false;
        toygerService.released = true;
        CaptureResult bizData = toygerService.captureResult;
        // The face bitmap is recycled before it is dropped, and a bitmap already recycled is
        // skipped.
        if (bizData.faceBitmap != null && !bizData.faceBitmap.isRecycled()) {
            bizData.faceBitmap.recycle();
            bizData.faceBitmap = null;
        }
        bizData.faceBitmap = null;
        bizData.videoPath = "";
        bizData.verifyContent = null;
        bizData.verifyContentSig = null;
        bizData.faceAttr = null;
        bizData.encryptedFace = null;
        bizData.ocrBack = null;
        bizData.ocrFront = null;
        bizData.faceJpeg = null;
        bizData.faceBase64 = null;
        ChameleonFrames chameleonFrameInfo = toygerService.chameleonFrames;
        if (chameleonFrameInfo != null) {
            chameleonFrameInfo.clear();
            toygerService.chameleonFrames = null;
        }
        try {
            PhotinusHelper photinusHelper = toygerService.photinusHelper;
            if (photinusHelper != null) {
                photinusHelper.discard();
            }
        } catch (Throwable th) {
            RecordService.getInstance().recordException(th);
        }
        // A new CaptureResult replaces the cleared one, so the next run starts empty.
        toygerService.captureResult = new CaptureResult();
        CaptureFiles multiImageProcessor = toygerService.captureFiles;
        if (multiImageProcessor != null) {
            if (!multiImageProcessor.stopped) {
                synchronized (multiImageProcessor) {
                    multiImageProcessor.stopped = true;
                }
            }
            toygerService.captureFiles = null;
        }
        toygerService.lastTip = null;

        ThreadControl.runOnSingleThread(new CaptureCleanup(toygerService));
        toygerService.photinusRunning = false;
        toygerService.photinusDone = false;
        FileUploadManager.getInstance().release();
        String addText = Long.toString(System.currentTimeMillis() - activityStartTime);
        RecordService.getInstance().recordEvent(2, "destroyToygerActivity", "timeCost", addText);

        // Drops every pending message and runnable on the UI handler, including delayed 914
        // updates and scheduled sounds.
        uiControlHandler.removeCallbacksAndMessages(null);

        if (mCameraSurfaceView != null) {
            mCameraSurfaceView.releaseThread();
        }

        // The beauty helper and view are stopped and released by method name through reflection.
        // Failures are ignored, and the references are cleared either way.
        if (mBeautyPreviewHelper != null) {
            try {
                Class<?> helperClass = getBeautyPreviewHelperClass();
                if (helperClass != null) {
                    helperClass.getMethod("stop").invoke(mBeautyPreviewHelper);
                }
            } catch (Exception ignored) {
            }
            mBeautyPreviewHelper = null;
        }
        if (mBeautySurfaceView != null) {
            try {
                Class<?> surfaceViewClass = getBeautySurfaceViewClass();
                if (surfaceViewClass != null) {
                    surfaceViewClass.getMethod("release").invoke(mBeautySurfaceView);
                }
            } catch (Exception ignored) {
            }
            mBeautySurfaceView = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes back. The fragment handles the press first, and an open dialog swallows
        // it; otherwise the close callback asks whether to exit. actionEndTime is set first so the
        // cost totals stop at the press.
        actionEndTime = System.currentTimeMillis();

        if (mBizFragment.onBackPressed()) {
            return true;
        }

        if (mBizFragment.hasShowMessageBox()) {
            return true;
        }

        if (closeCallBack == null) {
            closeCallBack = getCloseCallBack();
        }
        closeCallBack.onClose();
        return true;
    }

    @Override
    public boolean isViewActive() {
        return mBizFragment.isActive();
    }

    @Override
    public void onViewAttach(IDTFragment bizView, Activity activity) {
        mBizFragment = bizView;
        if (mBizFragment == null) {
            return;
        }
        mActivity = activity;

        closeCallBack = getCloseCallBack();
        mBizFragment.setCloseCallBack(closeCallBack);

        mBizFragment.setDTCallBack(new IDTFragment.IDTCallBack() {
            @Override
            public void onElderAudioSwitch(boolean status) {
                isAudioOpen = status;
            }

            @Override
            public void onFaceRegionChange(Map<String, Object> map) {
                try {
                    JSONObject faceCaptureParam = new JSONObject();
                    JSONObject faceRegion = new JSONObject();
                    String faceCaptureActionName = "";
                    if (map.containsKey("faceRegion")) {
                        faceRegion.put("faceRegion", JSONArray.parseArray((String) map.get("faceRegion")));
                        if (currentDetectAction == 0) {
                            faceCaptureActionName = "NoLiveness";
                        } else if (currentDetectAction == 1) {
                            faceCaptureActionName = "zfaceBlinkLiveness";
                        } else if (currentDetectAction == 2) {
                            faceCaptureActionName = "LeftYawLiveness";
                        } else if (currentDetectAction == 3) {
                            faceCaptureActionName = "RightYawLiveness";
                        } else if (currentDetectAction == 5) {
                            faceCaptureActionName = "LipMovementLiveness";
                        } else if (currentDetectAction == 6) {
                            faceCaptureActionName = "PhotinusLiveness";
                        } else if (currentDetectAction == 7) {
                            faceCaptureActionName = "NearFarLiveness";
                        } else if (currentDetectAction == 8) {
                            faceCaptureActionName = "EquipmentLiveness";
                        }
                        faceCaptureParam.put(faceCaptureActionName, faceRegion);
                    }
                    // An element region is also stored as faceArea in the algorithm parameters,
                    // with algorithmParamsSent cleared so they are sent again, and the face region
                    // is added under EquipmentLiveness. If eleRegion does not parse to an object,
                    // the method returns before any region is sent.
                    if (map.containsKey("eleRegion")) {
                        JSONObject eleRegion = JSONObject.parseObject((String) map.get("eleRegion"));
                        if (eleRegion == null) {
                            return;
                        }
                        algoParams.put("faceArea", eleRegion);

                        final ToygerPresenter toygerService = ToygerPresenter.getInstance();
                        Map newConfig = algoParams;
                        if (newConfig != null) {
                            RecordService.getInstance().recordEvent(2, "toygerConfigUpdate", "msg", JSONObject.toJSONString(newConfig));
                            toygerService.algorithmParams.putAll(newConfig);
                            toygerService.algorithmParamsSent = false;
                        }
                        faceCaptureParam.put("EquipmentLiveness", faceRegion);
                    }
                    ToygerPresenter toygerService = ToygerPresenter.getInstance();
                    String toygerFaceParam = faceCaptureParam.toJSONString();
                    if (toygerService.faceService != null) {
                        try {
                            toygerService.faceService.updateNativeState(102, toygerFaceParam);
                        } catch (Exception ignored) {
                        }
                    }
                    RecordService.getInstance().recordEvent(2, "updateFaceCaptureRegion", "msg", faceCaptureParam.toJSONString());

                } catch (Throwable throwable) {
                    // Any failure, such as a region string that is not JSON, is logged and the
                    // update is dropped.
                    RecordService.getInstance().recordEvent(3, "updateFaceCaptureRegionError", "errMsg", RecordService.getStackTraceString(throwable));
                }

            }
        });

        // update ui
        mBizFragment.onUILoadSuccess();

        // initToyger returns at once if the page was already stopped.
        initToyger();
    }

    public IDTFragment.ICloseCallBack getCloseCallBack() {
        // Builds the callback used by the close button and by back. onClose notifies the native
        // service with state 109 and then shows an exit dialog. When the dialog is shown, the
        // capture is reset so no partial result carries over; OK ends with Z1008, while cancel
        // clears actionEndTime so the timing runs on.
        return new IDTFragment.ICloseCallBack() {
            @Override
            public void onClose() {
                ToygerFaceService faceService = ToygerPresenter.getInstance().faceService;
                if (faceService != null) {
                    faceService.updateNativeState(109, "");
                }
                MemoryService.getInstance().trigger("Z1008");

                String mCurrentTitle = MultiLangUtils.getFaceLanguageValue(mActivity,
                        "dialogExitTitle", R.string.dtf_message_box_title_exit_tip);
                String confirmText = MultiLangUtils.getFaceLanguageValue(mActivity,
                        "dialogExitMsg", R.string.dtf_message_box_message_exit_tip);
                String cancelText = MultiLangUtils.getFaceLanguageValue(mActivity,
                        "dialogExitConfirm", R.string.dtf_message_box_btn_ok_tip);
                String returnCodeText = MultiLangUtils.getFaceLanguageValue(mActivity,
                        "dialogExitCancel", R.string.dtf_message_box_btn_cancel_tip);
                // The third and fourth arguments carry the texts looked up under dialogExitConfirm
                // and dialogExitCancel. showMessageBox returns false when another dialog is
                // already up, and then nothing is reset.
                boolean flag = showMessageBox(mCurrentTitle, confirmText, cancelText, returnCodeText, "Z1008", new IDTUICallBack.MessageBoxCallBack() {
                    @Override
                    public void onOK() {
                        RecordService.getInstance().recordEvent(2, "userBack", "type", "pressCloseButton");
                        sendErrorCode("Z1008");
                    }

                    @Override
                    public void onCancel() {
                        actionEndTime = 0;
                    }

                });

                if (flag) {
                    RecordService.getInstance().recordEvent(2, "faceScanFailed", "errType", "back", "msg", ZIMFinallImage.getInstance().getAttrArrayString());
                    ZIMFinallImage.getInstance().clean();
                    ToygerFaceService faceService = ToygerPresenter.getInstance().faceService;
                    if (faceService != null) {
                        try {
                            faceService.reset();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            public void onBack() {

            }
        };
    }

    /**
     * Creates and starts the camera preview, resets the per-run fields of ToygerPresenter and
     * opens the camera through CaptureStarter. The callback's true zeroes the retry count, stamps
     * faceScanStartTime and starts the countdown through retryFaceScan. False, or no camera view
     * at all, ends the flow with Z1001.
     */
    public void initToyger() {
        if (pageStatus == STATUS_STOP) {
            return;
        }

        RecordService.getInstance().recordEvent(2, "faceScan", "status", "start preview");
        SgomInfoManager.updateSgomInfo(-11706411, null);
        ToygerPresenter toygerService = ToygerPresenter.getInstance();
        if (toygerService != null) {
            initCameraView();
            startPreview();

            if (mCameraSurfaceView != null) {
                ICamCallback cb = new ICamCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean isSuccess) {
                        if (isSuccess) {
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
                Context context = mActivity;
                if (context != null) {
                    context = context.getApplicationContext();
                }
                // The fields are reset before getCameraInterface is called, so CaptureStarter
                // begins from INIT with empty frame lists, zero retries and a fresh completed
                // flag.
                CaptureResult bizData = toygerService.captureResult;
                bizData.faceBitmap = null;
                bizData.videoPath = "";
                toygerService.workState = WorkState.INIT;
                toygerService.completed = new AtomicBoolean(false);
                toygerService.cropSent = false;
                toygerService.photinusEnabled = true;
                toygerService.retryCount = 0;
                toygerService.firstFramePending = true;
                toygerService.clearList(toygerService.videoFrames);
                toygerService.clearList(toygerService.extraFrames);
                // From here ToygerPresenter holds this presenter's handler and camera view.
                toygerService.uiHandler = uiControlHandler;
                toygerService.surfaceView = mCameraSurfaceView;
                mCameraSurfaceView.getCameraInterface(new CaptureStarter(toygerService, context, cb));
            } else {
                RecordService.getInstance().recordEvent(2, "faceScan", "status", "mCameraSurfaceViewIsNULL");
                sendErrorCode("Z1001");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 全局错误码返回接口
     * @param msgCode
     */
    public void sendErrorCode(String msgCode) {
        sendErrorCode(msgCode, null);
    }

    /**
     * @param msgCode 必填错误码
     * @param msg     非必填，附加的调试信息
     */
    public void sendErrorCode(String msgCode, String msg) {
        // Posts the error instead of handling it here, so callers on background threads, such as
        // the upload runnable from onFaceComplete, still run onErrorCode on the handler's thread.
        Message message = Message.obtain();
        message.what = 903;
        if (msg != null) {
            // A null detail leaves the code unchanged. An empty detail still appends the
            // separator, and onErrorCode then reads an empty message.
            msgCode = msgCode + CODE_SPLIT_SIGN + msg;
        }
        message.obj = msgCode;
        uiControlHandler.sendMessage(message);
    }

    public boolean showErrorMsgBox(String errCode, IDTUICallBack.MessageBoxCallBack callBack) {
        boolean showed = false;
        String title = "";

        // Four groups of codes each get their own dialog. The result says whether it was shown:
        // any other code, or a box already up, returns false, so the caller finishes at once.
        if ("Z1025".equals(errCode)
                || "Z1028".equals(errCode)
                || "Z1026".equals(errCode)
                || "Z1027".equals(errCode)
                || "Z1011".equals(errCode)
                || "Z1012".equals(errCode)) {
            title = MultiLangUtils.getFaceLanguageValue(mActivity,
                    "dialogNetworkFailedTitle", R.string.dtf_message_box_title_network);
            showed = showMessageBox(title, MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogNetworkFailedMsg", R.string.dtf_message_box_message_network),
                    MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogNetworkFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errCode, callBack);
        } else if ("Z1001".equals(errCode)
                || "Z1013".equals(errCode)
                || "Z1023".equals(errCode)) {
            title = MultiLangUtils.getFaceLanguageValue(mActivity,
                    "dialogSDKErrTitle", R.string.dtf_message_box_title_sys_error);
            showed = showMessageBox(title, MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogSDKErrMsg", R.string.dtf_message_box_message_sys_error),
                    MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogSDKErrConfirm", R.string.dtf_message_box_btn_ok_tip), null, errCode, callBack);
        } else if ("Z1020".equals(errCode)
                || "Z1021".equals(errCode)) {
            title = MultiLangUtils.getFaceLanguageValue(mActivity,
                    "dialogCamOpenFailedTitle", R.string.dtf_message_box_title_camera_open_fail);
            showed = showMessageBox(title, MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogCamOpenFailedMsg", R.string.dtf_message_box_message_reopen),
                    MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogCamOpenFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errCode, callBack);
        } else if ("Z1004".equals(errCode)
                || "Z1003".equals(errCode)
                || "Z1018".equals(errCode)
                || "Z1002".equals(errCode)) {
            title = MultiLangUtils.getFaceLanguageValue(mActivity,
                    "dialogArchSysFailedTitle", R.string.dtf_message_box_title_not_support);
            showed = showMessageBox(title, MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogArchSysFailedMsg", R.string.dtf_message_box_message_not_support),
                    MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogArchSysFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errCode, callBack);
        }
        return showed;
    }

    public void onCameraSizeChanged(double width, double height) {
        // The rotation is read on every call, but it is compared only while the page is not
        // stopped.
        int rotationCur = DisplayUtil.getRotation(null);

        if (pageStatus != STATUS_STOP) {
            // The first report stores the rotation; a later report with a different one ends the
            // flow with Z1044. Example: a first report at 0 stores 0, and a later report at 1
            // finishes.
            if (rotation == -1) {
                rotation = rotationCur;
            } else if (rotationCur != rotation) {
                RecordService.getInstance().recordEvent(4, "rotationChanged",
                        "rotationBefore", String.valueOf(rotation), "rotationCurrent", String.valueOf(rotationCur));
                sendResponseAndFinish("Z1044", "");
                return;
            }
        }

        if (mCameraSurfaceView != null) {
            mBizFragment.onCameraSizeChanged(width, height);
            mCameraSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }

        // beauty mode: clear background after layout change
        if (mBeautySurfaceView != null) {
            // The null check is repeated inside the posted runnable, because
            // fallbackToNonBeautyMode can clear mBeautySurfaceView before it runs.
            uiControlHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBeautySurfaceView != null) {
                        try {
                            Class<?> cls = getBeautySurfaceViewClass();
                            if (cls != null) {
                                cls.getMethod("setBackgroundColor", int.class)
                                        .invoke(mBeautySurfaceView, Color.TRANSPARENT);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        // beauty mode: update beauty preview size and state
        if (mBeautyPreviewHelper != null) {
            // Both flags are read before acting. An active helper not yet switched to texture
            // output is asked to switch, and any active helper gets the new size as ints.
            // Reflection failures are logged and the rest of the update is skipped.
            try {
                Class<?> helperClass = getBeautyPreviewHelperClass();
                if (helperClass != null) {
                    boolean wasActive = (boolean) helperClass.getMethod("isActive")
                            .invoke(mBeautyPreviewHelper);
                    boolean wasSwitched = (boolean) helperClass.getMethod("isSwitchedToTexture")
                            .invoke(mBeautyPreviewHelper);

                    // try to switch camera output to texture
                    if (wasActive && !wasSwitched) {
                        helperClass.getMethod("trySwitchCameraToTexture")
                                .invoke(mBeautyPreviewHelper);
                    }

                    // update beauty processor preview size
                    if (wasActive) {
                        helperClass.getMethod("setImageSize", int.class, int.class)
                                .invoke(mBeautyPreviewHelper, (int) width, (int) height);
                    }
                }
            } catch (Throwable th) {
                RecordService.getInstance().recordException(th);
            }
        }
    }

    public boolean showMessageBox(String msg, String message, String msgCancel, String errCode, String returnCode, IDTUICallBack.MessageBoxCallBack callBack) {
        // Shows a dialog through the fragment and pauses the scan while it is up. It returns false
        // without showing when a dialog is already visible or the fragment declines, and only a
        // true result pauses the flow. Both buttons first resume the work state and countdown and
        // then call the caller's callback, which may be null.
        if (isAudioOpen) {
            TipSound.stop();
        }
        // 已经显示出MessageBox或者显示出错误弹窗，不再重复显示
        if (mBizFragment.hasShowMessageBox()) {
            return false;
        }

        String title = msg;
        if (mBizFragment.onMessageBoxShow(title, message, msgCancel, errCode, returnCode, new IDTUICallBack.MessageBoxCallBack() {
            @Override
            public void onOK() {
                // 弹框消失，恢复流程
                pauseFaceScanProcess(false);

                if (callBack != null) {
                    callBack.onOK();
                }
            }

            @Override
            public void onCancel() {
                // 弹框消失，恢复流程
                pauseFaceScanProcess(false);

                if (callBack != null) {
                    callBack.onCancel();
                }
            }
        })) {
            // 弹框出现，暂停流程
            pauseFaceScanProcess(true);

            return true;
        }

        return false;
    }

    public boolean checkRetryCount() {
        // Returns true when another retry is allowed. The limit is the config's coll.retry, or 4
        // without it. With 4, once faceScanRetryCnt reaches 4, the video frames are cleared, the
        // too-many-retries dialog shows and false is returned; its OK ends with Z1006. A completed
        // scan returns false at once without a dialog.
        ToygerPresenter toygerService = ToygerPresenter.getInstance();
        WorkState curState = toygerService.workState;
        if (WorkState.FACE_COMPLETED == curState) {
            return false;
        }

        int maxRetryCount = 4;
        AndroidClientConfig config = ToygerConfig.getInstance().getAndroidClientConfig();
        if (config != null && config.getColl() != null) {
            // A configured value is used as is, so a retry limit of 0 makes the first check show
            // the too-many-retries dialog.
            maxRetryCount = config.getColl().retry;
        }

        if (faceScanRetryCnt >= maxRetryCount) {
            ToygerPresenter toygerService = ToygerPresenter.getInstance();
            toygerService.clearList(toygerService.videoFrames);

            MemoryService.getInstance().trigger("Z1006");
            showMessageBox(MultiLangUtils.getFaceLanguageValue(mActivity,
                    "dialogTooManyRetriesTitle", R.string.dtf_message_box_title_retry_face_scan_time_out),
                    MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogTooManyRetriesMsg", R.string.dtf_message_box_message_retry_face_scan_time_out),
                    MultiLangUtils.getFaceLanguageValue(mActivity,
                            "dialogTooManyRetriesConfirm", R.string.dtf_message_box_message_btn_retry_ok_time_out), null, "Z1006", new IDTUICallBack.MessageBoxCallBack() {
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

    public void retryFaceScan() {
        // Starts a new countdown for one attempt and stores it as mCountDown. The length in
        // seconds is the config's coll.time, or 20 when there is no config or the value is 0 or
        // below; time 15 gives 15, time 0 gives 20. actionEndTime is cleared so the next total
        // cost runs to the real end.
        actionEndTime = 0;

        int maxCountDownTimer;
        AndroidClientConfig config = ToygerConfig.getInstance().getAndroidClientConfig();
        if (config == null || config.getColl() == null || (maxCountDownTimer = config.getColl().time) <= 0) {
            maxCountDownTimer = 20;
        }
        final int finalMaxCountDownTimer = maxCountDownTimer;
        mCountDown = CountdownUpdater.startCountDown(maxCountDownTimer, new CountdownUpdater.Callback() {
            public void onCountDownUpdate(final int countdownSeconds) {
                // Countdown callbacks may arrive on another thread. Each one re-posts itself to
                // uiControlHandler, so the fragment is touched only from the handler's thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCountDownUpdate(countdownSeconds);
                        }
                    });
                    return;
                }

                mBizFragment.onTimeChanged(countdownSeconds, finalMaxCountDownTimer);
            }

            @Override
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

                // On timeout, the native service is told with state 108 and the current action is
                // timed as failed. While retries remain, a dialog offers retry through
                // cleanAndRetryFaceScan or exit with Z1005. With no retry left, checkRetryCount
                // shows its own dialog instead.
                ToygerFaceService faceService = ToygerPresenter.getInstance().faceService;
                if (faceService != null) {
                    faceService.updateNativeState(108, "");
                }
                addFaceDetectInfos(false);
                RecordService.getInstance().recordEvent(2, "faceScanFailed", "errType", "timeOut", "msg", ZIMFinallImage.getInstance().getAttrArrayString());

                if (checkRetryCount()) {
                    ToygerPresenter toygerService = ToygerPresenter.getInstance();
                    toygerService.clearList(toygerService.videoFrames);

                    // 提示用户人脸验证超时，请重新核验
                    String title = "";
                    String msg = "";
                    String errCode = "Z1005";
                    String returnCode = "Z1005";
                    String titleCode = "dialogTimeOutTitle";
                    String msgCode = "dialogTimeOutMsg";
                    title = MultiLangUtils.getFaceLanguageValue(mActivity,
                            titleCode, R.string.dtf_message_box_title_retry_face_scan);

                    // A page paused by an interruption keeps the timeout message but shows the
                    // interrupt title.
                    if (pageStatus != STATUS_INIT) {
                        titleCode = "dialogInterruptTitle";
                        title = MultiLangUtils.getFaceLanguageValue(mActivity,
                                titleCode, R.string.dtf_message_box_title_operation_fail);
                    }

                    msg = MultiLangUtils.getFaceLanguageValue(mActivity,
                            msgCode, R.string.dtf_message_box_message_retry_face_scan);

                    MemoryService.getInstance().trigger("Z1005");
                    showMessageBox(title, msg, MultiLangUtils.getFaceLanguageValue(mActivity,
                                    "dialogTimeOutConfirm", R.string.dtf_message_box_btn_retry_ok), null, errCode, new IDTUICallBack.MessageBoxCallBack() {
                                @Override
                                public void onOK() {
                                    cleanAndRetryFaceScan();
                                }

                                @Override
                                public void onCancel() {
                                    RecordService.getInstance().recordEvent(2, "faceScan", "status", "time out, user back");
                                    sendErrorCode(returnCode);
                                }
                            }

                    );
                }
            }
        });
    }

    public void generateChameleonOSSContent(OSSConfig ossConfig) {
        // Adds one upload entry per color-change frame, pairing jpegs and fileNames by position,
        // each with a fresh index. The loop stops at the shorter list and skips pairs with a null
        // side; 3 jpegs and 2 names upload 2 frames. Each entry's title is the prefix plus
        // "chameleon", the substring the upload-failure callbacks look for.
        ToygerPresenter toygerService = ToygerPresenter.getInstance();
        ChameleonFrames chameleonFrameInfo = toygerService.chameleonFrames;
        if (chameleonFrameInfo == null) {
            return;
        }
        List<byte[]> contentList = chameleonFrameInfo.jpegs;
        List<String> fileIDList = chameleonFrameInfo.fileNames;
        if (contentList == null || fileIDList == null) {
            return;
        }
        for (int i = 0; i < contentList.size(); i++) {
            if (i >= fileIDList.size()) {
                break;
            }
            byte[] content = contentList.get(i);
            String fileID = fileIDList.get(i);
            String title = ossConfig.chameleonFileNamePrefix + "chameleon";
            if (content == null || fileID == null) {
                continue;
            }
            verifyContent.addUploadContent(FileUploadManager.getInstance().generateUsableIndex(), ossConfig.BucketName, fileID, content, ossConfig, false, title);
        }

    }

    public void generateOSSContent(byte[] faceData, OSSConfig ossConfig) {
        // Registers each file to upload with verifyContent under an index. Fixed indices are used
        // where generateVerifyContent reads names back: 0 for the face image, 1 for photinus
        // metadata, 2 for the photinus video and 5 for the verify video. Other files take
        // FileUploadManager's next usable index. Anonymous mappings link each capture id to its
        // index for the optional-file list.
        SecurityExt.lp(-291334075, null);
        CaptureResult bizData = ToygerPresenter.getInstance().captureResult;
        if (faceData != null) {
            // The face image is added here only when OSS is forced; otherwise this method leaves
            // index 0 empty.
            if (ToygerConfig.getInstance().isForceUseOss()) {
                String imageName = ossConfig.FileNamePrefix + "_0";
                verifyContent.addUploadContent(0, ossConfig.BucketName, imageName + ".jpeg", faceData, ossConfig, false, imageName);
            }
        }

        List<CollectedFile> securityData = null;
        if (ToygerPresenter.getInstance().captureFiles != null) {
            securityData = ToygerPresenter.getInstance().captureFiles.getImages();
        }
        CaptureFiles multiImageDataModeProcessor = ToygerPresenter.getInstance().captureFiles;
        // verifyMetaInfo is null without CaptureFiles and "" when CaptureFiles has no such extra;
        // either way it is not uploaded below.
        String verifyMetaInfo = null;
        if (multiImageDataModeProcessor != null) {
            verifyMetaInfo = "";
            ToygerBiometricInfo biometricInfo = multiImageDataModeProcessor.biometricInfo;
            if (biometricInfo != null && biometricInfo.extras != null && biometricInfo.extras.containsKey("verifyMetaInfo")) {
                verifyMetaInfo = biometricInfo.extras.get("verifyMetaInfo");
            }
        }
        if (securityData != null && securityData.size() > 0) {
            for (CollectedFile mBioData : securityData) {
                int fileIndex = FileUploadManager.getInstance().generateUsableIndex();
                String content = "";
                // Names drop the "multipic_" prefix, and evidence images gain "evidence_".
                // Example: an evidence id "multipic_3" gives "evidence_3" as the content part of
                // the OSS file name.
                if (mBioData.evidence) {
                    content = "evidence_";
                }
                content += mBioData.id.replace("multipic_", "");
                String fileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, content, "jpeg");
                verifyContent.addUploadContent(fileIndex, ossConfig.BucketName, fileName, mBioData.jpeg, ossConfig, false, mBioData.id);
                verifyContent.addUploadAnonymousMapping(mBioData.id, fileIndex);

                // Each image's uuid inside verifyMetaInfo is replaced by its uploaded file name,
                // so the metadata refers to the files as stored. replaceAll treats the uuid as a
                // regular expression.
                if (!TextUtils.isEmpty(verifyMetaInfo) && mBioData.attributes != null && mBioData.attributes.get("uuid") != null) {
                    verifyMetaInfo = verifyMetaInfo.replaceAll(mBioData.attributes.get("uuid"), verifyContent.getContentFileName(fileIndex));
                }
            }
        }
        if (!TextUtils.isEmpty(verifyMetaInfo)) {
            int fileIndex = FileUploadManager.getInstance().generateUsableIndex();
            String verifyMetaInfoFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, "verifyMetaInfo", "json");
            verifyContent.addUploadContent(fileIndex, ossConfig.BucketName, verifyMetaInfoFileName, verifyMetaInfo.getBytes(), ossConfig, false, "verifyMetaInfo");
            verifyContent.addUploadAnonymousMapping("verifyMetaInfo", fileIndex);
        }

        // video
        String videoPath = bizData.videoPath;
        // A file whose first two bytes are 80 and 75 is named .zip, and any other .mp4. A file of
        // 2 bytes or fewer is logged as invalid and not uploaded.
        if (!TextUtils.isEmpty(videoPath)) {
            byte[] file = MiscUtil.readFileContent(videoPath);
            if (file != null && file.length > 2) {
                String suffix = "mp4";
                if (file[0] == 80 && file[1] == 75) {
                    suffix = "zip";
                }
                verifyContent.addUploadContent(5, ossConfig.BucketName, MiscUtil.genOssFileName(ossConfig.FileNamePrefix, "verifyvideo", suffix), file, ossConfig, true, "verifyvideo");
            } else {
                RecordService.getInstance().recordEvent(4, "uploadFaceVideo", "status", "false", "errMsg", "evidence is invalid");
            }
        }
        List<CollectedFile> videoDataList = null;
        if (ToygerPresenter.getInstance().captureFiles != null) {
            videoDataList = ToygerPresenter.getInstance().captureFiles.recordings;
        }
        if (videoDataList != null) {
            for (CollectedFile mVideoData : videoDataList) {
                // The recording already uploaded as the main video is not uploaded twice. It is
                // only mapped to index 5, under its alias, or under its id when the alias is
                // empty.
                if (TextUtils.equals(videoPath, mVideoData.path)) {
                    if (!TextUtils.isEmpty(mVideoData.alias)) {
                        verifyContent.addUploadAnonymousMapping(mVideoData.alias, 5);
                    } else {
                        verifyContent.addUploadAnonymousMapping(mVideoData.id, 5);
                    }
                    continue;
                }

                if (mVideoData.usable) {
                    byte[] videoContent = MiscUtil.readFileContent(mVideoData.path);
                    if (videoContent != null && videoContent.length > 2) {
                        String suffix = "mp4";
                        if (videoContent[0] == 80 && videoContent[1] == 75) {
                            suffix = "zip";
                        }
                        int fileIndex = FileUploadManager.getInstance().generateUsableIndex();
                        // The photinus recording is pinned to index 2 and its name becomes
                        // colorvideo. Other ids just lose "multipic_", so "multipic_7" gives "7".
                        if ("photinusVideoFileId".equals(mVideoData.id)) {
                            fileIndex = 2;
                        }
                        String ossFileName = mVideoData.id.replace("multipic_", "").replace("photinusVideoFileId", "colorvideo");
                        verifyContent.addUploadContent(fileIndex, ossConfig.BucketName, MiscUtil.genOssFileName(ossConfig.FileNamePrefix, ossFileName, suffix), videoContent, ossConfig, false, ossFileName);
                        verifyContent.addUploadAnonymousMapping(mVideoData.id, fileIndex);
                    }
                } else {
                    RecordService.getInstance().recordEvent(4, "uploadFaceVideo", "status", "false", "errMsg", mVideoData.id + " is invalid");
                }
            }
        }

        List<CollectedFile> ossDataList = null;
        if (ToygerPresenter.getInstance().captureFiles != null) {
            ossDataList = ToygerPresenter.getInstance().captureFiles.getMetaFiles();
        }
        if (ossDataList != null) {
            for (CollectedFile mCommonData : ossDataList) {
                // Metadata files follow the same rule: photinusMetadataFileId is pinned to index 1
                // and renamed colorinfo, and the others take the next index. Contents of 2 bytes
                // or fewer are skipped without a log.
                byte[] metaContent = MiscUtil.readFileContent(mCommonData.path);
                if (metaContent != null && metaContent.length > 2) {
                    int fileIndex = FileUploadManager.getInstance().generateUsableIndex();
                    if ("photinusMetadataFileId".equals(mCommonData.id)) {
                        fileIndex = 1;
                    }
                    String metaInfoFileName = MiscUtil.genOssFileName(ossConfig.FileNamePrefix, mCommonData.id.replace("photinusMetadataFileId", "colorinfo"), "json");
                    verifyContent.addUploadContent(fileIndex, ossConfig.BucketName, metaInfoFileName, metaContent, ossConfig, false, mCommonData.id.replace("photinusMetadataFileId", "colorinfo"));
                    verifyContent.addUploadAnonymousMapping(mCommonData.id, fileIndex);
                }
            }
        }

        // Color-change frames use the separate dt OSS config; without it they are logged as
        // missing and left out.
        if (ToygerConfig.getInstance().isChameleonFrameEnable()) {
            OSSConfig dtOssConfig = ToygerConfig.getInstance().getDtOssConfig();
            if (dtOssConfig != null) {
                generateChameleonOSSContent(dtOssConfig);
            } else {
                RecordService.getInstance().recordEvent(4, "Chameleon", "errMsg", "ossConfig is null");
            }

        }
    }

    public ValidateParams generateVerifyContent() {
        // Collects the capture results and the names registered by generateOSSContent into
        // ValidateParams, and copies images, paths and ext info into the ToygerResponse singleton.
        // Names are read back by upload index, so verifyContent must already be filled by
        // generateOSSContent.
        SecurityExt.lp(-354339754, null);
        CaptureResult mBizData = ToygerPresenter.getInstance().captureResult;

        String zimId = ToygerConfig.getInstance().getZimId();

        TGFaceAttr attrCapture = mBizData.faceAttr;

        RecordService.getInstance().recordEvent(2, "startNetVerify", "status", "start net verify");

        String videoMd5 = "";
        String videoName = "";
        // The video name and MD5 are set only when both the presenter and the client config enable
        // video; an empty path writes only a failure log.
        if (ToygerPresenter.getInstance().videoEnabled && ToygerConfig.getInstance().isClientOpenVideo()) {
            if (TextUtils.isEmpty(mBizData.videoPath)) {
                RecordService.getInstance().recordEvent(4, "makeVideo", "status", "false");
            } else {
                String path = mBizData.videoPath;
                videoMd5 = MiscUtil.getFileMd5(path);
                videoName = verifyContent.getContentFileName(5);
                RecordService.getInstance().recordEvent(2, "makeVideo", "status", "true");
            }
        }

        String bucketName = "";
        OSSConfig ossConfig = ToygerConfig.getInstance().getOSSConfig();
        if (ossConfig != null) {
            // bucketName is "/name/" with a config, else "/". Example: bucket "b" and photinus
            // meta file "m.json" give "/b/m.json"; an empty or null name is left as it is.
            bucketName = "/" + ossConfig.BucketName + "/";
        } else {
            bucketName = "/";
        }
        String faceImageName = verifyContent.getContentFileName(0);
        String photinusMetaFileName = null;
        String photinusVideoFileName = null;
        if (ToygerPresenter.getInstance().photinusEnabled) {
            photinusMetaFileName = verifyContent.getContentFileName(1);

            if (!StringUtil.isNullorEmpty(photinusMetaFileName)) {
                photinusMetaFileName = bucketName + photinusMetaFileName;
            }
            photinusVideoFileName = verifyContent.getContentFileName(2);

            if (!StringUtil.isNullorEmpty(photinusVideoFileName)) {
                photinusVideoFileName = bucketName + photinusVideoFileName;
            }
        }
        OCRInfo ocrInfo = mBizData.ocrInfo;

        List<Pair<String, String>> ossOptionalFiles = new ArrayList<>();
        List<Pair<String, Integer>> anonymousMappingContents = verifyContent.getAnonymousMappingContents();
        // Each anonymous mapping becomes a pair of capture id and "/bucket/file name". Example:
        // ("verifyMetaInfo", 7) with file "x.json" in bucket "b" gives ("verifyMetaInfo",
        // "/b/x.json"). Nothing is added without an OSS config.
        if (ossConfig != null && anonymousMappingContents != null && anonymousMappingContents.size() > 0) {
            for (Pair<String, Integer> filePair : anonymousMappingContents) {
                ossOptionalFiles.add(new Pair<>(filePair.first, "/" + ossConfig.BucketName + "/" + verifyContent.getContentFileName(filePair.second)));
            }
        }

        final ValidateParams params = new ValidateParams();
        params.setZimId(zimId).setContext(ToygerConfig.getInstance().getContext()).setPubKey(MiscUtil
                .readAssetsFile(ToygerConfig.getInstance().getContext(), "bid-log-key-public.key"))
                .setMetaInfo(ToygerConfig.getInstance().getMetaInfo())
                .setUploadFaceImageMd5(mBizData.faceJpegMd5)
                .setProtocolContent(ToygerConfig.getInstance().getClientProtocolContent())
                .setOssVerifyVideo(videoName).setOssVerifyVideoMd5(videoMd5)
                .setOssFaceFile(faceImageName)
                .setOssPhotinusMetaFile(photinusMetaFileName)
                .setOssPhotinusVideoFile(photinusVideoFileName).setFaceImage(mBizData.faceJpeg)
                .setOcrInfo(ocrInfo).setOcrFrontBitmap(mBizData.ocrFront)
                .setVerifyContent(mBizData.verifyContent).setVerifyContentSig(mBizData.verifyContentSig)
                .setVerifyCollectSig(mBizData.verifyContentSigHex)
                .setRetry(faceScanRetryCnt)
                .setOssOptionalFiles(ossOptionalFiles);

        ChameleonFrames ckInf = ToygerPresenter.getInstance().chameleonFrames;
        if (ckInf != null) {
            params.setChameleonFileName(ckInf.requestFileNames);
            // Missing chameleon meta info is created as an empty object, so the params receive
            // "{}" rather than null.
            if (ckInf.metaInfo == null) {
                ckInf.metaInfo = new JSONObject();
            }
            params.setChameleonMetaInfo(ckInf.metaInfo.toJSONString());
        }

        FaceInfo faceInfo = mBizData.faceInfo;
        if (faceInfo != null && faceInfo.rect != null) {
            Rect rectFace = faceInfo.rect;
            params.setFaceRect(rectFace);
        }

        if (attrCapture != null) {
            params.setFaceAttrRect(attrCapture.faceRegion);
            params.setFaceAttrConfidence(attrCapture.confidence);
            params.setFaceAttrQuality(attrCapture.quality);
        }

        // ToygerResponse receives the video path, images and ext info; lastBitmap is taken from
        // ZIMFinallImage at this point.
        ToygerResponse.getInstance().videoFilePath = mBizData.videoPath;
        ToygerResponse.getInstance().bitmap = mBizData.faceJpeg;
        ToygerResponse.getInstance().ocrFrontBitmap = mBizData.ocrFront;
        ToygerResponse.getInstance().ocrBackBitmap = mBizData.ocrBack;
        ToygerResponse.getInstance().lastBitmap = ZIMFinallImage.getInstance().getBitmap();
        ToygerResponse.getInstance().faceImageContent = mBizData.faceBase64;

        Map<String, String> extInfo = mBizData.extInfo;
        if (extInfo != null) {
            if (ToygerResponse.getInstance().extInfo == null) {
                ToygerResponse.getInstance().extInfo = new HashMap<>();
            }
            ToygerResponse.getInstance().extInfo.putAll(extInfo);
        }

        // The photinus video path is reported only if a file exists at the fixed cache path;
        // otherwise it is cleared.
        if (ToygerPresenter.getInstance().photinusEnabled) {
            Context context = ToygerConfig.getInstance().getContext();
            if (context != null) {
                File photinusFile = new File(context.getCacheDir() + "/Phontinus", "photinusVideoFileId.mp4");
                if (photinusFile.exists()) {
                    ToygerResponse.getInstance().photinusVideoFilePath = photinusFile.getAbsolutePath();
                } else {
                    ToygerResponse.getInstance().photinusVideoFilePath = null;
                }

            }
        } else {
            ToygerResponse.getInstance().photinusVideoFilePath = null;
        }

        return params;
    }

    public void onFaceVerify() {
        // With a next protocol step, the task is queued with VerifyTask.addTask, and the screen
        // hands over to the next flow with PENDING and finishes without sending the request
        // itself. Otherwise the request is sent now, with a callback that routes errors into
        // sendErrorCode and prunes failed uploads.
        boolean isNextFlow = ToygerConfig.getInstance().getClientProtocolContent() != null && ToygerConfig.getInstance().getClientProtocolContent().hasNextProtocol();
        final VerifyTask verifyTask = getVerifyTask(isNextFlow, null, null, false);
        if (isNextFlow) {
            VerifyTask.addTask(verifyTask);
            // Posted because onFaceVerify is reached from the background runnable in
            // onFaceComplete, and the fragment and activity are touched from the handler's thread.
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
            verifyTask.request(new FaceValidateCallBack() {

                @Override
                public void sendErrorCode(String errorCode, String verify) {
                    FaceShowPresenter.this.sendErrorCode(errorCode, verify);
                }

                @Override
                public boolean onContentUploadFailed(VerifyTask task, List<Pair<Integer, String>> failedFiles) {
                    ToygerPresenter toygerService = ToygerPresenter.getInstance();
                    ChameleonFrames chameleonFrameInfo = toygerService.chameleonFrames;
                    if (chameleonFrameInfo != null && task != null) {
                        ValidateParams chameleonParams = (ValidateParams) task.getVerifyParams().get("validateParams");
                        if (chameleonParams != null && failedFiles != null) {
                            boolean chameleonFailed = false;
                            for (Pair<Integer, String> failedFile : failedFiles) {
                                if (failedFile != null && failedFile.second != null && failedFile.second.contains("chameleon")) {
                                    chameleonFailed = true;
                                    break;
                                }
                            }
                            // 变色帧文件上传失败时，去除变色帧信息
                            if (chameleonFailed) {
                                chameleonParams.setChameleonFileName(null);
                                chameleonFrameInfo.requestFileNames.clear();
                                chameleonFrameInfo.fileNames.clear();
                                if (chameleonFrameInfo.metaInfo != null) {
                                    chameleonFrameInfo.metaInfo.put("chameleon", "");
                                }
                                if (chameleonFrameInfo.metaInfo == null) {
                                    chameleonFrameInfo.metaInfo = new JSONObject();
                                }
                                chameleonParams.setChameleonMetaInfo(chameleonFrameInfo.metaInfo.toJSONString());
                            }
                        }
                    }
                    if (task == null || task.getVerifyParams() == null) {
                        return false;
                    }

                    ValidateParams params = (ValidateParams) task.getVerifyParams().get("validateParams");
                    if (params == null) {
                        return false;
                    }

                    List<Pair<String, String>> ossOptionalFiles = params.getOssOptionalFiles();
                    if (ossOptionalFiles == null) {
                        return false;
                    }

                    for (Pair<Integer, String> failedFile : failedFiles) {
                        if (failedFile.second == null) {
                            continue;
                        }

                        List<Pair<String, String>> excludeFiles = new ArrayList<>();
                        for (Pair<String, String> ossOptionalFile : ossOptionalFiles) {
                            if (ossOptionalFile.second != null && ossOptionalFile.second.contains(failedFile.second)) {
                                excludeFiles.add(ossOptionalFile);
                            }
                        }
                        ossOptionalFiles.removeAll(excludeFiles);
                    }
                    params.setOssOptionalFiles(ossOptionalFiles);
                    return false;
                }

            });
        }
    }

    public VerifyTask getVerifyTask(boolean cacheRequest, String verifyCollectSig, List<String> excludeFiles, boolean isRetry) {
        // Builds the VerifyTask around fresh ValidateParams. cacheRequest leaves out the
        // ZimValidateCallback, a non-null verifyCollectSig overrides the collected signature,
        // excludeFiles lists files to leave out, and isRetry is stored as ossErrorRetry. The body
        // is built later by the pack runnable from the map, so params changed before it runs, such
        // as pruned optional files, are what is sent.
        ValidateParams params = generateVerifyContent();
        if (verifyCollectSig != null) {
            params.setVerifyCollectSig(verifyCollectSig);
        }
        ZimValidateCallback validatecallback = null;
        if (!cacheRequest) {
            validatecallback = getValidateCallback();
        }

        final Map<String, Object> map = new HashMap<>();
        // A non-empty id is written into the meta info JSON as zconfigId; meta info that does not
        // parse is left unchanged.
        String sgomId = SgomInfoManager.updateSgomInfo(-1910231429, null);
        if (!TextUtils.isEmpty(sgomId)) {
            try {
                JSONObject metaInfoJson = JSON.parseObject(params.getMetaInfo());
                metaInfoJson.put("zconfigId", sgomId);
                params.setMetaInfo(metaInfoJson.toJSONString());
            } catch (Exception ignored) {
            }
        }

        map.put("validateParams", params);
        map.put("ossErrorRetry", isRetry);
        map.put("failedFiles", excludeFiles);
        if (validatecallback != null) {
            map.put("zimValidateCallback", validatecallback);
        }

        // startPack records when packing began and is passed to VerifyRequestCallback together
        // with the params and map.
        long startPack = System.currentTimeMillis();
        map.put("callback", new VerifyRequestCallback(params, startPack, map));

        verifyContent.setValidateParams(params);
        VerifyTask task = new VerifyTask();
        task.setVerifyContent(verifyContent);
        task.setVerifyParams(map);
        // Runs when the task packs its request. It reads validateParams and failedFiles back from
        // the map rather than from the enclosing locals.
        task.setPackRequestRunnable(new Runnable() {

            public void run() {
                ValidateParams params;
                // Forced-OSS branch: the validate data is built from scratch. It holds one Pano
                // face blob whose content is the OSS face file name, a quality score, and
                // collectInfo listing the photinus, voice, screen, chameleon and optional files,
                // minus excludeFiles.
                if (ToygerConfig.getInstance().isForceUseOss()) {

                    params = (ValidateParams) map.get("validateParams");
                    List<String> excludeFiles = (List<String>) map.get("failedFiles");
                    String faceImageName = params.getOssFaceFile();
                    List<String> voiceAudioList = params.getVoiceAudioFileIds();
                    List<String> screenVideoList = params.getScreenVideoFileIds();

                    FaceInfo faceInfoQuality = new FaceInfo();
                    faceInfoQuality.confidence = params.getFaceAttrConfidence();
                    if (params.getFaceInfo() != null) {
                        faceInfoQuality.rect = params.getFaceInfo();
                    }

                    faceInfoQuality.feaVersion = "1.0";
                    BlobElem blobElem = new BlobElem();
                    blobElem.subType = "Pano";
                    blobElem.idx = 0;
                    blobElem.version = "1.0";
                    blobElem.type = "face";
                    blobElem.faceInfos = new ArrayList<>();
                    blobElem.faceInfos.add(faceInfoQuality);
                    blobElem.content = faceImageName;

                    Blob blob = new Blob();
                    blob.blobVersion = "";
                    blob.blobElem = new BlobElem[]{blobElem};

                    Meta meta = new Meta();
                    meta.serialize = 1;
                    meta.type = "zface";
                    meta.score = new HashMap<>();
                    meta.score.put("quality", params.getFaceAttrQuality());

                    meta.collectInfo = new HashMap<>();

                    CollectInfoUtil.addPhotinusFiles(meta, params, excludeFiles);
                    if (voiceAudioList != null) {
                        meta.collectInfo.put("voiceAudioFileIds", voiceAudioList);
                    }
                    if (screenVideoList != null) {
                        meta.collectInfo.put("screenVideoFileIds", screenVideoList);
                    }
                    if (ToygerConfig.getInstance().isChameleonFrameEnable()) {
                        CollectInfoUtil.addChameleonFiles(meta.collectInfo, params, excludeFiles);
                    }
                    CollectInfoUtil.addOptionalFiles(meta, params, excludeFiles);

                    try {
                        String faceImageHash = params.getUploadFaceImageMd5();
                        RuntimeInfo faceInfo = new RuntimeInfo();
                        faceInfo.hash = faceImageHash;
                        faceInfo.algVerison = "";
                        meta.collectInfo.put("runtimeInfo", faceInfo);
                    } catch (Exception ignored) {
                    }

                    ValidateData validateData = new ValidateData();
                    validateData.blob = blob;
                    validateData.meta = meta;
                    ValidateContent validateContent = new ValidateContent();
                    validateContent.content = JSON.toJSONString(validateData);

                    BisBehavLog bisBehaLog = new BisBehavLog();
                    BisClientInfo clientInfo = new BisClientInfo();
                    // The client info reports a fixed SDK version together with the device model
                    // and the Android release.
                    clientInfo.setClientVer("2.3.50");
                    clientInfo.setModel(Build.MODEL);
                    clientInfo.setOs("android");
                    clientInfo.setOsVer(Build.VERSION.RELEASE);

                    ProtocolContent protocolContent = params.getProtocolContent();
                    BisBehavToken token = new BisBehavToken();
                    if (protocolContent != null) {
                        // The token from the client config wins when it is non-empty; otherwise
                        // the protocol's own token is used. bisToken below follows the same
                        // choice.
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            token.setToken(protocolContent.androidClientConfig.token);
                        } else {
                            token.setToken(protocolContent.token);
                        }
                        token.setSampleMode(protocolContent.sampleMode);
                        token.setType(protocolContent.type);
                    }
                    BisBehavCommon common = new BisBehavCommon();
                    common.setInvtp("normal");
                    common.setTm("");
                    common.setRetry(String.valueOf(params.getRetry()));
                    List<String> task = new ArrayList<>();
                    bisBehaLog.setBehavCommon(common);
                    bisBehaLog.setBehavTask(task);
                    bisBehaLog.setBehavToken(token);
                    bisBehaLog.setClientInfo(clientInfo);
                    validateContent.behavLog = MiscUtil.base64Encode(JSON.toJSONString(bisBehaLog));
                    // The content signature is sent only when encryption is on; otherwise it is
                    // empty.
                    String contentSig = ToygerConfig.getInstance().isNeedEncryption() ? MiscUtil.base64Encode(params.getVerifyContentSig()) : "";
                    validateContent.contentSig = contentSig;
                    validateContent.behavLogSig = "";
                    validateContent.bisToken = "";
                    if (protocolContent != null) {
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            validateContent.bisToken = protocolContent.androidClientConfig.token;
                        } else {
                            validateContent.bisToken = protocolContent.token;
                        }
                    }

                    String contentStr = JSON.toJSONString(validateContent);
                    String oldBucket = ToygerConfig.getInstance().getMainBucketName();
                    String newBucket = ToygerConfig.getInstance().getFinalBucket();
                    // A main bucket name that differs from the final bucket is replaced throughout
                    // the JSON text, so every file path points at the final bucket.
                    if (oldBucket != null && newBucket != null && !TextUtils.equals(oldBucket, newBucket)) {
                        contentStr = contentStr.replace(oldBucket, newBucket);
                    }

                    params.setData(contentStr);
                } else {
                    // Default branch: starts from the verify content captured on the device,
                    // parses it as CollectedValidateData and, when color-change frames are on or
                    // optional files exist, adds the chameleon, optional and photinus file lists
                    // before writing it back.
                    params = (ValidateParams) map.get("validateParams");
                    List<String> excludeFiles = (List<String>) map.get("failedFiles");
                    byte[] content = params.getVerifyContent();
                    ValidateContent validateContent = new ValidateContent();
                    if (content != null) {
                        validateContent.content = new String(content);
                    } else {
                        validateContent.content = "";
                        RecordService.getInstance().recordEvent(4, "verifyParamsErr", "errMsg", "content is null");
                    }
                    CollectedValidateData dbuOut;
                    // Content that does not parse, or that has no meta or collectInfo, is sent as
                    // captured, without the file lists or the bucket rewrite.
                    if ((dbuOut = JSONObject.parseObject(validateContent.content, CollectedValidateData.class)) != null && dbuOut.meta != null && dbuOut.meta.collectInfo != null) {
                        if (ToygerConfig.getInstance().isChameleonFrameEnable() ||
                                (params.getOssOptionalFiles() != null && params.getOssOptionalFiles().size() > 0)) {
                            CollectInfoUtil.addChameleonFiles(dbuOut.meta.collectInfo, params, excludeFiles);
                            CollectInfoUtil.addOptionalFiles(dbuOut.meta, params, excludeFiles);
                            CollectInfoUtil.addPhotinusFiles(dbuOut.meta, params, excludeFiles);
                        }

                        String jsonData = JSONObject.toJSONString(dbuOut);
                        String oldBucket = ToygerConfig.getInstance().getMainBucketName();
                        String newBucket = ToygerConfig.getInstance().getFinalBucket();
                        if (oldBucket != null && newBucket != null && !TextUtils.equals(oldBucket, newBucket)) {
                            jsonData = jsonData.replace(oldBucket, newBucket);
                        }
                        validateContent.content = jsonData;
                    }

                    // In this branch the signature is encoded regardless of the encryption
                    // setting.
                    validateContent.contentSig = MiscUtil.base64Encode(params.getVerifyContentSig());
                    BisBehavLog bisBehaLog = new BisBehavLog();
                    BisClientInfo clientInfo = new BisClientInfo();
                    clientInfo.setClientVer("2.3.50");
                    clientInfo.setModel(Build.MODEL);
                    clientInfo.setOs("android");
                    clientInfo.setOsVer(Build.VERSION.RELEASE);

                    ProtocolContent protocolContent = params.getProtocolContent();
                    BisBehavToken token = new BisBehavToken();
                    if (protocolContent != null) {
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            token.setToken(protocolContent.androidClientConfig.token);
                        } else {
                            token.setToken(protocolContent.token);
                        }

                        token.setSampleMode(protocolContent.sampleMode);
                        token.setType(protocolContent.type);

                        // The device token is added only in this branch, as "" when none is
                        // available.
                        String apdidToken = SgomInfoManager.getTokenResult(params.getContext());
                        if (TextUtils.isEmpty(apdidToken)) {
                            apdidToken = "";
                        }
                        token.setApdidToken(apdidToken);
                    }

                    BisBehavCommon common = new BisBehavCommon();
                    common.setInvtp("normal");
                    common.setTm("");
                    common.setRetry(String.valueOf(params.getRetry()));
                    List<String> task = new ArrayList<>();
                    bisBehaLog.setBehavCommon(common);
                    bisBehaLog.setBehavTask(task);
                    bisBehaLog.setBehavToken(token);
                    bisBehaLog.setClientInfo(clientInfo);

                    try {
                        // The MD5 of the behavior log JSON is added to
                        // HandlerThreadPool.result_image_frame_hash as lowercase hex; a digest
                        // byte 0x0A is written as "0A" and lowercased to "0a". If MD5 is
                        // unavailable, an empty string is added.
                        MessageDigest md5 = null;
                        StringBuilder builder = new StringBuilder();
                        try {
                            md5 = MessageDigest.getInstance("MD5");
                            md5.update(JSON.toJSONString(bisBehaLog).getBytes());
                        } catch (NoSuchAlgorithmException ignored) {

                        }
                        if (md5 != null) {
                            byte[] byteArray = md5.digest();
                            for (byte b : byteArray) {
                                builder.append(String.format("%02X", b));
                            }
                        }

                        String hashStr = builder.toString().toLowerCase();
                        HandlerThreadPool.result_image_frame_hash.add(hashStr);
                        validateContent.behavLog = MiscUtil.base64Encode(JSON.toJSONString(bisBehaLog).getBytes());
                        validateContent.behavLogSig = "";
                    } catch (Exception e) {
                        RecordService.getInstance().recordException(e);
                    }

                    validateContent.bisToken = "";
                    if (protocolContent != null) {
                        if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                            validateContent.bisToken = protocolContent.androidClientConfig.token;
                        } else {
                            validateContent.bisToken = protocolContent.token;
                        }
                    }
                    String jsonContent = JSON.toJSONString(validateContent);

                    // The final body wraps zimId, the serialized validate content as zimData, and
                    // externParam.
                    JSONObject data = new JSONObject();
                    data.put("zimId", params.getZimId());
                    data.put("zimData", jsonContent);

                    JSONObject externParam = new JSONObject();
                    externParam.put("meta_info", params.getMetaInfo());
                    String videoName = params.getOssVerifyVideo();
                    // The verify video is sent as "/bucket/name" with its MD5, reading the bucket
                    // directly from the OSS config.
                    if (!TextUtils.isEmpty(videoName)) {
                        videoName = "/" + ToygerConfig.getInstance().getOSSConfig().BucketName + "/" + videoName;
                        externParam.put("verifyVideo", videoName);
                        externParam.put("verifyVideoMd5", params.getOssVerifyVideoMd5());
                    }
                    byte[] ocrFrontBitmap = params.getOcrFrontBitmap();
                    // OCR fields are sent only when both the OCR info and the front image exist.
                    if (params.getOcrInfo() != null && ocrFrontBitmap != null) {
                        externParam.put("cert_name", params.getOcrInfo().name);
                        externParam.put("cert_no", params.getOcrInfo().num);
                        externParam.put("cert_type", "IDCARD");
                        externParam.put("identity_type", "CERT");
                        externParam.put("custom_data_type", "BASE64_JPG");
                        externParam.put("custom_data", MiscUtil.base64Encode(ocrFrontBitmap));
                    }

                    AndroidClientConfig config = ToygerConfig.getInstance().getAndroidClientConfig();
                    // With the rare-character UI on, the name and id number entered there replace
                    // the OCR values. They are then cleared in ToygerConfig, so each is sent once.
                    if (config != null && config.getNavi() != null && config.getNavi().isNeedRareCharUi()) {
                        externParam.put("cert_name", ToygerConfig.getInstance().getRareName());
                        ToygerConfig.getInstance().setRareName("");
                        externParam.put("cert_no", ToygerConfig.getInstance().getRareIdNumber());
                        ToygerConfig.getInstance().setRareIdNumber("");
                    }
                    data.put("externParam", externParam);
                    params.setData(data.toJSONString());

                    // Only this branch also stores the body in the map under "data".
                    map.put("data", params.getData());
                }
            }
        });
        return task;
    }

    public ZimValidateCallback getValidateCallback() {
        // Behaves like the callback built in onFaceVerify: errors go to sendErrorCode and so reach
        // the handler, and on upload failures the chameleon data and matching optional files are
        // pruned before false is returned.
        return new FaceValidateCallBack() {
            @Override
            public void sendErrorCode(String errorCode, String verify) {
               FaceShowPresenter.this.sendErrorCode(errorCode, verify);
            }

            @Override
            public boolean onContentUploadFailed(VerifyTask task, List<Pair<Integer, String>> failedFiles) {
                ToygerPresenter toygerService = ToygerPresenter.getInstance();
                ChameleonFrames chameleonFrameInfo = toygerService.chameleonFrames;
                if (chameleonFrameInfo != null && task != null) {
                    ValidateParams chameleonParams = (ValidateParams) task.getVerifyParams().get("validateParams");
                    if (chameleonParams != null && failedFiles != null) {
                        boolean chameleonFailed = false;
                        for (Pair<Integer, String> failedFile : failedFiles) {
                            if (failedFile != null && failedFile.second != null && failedFile.second.contains("chameleon")) {
                                chameleonFailed = true;
                                break;
                            }
                        }
                        // 变色帧文件上传失败时，去除变色帧信息
                        if (chameleonFailed) {
                            chameleonParams.setChameleonFileName(null);
                            chameleonFrameInfo.requestFileNames.clear();
                            chameleonFrameInfo.fileNames.clear();
                            if (chameleonFrameInfo.metaInfo != null) {
                                chameleonFrameInfo.metaInfo.put("chameleon", "");
                            }
                            if (chameleonFrameInfo.metaInfo == null) {
                                chameleonFrameInfo.metaInfo = new JSONObject();
                            }
                            chameleonParams.setChameleonMetaInfo(chameleonFrameInfo.metaInfo.toJSONString());
                        }
                    }
                }

                if (task == null || task.getVerifyParams() == null) {
                    return false;
                }

                ValidateParams params = (ValidateParams) task.getVerifyParams().get("validateParams");
                if (params == null) {
                    return false;
                }

                List<Pair<String, String>> ossOptionalFiles = params.getOssOptionalFiles();
                if (ossOptionalFiles == null) {
                    return false;
                }

                for (Pair<Integer, String> failedFile : failedFiles) {
                    if (failedFile.second == null) {
                        continue;
                    }

                    List<Pair<String, String>> excludeFiles = new ArrayList<>();
                    for (Pair<String, String> ossOptionalFile : ossOptionalFiles) {
                        if (ossOptionalFile.second != null && ossOptionalFile.second.contains(failedFile.second)) {
                            excludeFiles.add(ossOptionalFile);
                        }
                    }
                    ossOptionalFiles.removeAll(excludeFiles);
                }
                params.setOssOptionalFiles(ossOptionalFiles);
                return false;
            }
        };
    }

    public void showFaceTips(int faceCode, int showAction, Bundle faceTipBundle) {

        // Called from message 904 for each tip. A change of action closes the previous action's
        // timing, counted as complete unless the face code is 1. Texts are rebuilt only when the
        // code or action changed, the shown action is re-derived on each call, and a sound is
        // scheduled when audio is on and the code differs from the last sound's.
        boolean isCheckFrame = currentDetectAction != showAction;
        boolean isFaceCodeChange = currentFaceCode != faceCode;
        if (isCheckFrame) {
            addFaceDetectInfos(faceCode != 1);
        }
        currentDetectAction = showAction;
        if (isFaceCodeChange || isCheckFrame) {
            currentFaceCode = faceCode;
            String promptTitle = getPromptTitle(faceCode, faceTipBundle);
            String actionTitle = getActionTitle(faceCode, showAction);
            mBizFragment.onFaceTipsUpdateFace(actionTitle, promptTitle, faceTipBundle);
        }

        updateUiShowAction(faceCode, showAction);
        if (isAudioOpen && currentAudio != faceCode) {
            soundPlay(faceCode);
        }
    }

    public void addFaceDetectInfos(boolean complete) {
        // Records how long the current action ran, from actionStartTime to now, under its liveness
        // name, then restarts the timer for the next action. A repeated action name overwrites the
        // earlier cost.
        String actionValue = CollectInfoUtil.livenessName(currentDetectAction);
        // When livenessName gives the string "null" for the action, no cost is stored. A log is written
        // only if the action is not -1, the reset value.
        if ("null".equals(actionValue)) {
            if (-1 != currentDetectAction) {
                RecordService.getInstance().recordEvent(3, "costActionCodeErr", "currentActionCode", String.valueOf(currentDetectAction));
            }

        } else {
            long value = System.currentTimeMillis() - actionStartTime;
            RecordService.getInstance().recordEvent(2, "actionEnd", "name", actionValue, "cost", String.valueOf(value), "type", complete ? "success" : "fail");

            faceDetectCostInfos.put(actionValue, value);
        }

        actionStartTime = System.currentTimeMillis();
    }

    private void onErrorCode(String msgCode) {
        // Ends the flow for an error code. The code is split from its detail, an empty code
        // becomes Z1000, the costs are finalised as failure and the fragment is told verification
        // ended.
        String errorMessage = "";
        if (msgCode.contains(CODE_SPLIT_SIGN)) {
            // split treats the separator as a regular expression, and "~_~" has no special
            // characters, so it matches literally. Example: "Z1005~_~x" gives ["Z1005", "x"].
            String[] codeInfo = msgCode.split(CODE_SPLIT_SIGN);
            msgCode = codeInfo[0];
            errorMessage = codeInfo.length > 1 ? codeInfo[1] : "";
        }

        if (TextUtils.isEmpty(msgCode)) {
            msgCode = "Z1000";
        }

        generateFaceDetectInfos(false);
        mBizFragment.onVerifyEnd();
        // Code 3003, or a disabled message-box option, skips dialogs and finishes at once with the
        // detail message; with dialogs the detail is not passed on. showErrorMsgBox returns false
        // for codes without a dialog or when one is already open, and the flow then finishes
        // immediately; otherwise it finishes on OK.
        boolean isBackError = msgCode.equals("3003");

        if (ToygerConfig.getInstance().isUseMsgBox() && !isBackError) {
            final String finalMsgCode = msgCode;
            if (!showErrorMsgBox(msgCode, new IDTUICallBack.MessageBoxCallBack() {
                @Override
                public void onOK() {
                    sendResponseAndFinish(finalMsgCode, "");
                }

                @Override
                public void onCancel() {
                }
            })) {
                sendResponseAndFinish(msgCode, "");
            }
        } else {
            sendResponseAndFinish(msgCode, errorMessage);
        }
    }

    private void sendResponseAndFinish(String msgCode, String errMsg) {
        // 最后一帧图片
        if (ToygerResponse.getInstance().lastBitmap == null) {
            ToygerResponse.getInstance().lastBitmap = ZIMFinallImage.getInstance().getBitmap();
        }
        ZIMFinallImage finalImage = ZIMFinallImage.getInstance();
        finalImage.nv21 = null;
        try {
            if (finalImage.bitmap != null && !finalImage.bitmap.isRecycled()) {
                finalImage.bitmap.recycle();
            }
            finalImage.bitmap = null;
        } catch (Throwable ignored) {
        }
        RecordService.getInstance().recordEvent(2, "ToygerActivityClose", "errCode", msgCode);

        ToygerPresenter.getInstance().sendResult(msgCode, errMsg);
        mActivity.finish();
    }

    private void pauseFaceScanProcess(boolean isPause) {
        // Pauses or resumes the countdown and work state around dialogs. A pause while the state
        // is already PAUSE only pauses the countdown, so prevWorkState keeps the value
        // setWorkState returned on the first pause, and a resume passes that value back.
        boolean hasPaused = (ToygerPresenter.getInstance()).workState == WorkState.PAUSE;
        if (isPause && hasPaused) {
            if (mCountDown != null) {
                mCountDown.pause();
            }
            return;
        }

        if (isPause) {
            // 暂停计时
            if (mCountDown != null) {
                mCountDown.pause();
            }
            prevWorkState = ToygerPresenter.getInstance().setWorkState(WorkState.PAUSE);
        } else {
            // 恢复计时
            if (mCountDown != null) {
                mCountDown.resume();
            }
            ToygerPresenter.getInstance().setWorkState(prevWorkState);
        }
    }

    private void cleanAndRetryFaceScan() {
        // 中断后恢复预览
        if (pageStatus == STATUS_PAUSE && mCameraSurfaceView != null) {
            mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                @Override
                public void onResult(ICameraInterface cameraInterface) {
                    if (cameraInterface != null && cameraInterface.getCamera() != null) {
                        try {
                            if (mBeautyPreviewHelper != null) {
                                try {
                                    Class<?> helperClass = getBeautyPreviewHelperClass();
                                    if (helperClass != null) {
                                        helperClass.getMethod("notifyFrameStall").invoke(mBeautyPreviewHelper);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            cameraInterface.getCamera().startPreview();
                        } catch (Throwable throwable) {
                            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(throwable));
                        }
                    }
                }
            });
        }

        // The retry count goes up and is sent to the native service as state 107, and the fragment
        // is told. Message 910 then starts a new countdown, and the action state and cost map are
        // cleared, so the next attempt is timed from scratch and generateFaceDetectInfos can run
        // again.
        pageStatus = STATUS_INIT;
        SgomInfoManager.updateToken();
        RecordService.getInstance().recordEvent(2, "faceScan", "status",
                "time out, user retry:" + faceScanRetryCnt);
        faceScanRetryCnt += 1;

        ZIMFinallImage.getInstance().clean();
        ToygerPresenter toygerService = ToygerPresenter.getInstance();
        ToygerFaceService faceService = toygerService.faceService;
        if (faceService != null) {
            // 通知算法重试次数
            try {
                toygerService.retryCount = faceScanRetryCnt;
                faceService.updateNativeState(107, String.valueOf(faceScanRetryCnt));
            } catch (Exception ignored) {
            }
        }

        mBizFragment.onRetry(faceScanRetryCnt);

        // 人脸重试
        uiControlHandler.sendEmptyMessage(910);
        currentDetectAction = -1;
        currentFaceCode = -1;
        // 清空动作耗时情况
        faceDetectCostInfos.clear();
    }

    private void onFaceComplete() {
        // 重写认证流程code
        ToygerConfig.getInstance().setFlowCode("faceLiveness");

        // 人脸阶段结束
        long costTime = System.currentTimeMillis() - faceScanStartTime;
        RecordService.getInstance().recordEvent(2, "faceScan", "status",
                "face completed", "scanCost", String.valueOf(costTime));
        // 关闭照相机
        stopPreview();
        // 取消所有倒计时任务
        if (mCountDown != null) {
            mCountDown.cleanup();
        }

        RecordService.getInstance().recordEvent(2, "uploadFaceImage", "status",
                "start upload face image");

        // 删除照相机预览层级
        uiControlHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mCameraContainer.removeView(mCameraSurfaceView);
                    if (mBeautySurfaceView != null) {
                        mCameraContainer.removeView((View) mBeautySurfaceView);
                    }
                } catch (Throwable throwable) {
                    RecordService.getInstance().recordException(throwable);
                }
            }
        });

        // 后台线程生成上传内容并发起校验
        ThreadControl.runOnSingleThread(new Runnable() {
            public void run() {
                OSSConfig ossConfig = ToygerConfig.getInstance().getOSSConfig();
                if (generateUploadContent(ossConfig)) {
                    onFaceVerify();
                }
            }
        });
    }

    private boolean generateUploadContent(OSSConfig ossConfig) {
        // Returns true only when a face frame and an OSS config both exist and the upload entries
        // were added. On false an error code has already been sent, so the caller does not verify.
        CaptureResult bizData = ToygerPresenter.getInstance().captureResult;
        byte[] faceFrame = null;
        // With encryption on, the encryptedFace bytes are uploaded, and otherwise the faceJpeg bytes.
        if (ToygerConfig.getInstance().isNeedEncryption()) {
            faceFrame = bizData.encryptedFace;
        } else {
            faceFrame = bizData.faceJpeg;
        }

        // With no frame, Z6004 is sent, no upload content is added and false is returned.
        if (faceFrame == null) {
            sendErrorCode("Z6004");
            return false;
        }

        // A missing OSS config sends Z1025, adds no upload content and returns false.
        if (ossConfig == null) {
            RecordService.getInstance().recordEvent(4, "uploadFaceImage", "status", "false", "errMsg", "ossConfig is invalid");
            sendErrorCode("Z1025");
            return false;
        } else {
            generateOSSContent(faceFrame, ossConfig);
        }
        return true;
    }

    private void updateUiShowAction(int faceCode, int showAction) {
        // Derives the action to show from the face code: 11 gives 1, 14 gives 2, 15 gives 3, 17
        // gives 5 and 18 gives 6. Codes 25 to 29 give 8 when the reported action is 8 and 7
        // otherwise, 30 keeps the reported action, 0 and 12 keep the current one, and any other
        // code gives 0.
        switch (faceCode) {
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
            case 18: {
                showAction = 6;
                break;
            }
            case 25:
            case 26:
            case 27:
            case 28:
            case 29: {
                if (showAction == 8) {
                    showAction = 8;
                } else {
                    showAction = 7;
                }
                break;
            }
            case 30:
                break;
            default:
                showAction = 0;
                break;
        }

        // A changed action replaces any pending message 914, sent at once for action 0 and after
        // 100 ms otherwise, so quick changes collapse into the latest one.
        if (currentShowAction == showAction) {
            return;
        }

        currentShowAction = showAction;
        uiControlHandler.removeMessages(914);
        Message msg = Message.obtain(uiControlHandler);
        msg.what = 914;
        msg.arg1 = currentShowAction;
        uiControlHandler.sendMessageDelayed(msg, currentShowAction == 0 ? 0 : 100);
    }

    final String addExcludeFilesToJson(String quality, List<String> excludeFiles) {
        // Wraps a JSON text with the excluded files: quality {"a":1} with ["f1"] gives an object
        // holding {"a":1} under videoMd5 and ["f1"] under excludeFiles. Null or empty input, an
        // empty list or a parse error return quality unchanged.
        if (quality == null || quality.isEmpty()) {
            return quality;
        }

        if (excludeFiles == null || excludeFiles.isEmpty()) {
            return quality;
        }

        try {
            JSONObject result = new JSONObject();
            JSONObject jsonQuality = JSONObject.parseObject(quality);
            result.put("videoMd5", jsonQuality);
            JSONArray jsonArray = new JSONArray();
            for (String excludeFile : excludeFiles) {
                jsonArray.add(excludeFile);
            }
            result.put("excludeFiles", jsonArray);
            return result.toString();
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }
        return quality;
    }

    private boolean isBeautyModuleAvailable() {
        // Looks up both beauty classes by name once per process and caches the result. If only the
        // first class is found, it stays set while this method reports false, so
        // getBeautySurfaceViewClass can still return it.
        if (sBeautyClassInited) {
            return sBeautySurfaceViewClass != null && sBeautyPreviewHelperClass != null;
        }
        try {
            sBeautySurfaceViewClass = Class.forName(
                    "com.veldavan.face.camera.render.BeautySurfaceView");
            sBeautyPreviewHelperClass = Class.forName(
                    "com.veldavan.face.camera.render.BeautyPreviewHelper");
            sBeautyClassInited = true;
            return true;
        } catch (ClassNotFoundException e) {
            sBeautyClassInited = true;
            return false;
        }
    }

    // beauty mode failure fallback: switch back to non-beauty CameraSurfaceView
    private void fallbackToNonBeautyMode() {
        // Called from the helper's preview-switch-failed listener and posted to the handler. It
        // stops and releases the beauty objects, removes the beauty view and stretches the 1x1
        // camera view to fill the container so the plain preview takes over. Failures of the stop
        // and release calls are logged and the remaining steps still run.
        uiControlHandler.post(new Runnable() {
            @Override
            public void run() {
                RecordService.getInstance().recordEvent(2, "BeautyConfig",
                        "msg", "fallbackToNonBeautyMode_start");
                try {
                    // 1. stop beauty helper
                    if (mBeautyPreviewHelper != null) {
                        try {
                            Class<?> helperCls = getBeautyPreviewHelperClass();
                            if (helperCls != null) {
                                helperCls.getMethod("stop")
                                        .invoke(mBeautyPreviewHelper);
                            }
                        } catch (Exception e) {
                            RecordService.getInstance().recordException(e);
                        }
                        mBeautyPreviewHelper = null;
                    }

                    // 2. release BeautySurfaceView
                    if (mBeautySurfaceView != null) {
                        try {
                            Class<?> cls = getBeautySurfaceViewClass();
                            if (cls != null) {
                                cls.getMethod("release").invoke(mBeautySurfaceView);
                            }
                        } catch (Exception e) {
                            RecordService.getInstance().recordException(e);
                        }
                        mCameraContainer.removeView((View) mBeautySurfaceView);
                        mBeautySurfaceView = null;
                    }

                    // 3. restore CameraSurfaceView to visible + full screen layout
                    if (mCameraSurfaceView != null && mCameraContainer != null) {
                        ViewGroup.LayoutParams lp = mCameraSurfaceView.getLayoutParams();
                        if (lp == null) {
                            lp = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                        } else {
                            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                        }
                        mCameraSurfaceView.setLayoutParams(lp);
                        mCameraSurfaceView.setVisibility(View.VISIBLE);
                    }

                    RecordService.getInstance().recordEvent(2, "BeautyConfig",
                            "msg", "fallbackToNonBeautyMode_success");
                } catch (Throwable th) {
                    RecordService.getInstance().recordEvent(4, "BeautyConfig",
                            "errMsg", "fallbackToNonBeautyMode_failed: " + Log.getStackTraceString(th));
                }
            }
        });
    }

    private Class<?> getBeautySurfaceViewClass() {
        // Loads the classes on first use and returns null when the class was not found.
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

    private void showAvatar(boolean enable, boolean dismiss) {
        // Covers the preview with the avatar image. enable false hides it, and an already visible
        // avatar is left alone. Otherwise the last frame from ZIMFinallImage is converted to a
        // bitmap, which is downscaled and blurred when dismiss is true, or shown as a copy when
        // false. With no frame the image is not changed.
        if (mAvatarView != null) {
            if (!enable) {
                mAvatarView.setVisibility(View.GONE);
            } else {
                if (mAvatarView.getVisibility() == View.VISIBLE) {
                    return;
                }
                mAvatarView.setVisibility(View.VISIBLE);
                ZIMFinallImage instance = ZIMFinallImage.getInstance();
                Bitmap bitmap = instance.toBitmap(instance.nv21, instance.width, instance.height, instance.rotation, true);
                if (dismiss) {
                    // sampling is the downscale factor and radius the blur radius passed to
                    // CollectInfoUtil.blur.
                    int radius = 1, sampling = 6;
                    if (bitmap == null) {
                        bitmap = null;
                    } else {
                        Bitmap target = null;
                        Bitmap input = null;
                        try {
                            // Downscales by 6 before blur. Example: 720x1280 becomes 120x213,
                            // because 1280/6 is truncated to 213.
                            int width = (int) (bitmap.getWidth() / sampling);
                            int height = (int) (bitmap.getHeight() / sampling);
                            input = Bitmap.createBitmap(width, height,
                                    Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(input);
                            float scaleValue = 1.0f / (float) sampling;
                            canvas.scale(scaleValue, scaleValue);
                            Paint paint = new Paint();
                            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                            canvas.drawBitmap(bitmap, 0, 0, paint);
                            boolean canReuseInBitmap = true;
                            target = CollectInfoUtil.blur(input, radius, canReuseInBitmap);
                        } catch (OutOfMemoryError e) {
                            target = input;
                        }
                        bitmap = target;
                    }

                    if (bitmap != null) {
                        mAvatarView.setImageBitmap(bitmap);
                    }
                } else {
                    if (bitmap != null) {
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap);
                        mAvatarView.setImageBitmap(newBitmap);
                    }
                }
            }
        }
    }

    public void startPreview() {
        // Starts the camera preview. The avatar covers it only while the page is new or stopped,
        // and ToygerPresenter is registered as the camera callback. In beauty mode the same
        // callback goes to the beauty view, the helper is started, and it gets the camera
        // interface once the camera reports it. The fragment hears the begin with 0, while message
        // 923 later reports 1.
        boolean targetShow = false;
        if (pageStatus == STATUS_STOP || pageStatus == STATUS_PREVIEW_COVER) {
            targetShow = true;
        }
        showAvatar(targetShow, false);
        ToygerPresenter toygerService = ToygerPresenter.getInstance();
        if (toygerService != null && mCameraSurfaceView != null) {
            // In beauty mode the 1x1 camera view keeps its size; only the plain preview is made
            // visible here.
            if (mBeautySurfaceView == null) {
                mCameraSurfaceView.setVisibility(View.VISIBLE);
            }

            // Sets a static minimum camera width before init, so the value holds for every use of
            // CameraConstants in the process.
            CameraConstants.CAMERA_MIN_WIDTH = 640;
            mCameraSurfaceView.init(mActivity, true, true, null);
            mCameraSurfaceView.setCameraCallback(toygerService);

            // beauty mode: register toyger as camera callback
            if (mBeautySurfaceView != null) {
                try {
                    Class<?> cls = getBeautySurfaceViewClass();
                    if (cls != null) {
                        cls.getMethod("setCameraCallback",
                                Class.forName("com.veldavan.face.camera.ICameraCallback"))
                                .invoke(mBeautySurfaceView, toygerService);
                    }
                } catch (Exception ignored) {
                }
            }

            // beauty mode: start beauty preview
            if (mBeautySurfaceView != null && mBeautyPreviewHelper != null) {
                try {
                    Class<?> helperClass = getBeautyPreviewHelperClass();
                    if (helperClass != null) {
                        helperClass.getMethod("start").invoke(mBeautyPreviewHelper);
                    }
                } catch (Exception ignored) {
                }

                // set camera interface after camera opens
                final Object finalBeautyPreviewHelper = mBeautyPreviewHelper;
                mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                    @Override
                    public void onResult(ICameraInterface cameraInterface) {
                        if (cameraInterface != null && finalBeautyPreviewHelper != null) {
                            try {
                                Class<?> helperClass = getBeautyPreviewHelperClass();
                                if (helperClass != null) {
                                    helperClass.getMethod("setCameraInterface",
                                            Class.forName("com.veldavan.face.camera.ICameraInterface"))
                                            .invoke(finalBeautyPreviewHelper, cameraInterface);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        }
        mBizFragment.onCameraPreviewBegin(0);
    }

    public void stopPreview() {

        // Stops the camera preview once the camera interface is available and then tells the
        // fragment, even when no interface comes back. The beauty helper is stopped at once,
        // without waiting for the camera.
        if (mCameraSurfaceView != null) {
            mCameraSurfaceView.getCameraInterface(new ICamCallback<ICameraInterface>() {
                @Override
                public void onResult(ICameraInterface cameraInterface) {
                    if (cameraInterface != null) {
                        cameraInterface.stopPreview();
                    }
                    mBizFragment.onCameraPreviewEnd();
                }
            });
        }

        if (mBeautyPreviewHelper != null) {
            try {
                Class<?> helperClass = getBeautyPreviewHelperClass();
                if (helperClass != null) {
                    helperClass.getMethod("stop").invoke(mBeautyPreviewHelper);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public boolean initCameraView() {
        // Creates the preview views once; later calls return true at once. Beauty mode needs both
        // config switches and the beauty classes: its view is built reflectively and fills the
        // container, while a 1x1 CameraSurfaceView stays as the camera source. If the beauty view
        // or the helper cannot be made, the views are removed and no camera view remains, which
        // initToyger ends with Z1001.
        if (mCameraSurfaceView != null) {
            return true;
        }

        mCameraContainer = mBizFragment.getCameraContainer();
        if (mCameraContainer == null) {
            return false;
        }
        mCameraContainer.setVisibility(View.VISIBLE);

        // beauty mode (config switches + module present)
        boolean beautyEnabled = ToygerConfig.getInstance().isBeautyEnabled()
                && ClientConfigUtil.getBeautyEnable();
        boolean beautyAvailable = isBeautyModuleAvailable();

        if (beautyEnabled && beautyAvailable) {
            try {
                Class<?> beautySurfaceViewCls = getBeautySurfaceViewClass();
                if (beautySurfaceViewCls == null) {
                    throw new RuntimeException("beautySurfaceViewClassIsnull");
                }
                mBeautySurfaceView = beautySurfaceViewCls
                        .getConstructor(Context.class, AttributeSet.class)
                        .newInstance(mActivity, null);

                if (mBeautySurfaceView == null) {
                    throw new RuntimeException("mBeautySurfaceViewIsnull");
                }

                mCameraContainer.addView((View) mBeautySurfaceView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
                RecordService.getInstance().recordEvent(4, "BeautyConfig",
                        "errMsg", "beautyModule=loaded_but_init_failed: " + Log.getStackTraceString(e));
                beautyEnabled = false;
                if (mBeautySurfaceView != null) {
                    mCameraContainer.removeView((View) mBeautySurfaceView);
                    mBeautySurfaceView = null;
                }
            }

            if (beautyEnabled) {
                // 1x1 CameraSurfaceView kept as the camera source for the beauty preview
                mCameraSurfaceView = new CameraSurfaceView(mActivity, null);
                mCameraContainer.addView(mCameraSurfaceView, 1, 1);

                // init BeautyPreviewHelper
                try {
                    Class<?> beautyPreviewHelperCls = getBeautyPreviewHelperClass();
                    if (beautyPreviewHelperCls == null) {
                        // beauty module loaded but BeautyPreviewHelper missing
                        RecordService.getInstance().recordEvent(4, "BeautyConfig",
                                "errMsg", "beautyPreviewHelperClass is null, beauty module not available");
                        throw new RuntimeException("beautyPreviewHelperClass is null");
                    }
                    mBeautyPreviewHelper = beautyPreviewHelperCls
                            .getConstructor().newInstance();
                    // The helper is given the beauty view and a listener that falls back to the
                    // plain preview when switching the camera output fails.
                    beautyPreviewHelperCls.getMethod("setBeautySurfaceView", Object.class)
                            .invoke(mBeautyPreviewHelper, mBeautySurfaceView);
                    beautyPreviewHelperCls.getMethod("setOnPreviewSwitchFailedListener",
                            Class.forName("com.veldavan.face.camera.render.BeautyPreviewHelper$OnPreviewSwitchFailedListener"))
                            .invoke(mBeautyPreviewHelper, (BeautyPreviewHelper.OnPreviewSwitchFailedListener) () -> {
                                RecordService.getInstance().recordEvent(3, "BeautyConfig",
                                        "msg", "previewSwitchFailed_fallbackToNonBeauty");
                                fallbackToNonBeautyMode();
                            });
                } catch (Throwable th) {
                    RecordService.getInstance().recordEvent(4, "BeautyConfig",
                            "errMsg", "beautyPreviewHelperInitFailed: " + th.getMessage());
                    mBeautyPreviewHelper = null;
                    // beauty helper init failed, clean up resources created above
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
        } else {
            // no beauty: normal CameraSurfaceView
            mCameraSurfaceView = new CameraSurfaceView(mActivity, null);
            // The plain preview is created only when beauty mode is off or its classes are
            // missing.
            mCameraContainer.addView(mCameraSurfaceView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        RecordService.getInstance().recordEvent(2, "BeautyConfig",
                "beautyModuleAvailable", String.valueOf(beautyAvailable),
                "beautyEnabled", String.valueOf(beautyEnabled));

        // 用于覆盖摄像头的底层的全白区域
        mAvatarView = new ImageView(mActivity, null);
        // The white avatar view is added last, so it is drawn above the camera views and hides
        // them until it is faded or hidden.
        mAvatarView.setBackgroundColor(Color.WHITE);
        mAvatarView.setVisibility(View.VISIBLE);
        mAvatarView.setScaleType(ImageView.ScaleType.FIT_XY);
        mCameraContainer.addView(mAvatarView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    public void startPhotinus() {
        // Runs on message 911: creates the color flash view if needed and tells the fragment that
        // flashing began.
        initPhotinusView();
        mBizFragment.onPhotinusBegin();
    }

    public boolean initPhotinusView() {
        // Creates the full-size flash view once inside the fragment's container; it returns false
        // when the fragment has no container.
        if (mPhotinusView != null) {
            return true;
        }
        mPhotinusContianer = mBizFragment.getPhotinusContainer();
        if (mPhotinusContianer == null) {
            return false;
        }
        mPhotinusContianer.setVisibility(View.VISIBLE);

        mPhotinusView = new View(mActivity, null);
        mPhotinusContianer.addView(mPhotinusView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    public void onChangePhotinusColor(int color) {
        // Runs on message 912: paints the flash view with the given color and passes the color to
        // the fragment, even when the view does not exist.
        if (mPhotinusView != null) {
            mPhotinusView.setBackgroundColor(color);
        }
        mBizFragment.onPhotinusColorUpdate(color);
    }

    /**
     * 统计各个阶段的时间消耗
     */
    public void generateFaceDetectInfos(boolean isSuccess) {
        // Runs once per attempt, guarded by the "total" key. total is actionEndTime minus
        // activityStartTime, using now when actionEndTime is 0; start 1000 and end 9000 give 8000.
        // The current action also gets the total as its cost if it has none yet, except action 0
        // after a liveness action. The map goes as JSON into ToygerResponse.extInfo under
        // verifyCost.
        Map<String, String> extInfo = new HashMap<>();
        synchronized (faceDetectCostInfos) {
            if (faceDetectCostInfos.containsKey("total")) {
                return;
            }

            if (0 == actionEndTime) {
                actionEndTime = System.currentTimeMillis();
            }

            long totalCost = actionEndTime - activityStartTime;
            faceDetectCostInfos.put("total", totalCost);

            String currentAction = CollectInfoUtil.livenessName(currentDetectAction);
            if (currentDetectAction != 0 || !hasLivenessAction) {
                if (!faceDetectCostInfos.containsKey(currentAction)) {
                    faceDetectCostInfos.put(currentAction, totalCost);
                }
                RecordService.getInstance().recordEvent(2, "actionEnd", "name", currentAction, "cost", String.valueOf(totalCost), "type", isSuccess ? "success" : "fail");
            }
            String addText = JSONObject.toJSONString(faceDetectCostInfos);
            extInfo.put("verifyCost", addText);

            RecordService.getInstance().recordEvent(2, "actionCost", "cost", addText);

        }

        if (ToygerResponse.getInstance().extInfo == null) {
            ToygerResponse.getInstance().extInfo = new HashMap<>();
        }
        ToygerResponse.getInstance().extInfo.putAll(extInfo);
    }

    public String getPromptTitle(int faceCode, Bundle faceTipBundle) {
        // Maps a face code to a language key and fallback string id for the prompt. Several codes
        // share one text: 5, 6 and 20 use badPitch, 12 and 18 use stackTime, and 21 and 23 use
        // faceOcclusion. Unknown codes pass an empty key and -1 to MultiLangUtils.
        String titleCode = "";
        int title = -1;
        switch (faceCode) {
            case 1:
                titleCode = "faceNotFound";
                title = R.string.dtf_no_face;
                break;
            case 2:
                titleCode = "faceTooFar";
                title = R.string.dtf_distance_too_far;
                break;
            case 3:
                titleCode = "faceTooClose";
                title = R.string.dtf_distance_too_close;
                break;
            case 4:
                titleCode = "faceNotIn";
                title = R.string.dtf_face_not_in_center;
                break;
            case 5:
            case 6:
            case 20:
                titleCode = "badPitch";
                title = R.string.dtf_bad_pitch;
                break;

            case 7:
                titleCode = "faceIsMoving";
                title = R.string.dtf_is_moving;
                break;
            case 8:
                titleCode = "faceBrightless";
                title = R.string.dtf_bad_brightness;
                break;
            // Code 100 asks the user to take part in the color flashing.
            case TG_TIPS_DO_PHOTIUS:
                titleCode = "doPhotinus";
                title = R.string.dtf_topText_do_photinus;
                break;
            case 9:
                titleCode = "faceBadQuality";
                title = R.string.dtf_bad_quality;
                break;
            case 10:
                titleCode = "eyesOnScreen";
                title = R.string.dtf_bad_eye_openness;
                break;
            case 11:
                titleCode = "blink";
                title = R.string.dtf_blink_openness;
                break;
            case 14:
                titleCode = "leftYaw";
                title = R.string.dtf_left_yaw_guide;
                break;
            case 15:
                titleCode = "rightYaw";
                title = R.string.dtf_right_yaw_guide;
                break;
            case 12:
            case 18:
                titleCode = "stackTime";
                title = R.string.dtf_stack_time;
                break;
            case 19: {
                titleCode = "faceTooMore";
                title = R.string.dtf_face_too_more;
                break;
            }
            case 22: {
                titleCode = "hasHat";
                title = R.string.dtf_has_hat;
                break;
            }
            case 21:
            case 23: {
                titleCode = "faceOcclusion";
                title = R.string.dtf_has_occlusion;
                break;
            }
            case 25: {
                titleCode = "targetTooFar";
                title = R.string.dtf_target_too_far;
                break;
            }
            case 26: {
                titleCode = "targetTooClose";
                title = R.string.dtf_target_too_close;
                break;
            }
            case 27: {
                titleCode = "calibrateTooFar";
                title = R.string.dtf_calibrate_too_far;
                break;
            }
            case 28: {
                titleCode = "calibrateTooClose";
                title = R.string.dtf_calibrate_too_close;
                break;
            }
            case 29: {
                titleCode = "nearFarCollect";
                title = R.string.dtf_nearfar_collect;
                break;
            }
            case 30: {
                titleCode = "faceNotInPosition";
                title = R.string.dtf_face_not_in_position;
                break;
            }
            default:
                break;
        }
        return MultiLangUtils.getFaceLanguageValue(mActivity, titleCode, title);
    }

    public String getActionTitle(int faceCode, int showAction) {
        // Picks the title shown above the prompt. Codes 20 to 23 get the quality title on any
        // action. Otherwise the action decides, and actions 1, 2, 3, 6, 7 and 8 set
        // hasLivenessAction. Action 0 shows the blink title after a liveness action, or no title
        // when the face code is 0, and the photinus text before any; 7, 8 and unknown actions give
        // an empty key with -1.
        int titleResId = -1;
        String titleCode = "";
        switch (faceCode) {
            case 20:
            case 21:
            case 22:
            case 23:
                titleResId = R.string.dtf_static_message_quality_tips;
                titleCode = "qualityTitle";
                break;
            default:
                break;
        }

        if (titleResId == -1) {
            switch (showAction) {
                case 1:
                    titleResId = R.string.dtf_face_comm_tips_text;
                    titleCode = "faceTitleBlink";
                    hasLivenessAction = true;
                    break;
                case 2:
                    titleResId = R.string.dtf_static_message_left_yaw_liveness;
                    titleCode = "leftYawLiveness";
                    hasLivenessAction = true;
                    break;
                case 3:
                    titleResId = R.string.dtf_static_message_right_yaw_liveness;
                    titleCode = "rightYawLiveness";
                    hasLivenessAction = true;
                    break;
                case 0:
                    if (hasLivenessAction) {
                        if (faceCode != 0) {
                            titleResId = R.string.dtf_face_comm_tips_text;
                            titleCode = "faceTitleBlink";
                        }
                    } else {
                        titleResId = R.string.dtf_face_photinus_comm_tips_text;
                        titleCode = "photinusCommTips";
                    }
                    break;
                case 6:
                    titleResId = R.string.dtf_face_photinus_comm_tips_text;
                    titleCode = "photinusCommTips";
                    hasLivenessAction = true;
                    break;
                case 7:
                case 8:
                    hasLivenessAction = true;
                    break;
                default:
                    break;
            }
        }
        return MultiLangUtils.getFaceLanguageValue(mActivity, titleCode, titleResId);
    }

    public void soundPlay(int code) {
        // Chooses the sound for a face code and schedules audioRunnable 16 ms later, stopping the
        // current sound and replacing any pending run. Codes without a sound return early and
        // leave currentAudio as it was, so they are tried again on the next tip.
        switch (code) {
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
        TipSound.stop();
        uiControlHandler.removeCallbacks(audioRunnable);
        uiControlHandler.postDelayed(audioRunnable, 16);
        currentAudio = code;
    }
}
