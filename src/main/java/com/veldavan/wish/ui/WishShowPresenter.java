/*
 * Runs the wish-recording stage that follows face detection. It turns the configured wish groups
 * into items and records each item as audio only, or as screen video plus audio, while a face
 * stays in view. It then attaches those recordings to the face verification upload. Lifecycle
 * callbacks prepare the cache folder and the record control, and showFaceTips enables or cancels
 * recording as the face appears, disappears or changes. startRecordWish, endRecordWish and
 * onVoiceResponse move through the items via checkNextWishItem, storing results in evidenceStatus.
 * generateOSSContent waits on wishVerifyWait for those results, and the final success code is sent
 * only after both the verify step and the extra video upload report success.
 */
package com.veldavan.wish.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.api.IDTWish;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.VoiceConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.request.VerifyTask;
import com.veldavan.face.request.impl.FaceValidateCallBack;
import com.veldavan.face.ui.toyger.FaceShowPresenter;
import com.veldavan.face.ui.toyger.IWishPresenter;
import com.veldavan.face.utils.CountdownUpdater;
import com.veldavan.face.utils.FileUtil;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.MobileUtil;
import com.veldavan.voice.api.IVoiceCallBack;
import com.veldavan.voice.api.VoiceFacade;
import com.veldavan.voice.api.VoiceResponse;
import com.veldavan.wish.R;
import com.veldavan.wish.api.IDTWishFragment;
import com.veldavan.wish.api.WishResponse;
import com.veldavan.wish.evidence.EvidenceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import wishverify.EvidenceStatus;
import wishverify.WishFilePaths;
import wishverify.WishItemStatusTrace;
import wishverify.WishRecordControl;

/**
 * One object serves as the voice callback, the fragment's wish trigger callback and the
 * IWishPresenter, so recording results, button taps and business callbacks all change the same
 * fields. Callbacks that can arrive on another thread re-post themselves through uiControlHandler
 * before touching that state.
 */
public class WishShowPresenter extends FaceShowPresenter implements IVoiceCallBack,
                                                                    IDTWishFragment.IWishCallBack,
                                                                    IWishPresenter {

    // 录屏授权请求码
    final private static int REQUEST_MEDIA_PROJECTION = 1001;
    // 是否显示过权限请求提示
    public static boolean sHasShowPermissionToast = false;

    /**
     * Set when the screen capture request returns, so the onResume that follows does not launch
     * the request again. onResume clears it after that one use.
     */
    public boolean isResumeFromPermissionRequest = false;

    /**
     * Created on first need in onResume and reused for every later capture request.
     */
    private MediaProjectionManager mediaProjectionManager; // 录屏授权管理器

    /**
     * Per-item recording flags and lip-check counters. Its flags decide whether startRecordWish
     * may begin and whether checkNextWishItem may advance; onWishReset and the countdown timeout
     * reset it.
     */
    public WishItemStatusTrace wishItemStatusTrace = new WishItemStatusTrace();
    /**
     * Built in onCreate. onActivityResult, startRecordWish, endRecordWish and onDestroy all read
     * it without a null check, so they rely on onCreate having run first.
     */
    public WishRecordControl   wishRecordControl;

    /**
     * Holds finished item responses, total recorded time and the verify and evidence success
     * flags. Writers of the flags lock on the object itself, and generateOSSContent reads
     * canGoToVerify() from it.
     */
    public EvidenceStatus evidenceStatus = new EvidenceStatus();
    /**
     * Stays null when the Wish folder can't be created; onCreate then reports Z7001.
     */
    public String  wishWorkPath      = null; // 物证文件缓存路径

    /**
     * Only showFaceTips and the retry button in showErrorMsg change it. startRecordWish refuses to
     * start while it is false.
     */
    public boolean isWishStatusEnable = false; // 是否可录制开关（检测到人脸）
    public IDTWishFragment          wishFragment   ;
    /**
     * onViewAttach stops with Z7001 when this is null. needScreenEvidence, called from onCreate,
     * reads it directly, so it has to be set before onCreate runs.
     */
    public IWishPresenter.IWishControlCallback wishControlCallback; // 业务回调

    /**
     * generateOSSContent waits on this monitor for up to 20 seconds until
     * evidenceStatus.canGoToVerify() holds. onVoiceResponse and notifyWishVerifyWaitOnError call
     * notifyAll on it.
     */
    private Object wishVerifyWait = new Object(); // 录制完成等待锁
    /**
     * Countdown of the item being recorded. Any old one is cleaned up before a new one starts, on
     * endRecordWish, and when the face is lost, so at most one runs.
     */
    private CountdownUpdater                        wishCountDown;
    /**
     * onWishReset reads its first wish, so at least one wish is expected whenever a reset runs.
     */
    private IDTWishFragment.WishContent             wishContent;
    private IDTWishFragment.Wish                    currentWish;
    private List<IDTWishFragment.Item> currentWishItems;
    /**
     * Index into wishContent's wishes, paired with currentItemIndex into currentWishItems. With a
     * single wish, currentItemIndex stays equal to currentWishItems.size() after the last item,
     * and startRecordWish reads that as all items recorded.
     */
    private int                     currentWishIndex  = 0;   // 当前wish索引
    private int                     currentItemIndex  = 0;   // 当前Item索引
    // 语音产物列表
    private final List<String>      voiceAudioFileIds = new ArrayList<>();
    // 视频产物列表
    private final List<String>      videoFileIds      = new ArrayList<>();

    /**
     * Kept from getVerifyTask so the upload callback can start the extra video upload on the same
     * task.
     */
    public VerifyTask verifyTask;             //当前的verifyTask

    /**
     * Prepares an empty Wish folder under the app cache and builds the record control. The flag
     * telling it whether to record the screen or only audio is read once here.
     */
    @Override
    public void onCreate(IDTFragment fragment, Activity activity) {
        super.onCreate(fragment, activity);
        // The bound fragment must implement IDTWishFragment, or this cast throws
        // ClassCastException.
        wishFragment = (IDTWishFragment) mBizFragment;
        wishFragment.setWishTriggerCallBack(this); // 设置业务回调

        // 设置录屏文件缓存路径
        if (activity != null) {
            // Every item's files are named under this folder through WishFilePaths.build, so it
            // must exist before recording. mkdir creates only the last level, under the app cache
            // directory.
            wishWorkPath = activity.getCacheDir().getAbsolutePath() + File.separator + "Wish";
            File file    = new File(wishWorkPath);
            if (!file.exists()) {
                boolean mkdir = file.mkdir();
                if (!mkdir) {
                    wishWorkPath = null;
                }
            }
        }
        // The error is sent but the method goes on, so the record control is still built with a
        // null work path.
        if (TextUtils.isEmpty(wishWorkPath)) {
            sendErrorCode("Z7001");
        } else {
            // Removes files left from an earlier run before this session writes its own.
            FileUtil.deleteDirChildren(wishWorkPath);
        }

        // The screen-evidence choice is captured here, and startRecordWish and endRecordWish
        // branch on this captured value rather than asking the config again.
        wishRecordControl = new WishRecordControl(activity, wishItemStatusTrace, this,
                needScreenEvidence()); // 录屏控制
        // Covers a callback set before onCreate; setWishControlCallback covers one set afterwards.
        if (wishControlCallback != null) {
            wishRecordControl.callback = wishControlCallback;
        }
        RecordService.getInstance().recordEvent(2, "wishLifeCycle", "type", "onCreate");
    }

    /**
     * Converts the WishConfig content into the fragment's Wish and Item model, hands it to the
     * fragment, and resets progress to the first item of the first wish.
     */
    @Override
    public void onViewAttach(IDTFragment fragment, Activity activity) {
        super.onViewAttach(fragment, activity);

        if (wishControlCallback == null) {
            RecordService.getInstance().recordEvent(2, "wishLifeCycle", "type",
                    "wishControlCallback null"); // log 业务回调为空
            sendErrorCode("Z7001"); // 数据异常
            return;
        }

        RecordService.getInstance().recordEvent(2, "wishLifeCycle", "type","onViewAttach");
        // Returns before onWishReset, so currentWish and currentWishItems stay unset when there is
        // no config.
        if (wishControlCallback.getWishConfig() == null) {
            return;
        }

        // 获取配置
        List<WishConfig.WishContent> wishContents = wishControlCallback.getWishConfig().wishContent;
        if (wishContents == null) {
            wishContent = null;
        } else {
            wishContent       = new IDTWishFragment.WishContent();
            List<IDTWishFragment.Wish> wishes     = new ArrayList<>();
            wishContent.setWishes(wishes);
            for (WishConfig.WishContent content : wishContents) {
                IDTWishFragment.Wish wish = new IDTWishFragment.Wish();
                wish.setWishTitle(content.recognizeTypeName);
                if (!TextUtils.isEmpty(content.recognizeType)) {
                    // Each known mode also writes a flow code into the shared ToygerConfig, and
                    // every wish overwrites it, so with several wishes the last recognised mode
                    // wins. codeMode and registerMode write the same flow code. An empty or
                    // unknown type leaves the wish mode unset and the flow code unchanged.
                    switch (content.recognizeType) {
                        case "codeMode":
                            // 数字模式
                            ToygerConfig.getInstance().setFlowCode("multifactorRegisterRecorde");
                            wish.setWishMode(IDTWishFragment.WishMode.CODE_MODE);
                            break;
                        case "qaMode":
                            // 回答模式
                            ToygerConfig.getInstance().setFlowCode("multifactorQARecorde");
                            wish.setWishMode(IDTWishFragment.WishMode.QA_MODE);
                            break;
                        case "registerMode":
                            // 注册模式
                            ToygerConfig.getInstance().setFlowCode("multifactorRegisterRecorde");
                            wish.setWishMode(IDTWishFragment.WishMode.REGISTER_MODE);
                            break;
                        case "readMode":
                            // 跟读模式
                            ToygerConfig.getInstance().setFlowCode("multifactorReadRecorde");
                            wish.setWishMode(IDTWishFragment.WishMode.FOLLOW_READ_MODE);
                            break;
                    }
                }

                // Each config item becomes one Item with its answer type, question, answer title
                // and time. The time later becomes the countdown length in
                // beginRecordAndTimeUpdate and fills the timeout message.
                List<WishConfig.WishItem>     wishItems = content.content;
                List<IDTWishFragment.Item> items     = new ArrayList<>();
                for (WishConfig.WishItem wishItem : wishItems) {
                    IDTWishFragment.Item item = new IDTWishFragment.Item();
                    item.setAnswerType(wishItem.answerType).setQuestion(wishItem.question)
                            .setAnswerTitle(wishItem.answerTitle).setTime(wishItem.time);
                    items.add(item);
                }
                wish.setContent(items);
                // Overwritten for each wish, so the reported total is the item count of the last
                // wish. For example, wishes with 3 and 2 items leave "2".
                ToygerConfig.getInstance().setMultifactorTotal(String.valueOf(items.size()));
                wishes.add(wish);
            }
        }
        // The fragment receives the model before onWishReset asks it to show wish 0 and item 0.
        wishFragment.onWishContentUpdate(wishContent);

        // initialize
        onWishReset();
    }

    @Override
    public IDTFragment.ICloseCallBack getCloseCallBack() {
        // Closing asks for confirmation through showExitWishConfirmDlg instead of leaving at once.
        // Back does nothing here.
        return new IDTFragment.ICloseCallBack() {
            @Override
            public void onClose() {
                showExitWishConfirmDlg();
            }

            @Override
            public void onBack() {

            }
        };
    }

    /**
     * The base face retry is disabled; retries in this stage go through the retry button of
     * showErrorMsg.
     */
    @Override
    public void retryFaceScan() {
        // Do nothing.
    }

    @Override
    public void onResume() {
        // onPause sets pageStatus to STATUS_PAUSE, so any resume after a pause only resets
        // pageStatus. The base onResume and the permission request run only when no pause came
        // before this resume and no capture result is being returned.
        if (isResumeFromPermissionRequest || pageStatus == STATUS_PAUSE) {
            pageStatus = STATUS_INIT;
        } else {
            super.onResume();
            // MediaProjection needs API 21. Older devices get Z1029, which showErrorMsg turns into
            // an exit dialog.
            if (needScreenEvidence()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // hasScreenPermission is set in onActivityResult when the grant arrives, so
                    // the request repeats on each qualifying resume until then.
                    if (!wishItemStatusTrace.hasScreenPermission) {
                        RecordService.getInstance().recordEvent(2,
                                "wishLifeCycle", "status", "Screen permission not granted");
                        // 当前界面获取录屏权限
                        List<String> permissions = new ArrayList<>();
                        permissions.add("media_projection");
                        IDTUIListener uiListener =
                                ToygerConfig.getInstance().getUiCustomListener();
                        // 授权提示给用户
                        if ((uiListener == null || !uiListener.onPermissionRequest(mActivity,
                                permissions, "WISH")) && !sHasShowPermissionToast) {
                            if (ToygerConfig.getInstance().getBaseDTUIListener().onPermissionRequest(mActivity, permissions, "WISH")) {
                                sHasShowPermissionToast = true;
                            }
                        }
                        // 获取授权
                        if (mediaProjectionManager == null) {
                            mediaProjectionManager = (MediaProjectionManager) mActivity.getApplicationContext().getSystemService(
                                                       Context.MEDIA_PROJECTION_SERVICE);
                        }
                        // The result arrives in onActivityResult under REQUEST_MEDIA_PROJECTION.
                        Intent        permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
                        mActivity.startActivityForResult(permissionIntent, REQUEST_MEDIA_PROJECTION);
                    }
                } else {
                    showErrorMsg("Z1029");
                }
            }
        }
        // Cleared on every path, so only the single resume right after the capture result is
        // skipped.
        isResumeFromPermissionRequest = false;
    }

    @Override
    public void onPause() {
        // Marks the page paused without calling the base onPause, so the next onResume skips its
        // work.
        pageStatus = STATUS_PAUSE;
    }

    /**
     * Waits until the recordings are done, or for 20 seconds, then queues each voice file as
     * upload content and each video as extra content. The base adds the face data last. Because
     * the wait blocks the caller, UI changes are posted through uiControlHandler rather than made
     * here.
     */
    @Override
    public void generateOSSContent(final byte[] encodedFaceRef, OSSConfig ossConfig) {
        // Without an OSS config nothing is queued and the base call is skipped as well.
        if (ossConfig == null) {
            return;
        }

        List responses = evidenceStatus.responses;
        if (responses != null) {
            synchronized (wishVerifyWait) {
                // The check and the wait sit inside one synchronized block. A notifyAll from
                // onVoiceResponse therefore can't land between them and be missed.
                if (!evidenceStatus.canGoToVerify()) {
                    RecordService.getInstance().recordEvent(2, "wishLifeCycle",
                             "type", "generateOSSContent wait",
                             "isRealResponseBack", String.valueOf(evidenceStatus.isRealResponseBack()),
                             "isWishListComplete", String.valueOf(evidenceStatus.isWishListComplete()),
                            "wishContentSize", String.valueOf(responses.size())
                    );

                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wishFragment.onWishStatusDisable();
                            wishFragment.showWaveLoading();
                            RecordService.getInstance().recordEvent(2, "wishLifeCycle",
                                    "generateOSSContent wait", "showWaveLoading");
                        }
                    });

                    try {
                        // wait releases the lock so other threads can notify. It returns on
                        // notify, after 20 seconds, or spuriously, which is why canGoToVerify is
                        // read again below.
                        wishVerifyWait.wait(20000); // 等待录制完成，最长20秒
                    } catch (InterruptedException e) {
                        RecordService.getInstance().recordEvent(2, "wishLifeCycle",
                                "type",
                                "generateOSSContent wait interrupted");
                    }

                    final boolean finalCanVerify = evidenceStatus.canGoToVerify();
                    RecordService.getInstance().recordEvent(2,
                            "wishLifeCycle", "type", "generateOSSContent wait end", "canGotoVerify",
                            String.valueOf(finalCanVerify),
                            "isRealResponseBack", String.valueOf(evidenceStatus.isRealResponseBack()),
                            "isWishListComplete", String.valueOf(evidenceStatus.isWishListComplete()));

                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wishFragment.hideWaveLoading();
                            // If the wait ended without readiness and a face is still in view,
                            // recording is re-enabled so the user can go on.
                            if (!finalCanVerify && isWishStatusEnable) {
                                wishFragment.onWishStatusEnable();
                            }
                        }
                    });

                    if (!finalCanVerify) {
                        RecordService.getInstance().recordEvent(3, "wishLifeCycle",
                                "type", "generateOSSContent wait timeout, force notify",
                                "isRealResponseBack", String.valueOf(evidenceStatus.isRealResponseBack()),
                                "isWishListComplete", String.valueOf(evidenceStatus.isWishListComplete()));

                        // Forces readiness so later canGoToVerify checks pass. The nested
                        // synchronized on the monitor already held is reentrant, and notifyAll
                        // wakes any other waiter.
                        evidenceStatus.forceReady(true);
                        if (evidenceStatus.isWishListComplete()) {
                            synchronized (wishVerifyWait) {
                                wishVerifyWait.notifyAll();
                            }
                        }
                    }

                }
            }

            // The video id for a WishResponse uses the same index i as its voice file, so one
            // item's files share a number. With prefix P and bucket B, the first item gives
            // /B/P_wish_video_0.mp4 and /B/P_wish_voice_0.wav.
            for (int i = 0; i < responses.size(); i++) {
                Object response = responses.get(i);
                if (response instanceof WishResponse) {
                    String evidenceId = ossConfig.FileNamePrefix + "_wish_video_" + i + ".mp4";
                    videoFileIds.add("/" + ossConfig.BucketName + "/" + evidenceId);
                }

                // Every entry, WishResponse or not, has its voiceContent file read and queued as
                // type 6 upload content under the name wish_voice_i.
                VoiceResponse voiceResponse = (VoiceResponse) responses.get(i);
                String object =  "wish_voice_" + i;
                String fileName = ossConfig.FileNamePrefix + '_' + object + ".wav";
                // 上传语音文件
                byte[] bytes = MiscUtil.readFileContent(voiceResponse.voiceContent);
                verifyContent.addUploadContent(
                        6,
                        ossConfig.BucketName,
                        fileName,
                        bytes,
                        ToygerConfig.getInstance().getAliyunOssConfig(),
                        false,
                        object
                );
                // This list is handed to the verify params by generateVerifyContent.
                voiceAudioFileIds.add("/" + ossConfig.BucketName + "/" + fileName);
            }
        }

        // 本地视频,存在则获取上传列表
        for (int i = 0; i < videoFileIds.size(); i++) {
            // Pairs the i-th video id with the i-th response, which holds when the WishResponse
            // entries sit at the start of responses, as they do when every entry is one.
            Object videoResponse = evidenceStatus.responses.get(i);
            String object =  "wish_video_" + i;
            String fileName = ossConfig.FileNamePrefix + '_' + object + ".mp4";
            // 将视频内容作为附加的文件内容上传到oss
            byte[] bytes = MiscUtil.readFileContent(((WishResponse) videoResponse).evidenceContent);
            // Type 7 goes into the extra content, which onContentUploadSuccess starts through
            // verifyTask.uploadOSSExtraContent. getVerifyTask marks it to upload at the same time.
            verifyContent.addExtraContent(
                    7,
                    ossConfig.BucketName,
                    fileName,
                    bytes,
                    ToygerConfig.getInstance().getAliyunOssConfig(),
                    false,
                    object
            );
        }

        // The base call comes last, so the face content is added after the wish files.
        super.generateOSSContent(encodedFaceRef, ossConfig);
    }

    /**
     * 上传视频和语音链接，在face基础上增加voiceAudioFileIds和videoFileIds上传
     *
     * */
    @Override
    public ValidateParams generateVerifyContent() {
        // If generateOSSContent has not run, both id lists are still empty here.
        ValidateParams params = super.generateVerifyContent();
        params.setVoiceAudioFileIds(voiceAudioFileIds).setScreenVideoFileIds(videoFileIds);
        return params;
    }

    /**
     * Keeps the task in the field for the upload callbacks. When verification is needed, it marks
     * the task's extra content to upload alongside the main content.
     */
    @Override
    public VerifyTask getVerifyTask(boolean needVerify, String bizCode, List<String> reusedOssFileNames, boolean cardFaceRef) {

        verifyTask = super.getVerifyTask(needVerify, bizCode, reusedOssFileNames, cardFaceRef);

        if (needVerify && verifyTask != null && verifyTask.verifyContent != null) {
            verifyTask.verifyContent.setUploadExtraSameTime(true); // 附加文件同时上传
        }

        return verifyTask;
    }

    @Override
    public ZimValidateCallback getValidateCallback() {
        // Adapts the base face callback in four ways. Video extra uploads start only after the
        // main content succeeds. Failed optional files are dropped from the params. Errors go to
        // the outer sendErrorCode. A failed or successful extra upload both set evidenceSuccess.
        return new FaceValidateCallBack() {

            @Override
            public void onContentUploadSuccess() {
                super.onContentUploadSuccess();

                // With no videos nothing more will upload, so the recordings are deleted now.
                // Otherwise onExtraContentUploadSuccess deletes them.
                if (videoFileIds.size() <= 0) {
                    FileUtil.deleteDirChildren(wishWorkPath);
                } else {
                    if (verifyTask != null) {
                        verifyTask.uploadOSSExtraContent();
                    }
                }
            }

            @Override
            public boolean onContentUploadFailed(VerifyTask verifyTask, List<Pair<Integer, String>> result) {
                // 从可选文件中移除上传失败的文件
                if (verifyTask != null && verifyTask.getVerifyParams() != null &&
                        verifyTask.getVerifyParams().get("validateParams") != null) {
                    // Drops every optional file whose name contains a failed file's name. For
                    // example, a failed wish_voice_1 removes the entry for P_wish_voice_1.wav.
                    ValidateParams validateParams = (ValidateParams) verifyTask.getVerifyParams().get("validateParams");
                    List<Pair<Integer, String>> files = validateParams.getOssOptionalFiles();
                    if (files != null) {
                        for (Pair<Integer, String> rfile : result) {
                            // 按文件名匹配
                            if (rfile.second != null) {
                                // Matches are collected first and removed after the loop, because
                                // removing inside the for-each over files would throw
                                // ConcurrentModificationException.
                                List<Pair<Integer, String>> dfiles = new ArrayList<>();
                                for (Pair<Integer, String> file : files) {
                                    if (file.second != null && file.second.contains(rfile.second)) {
                                        dfiles.add(file);
                                    }
                                }
                                files.removeAll(dfiles);
                            }
                        }
                        validateParams.setOssOptionalFiles(files);
                    }
                }
                return false;
            }

            @Override
            public void sendErrorCode(String code, String message) {
                // Sends errors through the outer presenter so its Z5120 hold-back and wait release
                // apply.
                WishShowPresenter.this.sendErrorCode(code, message);
            }

            @Override
            public boolean onExtraContentUploadFailed() {
                // A failed extra upload takes the success path, so the flow can still finish. It
                // returns true.
                onExtraContentUploadSuccess();
                return true;
            }

            @Override
            public void onExtraContentUploadSuccess() {
                synchronized (evidenceStatus) {
                    evidenceStatus.evidenceSuccess = true;
                }
                // The pending check is removed before posting, so only one isWishAllFinish is
                // queued.
                uiControlHandler.removeCallbacks(isWishAllFinish);
                uiControlHandler.post(isWishAllFinish);
                // The recordings are no longer needed once the extra upload has reported.
                FileUtil.deleteDirChildren(wishWorkPath);
            }
        };
    }

    @Override
    public void sendErrorCode(String errorCode, String errorMsg) {
        // Every error first wakes a thread waiting in generateOSSContent, if readiness now holds,
        // so it doesn't sit out the full 20 seconds.
        notifyWishVerifyWaitOnError();
        // Z5120 is held back while a video upload is still pending: verifySuccess is set and
        // isWishAllFinish posted instead. For example, with one video and no evidence yet, the
        // first Z5120 sets verifySuccess and the check finds evidenceSuccess false. Later
        // onExtraContentUploadSuccess posts the check again, which re-sends Z5120; now allFinish
        // is true, so it reaches the base.
        if ("Z5120".equals(errorCode)) {
            boolean allFinish;
            synchronized (evidenceStatus) {
                allFinish = evidenceStatus.verifySuccess && evidenceStatus.evidenceSuccess;
            }
            if (!allFinish && videoFileIds.size() > 0) { // 有视频任务，且未上传完成
                synchronized (evidenceStatus) {
                    evidenceStatus.verifySuccess = true;
                }

                uiControlHandler.removeCallbacks(isWishAllFinish);
                uiControlHandler.post(isWishAllFinish);
                return;
            }
        }

        super.sendErrorCode(errorCode, errorMsg);
    }

    @Override
    public void onVoiceResponse(final VoiceResponse response) {
        // Callbacks from another thread are re-posted at the front of the queue, so this response
        // is handled before runnables already waiting there, such as a delayed disable check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiControlHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    onVoiceResponse(response);
                }
            });
            return;
        }
        if (response == null) {
            return;
        }
        if ("Z7001".equals(response.reason)) {
            // 参数异常
            return;
        }

        // response.reason may be replaced below, so the original is kept for the log.
        String              originalReason = response.reason;// 保存原始返回，避免丢失

        if (!"Z7015".equals(originalReason)) {
            // A lipMovementMills of 0 or less means showFaceTips saw no lip movement since the
            // last clearLipCheck. For example, reason Z7000 then becomes Z7009, isRecordEnded
            // stays false, and the retry dialog appears.
            if (wishItemStatusTrace.lipMovementMills <= 0) {
                // 未检测到唇部运动
                response.reason = "Z7009";
            }
        }

        RecordService.getInstance().recordEvent(2, "wishEvidence", "type",
                "lipCheckResult", "originalReason", String.valueOf(originalReason), "finalReason",
                String.valueOf(response.reason), "lipMovementTime",
                MobileUtil.getFormatTime(wishItemStatusTrace.lipMovementMills),
                "lipCheckTotalFrames", String.valueOf(wishItemStatusTrace.lipTotalFrames),
                "lipCheckLipMoveFrames", String.valueOf(wishItemStatusTrace.lipMoveFrames),
                "lipCheckFaceDetectedFrames",
                String.valueOf(wishItemStatusTrace.faceDetectedFrames), "recordStart",
                MobileUtil.getFormatTime(wishItemStatusTrace.recordStartMills), "recordStop",
                MobileUtil.getFormatTime(wishItemStatusTrace.recordStopMills), "isVerifyTriggerStart",
                String.valueOf(wishItemStatusTrace.isItemVerifyTriggerStart), "needShowFaceTips",
                String.valueOf(wishItemStatusTrace.needShowFaceTips));

        // A null reason or Z7014 ends the flow with Z7001.
        if (response.reason == null || "Z7014".equals(response.reason)) {
            sendErrorCode("Z7001"); // 参数异常
            return;
        }

        // In screen mode, set by onActivityResult, there are two kinds of response. A response
        // whose msg is not Z7010 only marks the real result back and may wake the upload wait,
        // then returns without touching item progress. A response with msg Z7010, logged as the
        // fast check, clears that flag, may wake the wait, and then goes on to drive the item
        // below.
        if (wishRecordControl.isBinding) {
            if (!"Z7010".equals(response.msg)) {
                synchronized (evidenceStatus) {
                    evidenceStatus.isRealResponseBack = true;
                }
                synchronized (wishVerifyWait) {
                    if (evidenceStatus.canGoToVerify()) {
                        RecordService.getInstance().recordEvent(2, "wishLifeCycle",
                                "type", "CanGotoVerify");
                        wishVerifyWait.notifyAll();
                    }
                }
                return;
            }
            synchronized (evidenceStatus) {
                evidenceStatus.isRealResponseBack = false;
            }
            if (evidenceStatus.isWishListComplete()) {
                synchronized (wishVerifyWait) {
                    RecordService.getInstance().recordEvent(2, "wishLifeCycle",
                            "type",
                            "CanGotoVerify_OnFastCheck", "isRealResponseBack",
                            String.valueOf(evidenceStatus.isRealResponseBack()),
                            "isWishListComplete",
                            String.valueOf(evidenceStatus.isWishListComplete()));
                    wishVerifyWait.notifyAll();
                }
            }
        }

        // Only Z7000 marks the item recorded. Any other reason leaves isRecordEnded as
        // startRecordWish set it, false, and falls into the error dialog.
        if ("Z7000".equals(response.reason)) {
            wishItemStatusTrace.isRecordEnded = true;
        }
        if (wishItemStatusTrace.isRecordEnded) {
            // Stored for upload. onItemReset may later remove the last one and subtract its
            // durationMills from totalTimeMills.
            evidenceStatus.addResponse(response);
            // onSuccess
            RecordService.getInstance().recordEvent(2, "recordFinish", "type",
                    currentWish.getWishMode().getType(),
                    "taskName", currentWishItems.get(currentItemIndex).getQuestion(),
                    "taskIndex", currentWishIndex + "|" + currentItemIndex,
                    "recordSize", String.valueOf(evidenceStatus.responses.size()),
                    "isSuccess", "true");

            // checkNextWishItem also needs needNextItem, which startRecordWish clears. This call
            // and the one in endRecordWish therefore decide together when the item advances.
            checkNextWishItem(); // 当前录制结束，检查是否有下一个Item
        } else {
            // showErrorMsg turns reasons it doesn't list into the default message and an exit with
            // Z1008.
            showErrorMsg(response.reason); // 异常
            wishFragment.onWishItemReset();
        }
    }

    // 注册录屏结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the screen capture request is handled. On success the grant, frame size, file paths
        // and audio settings go to EvidenceService, which is bound rather than started.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // Set for both outcomes, so the onResume after the permission screen skips a second
            // request.
            isResumeFromPermissionRequest = true;

            if (resultCode == Activity.RESULT_OK) {
                // The paths use the current indices, so they match the names startRecordWish
                // builds for the same item.
                String videoPath = WishFilePaths.build(wishWorkPath, currentWishIndex,
                        currentItemIndex, "mp4");
                String audioPath = WishFilePaths.build(wishWorkPath, currentWishIndex,
                        currentItemIndex, "wav");
                WishRecordControl recordControl = wishRecordControl;
                Intent intent = new Intent(recordControl.context, EvidenceService.class);
                intent.setAction("ACTION_INIT");
                intent.putExtra("INTENT_RESULT_CODE", resultCode);
                // 录屏宽度最大720，高度按比例缩放
                if (recordControl.width == 0) {
                    // Width is capped at 720, and height is scaled by the same ratio when the
                    // screen is wider. A 1080x2340 screen gives 720 by (int)(2340*720/1080)=1560,
                    // while a 720x1600 screen keeps its size. Sizes already set on the control are
                    // reused.
                    recordControl.width = recordControl.context.getResources().getDisplayMetrics().widthPixels;
                    if (recordControl.width > 720) {
                        recordControl.width = 720;
                    }
                }
                intent.putExtra("INTENT_WIDTH", recordControl.width);
                if (recordControl.height == 0) {
                    DisplayMetrics displayMetrics = recordControl.context.getResources().getDisplayMetrics();
                    int heightPixels = displayMetrics.heightPixels;
                    recordControl.height = heightPixels;
                    int widthPixels = displayMetrics.widthPixels;
                    if (widthPixels > 720) {
                        recordControl.height = (int) (heightPixels * 1.0F * 720.0F / widthPixels);
                    }
                }
                intent.putExtra("INTENT_HEIGHT", recordControl.height);
                intent.putExtra("INTENT_VIDEO_PATH", videoPath);
                intent.putExtra("INTENT_AUDIO_PATH", audioPath);
                // Reads the same collection settings startRecordWish uses for audio-only mode.
                // Without them, the audio extras are left out.
                VoiceConfig voiceConfig = recordControl.callback.getVoiceConfig();
                if (voiceConfig != null && voiceConfig.getColl() != null) {
                    intent.putExtra("INTENT_AUDIO_CHANNEL_COUNT", voiceConfig.getColl().channelNum);
                    intent.putExtra("INTENT_AUDIO_BIT_RATE", voiceConfig.getColl().sampleBit);
                    intent.putExtra("INTENT_AUDIO_SAMPLE_RATE", voiceConfig.getColl().sampleFreq);
                    intent.putExtra("INTENT_AUDIO_MINI_DB", voiceConfig.getColl().minDb);
                }
                intent.putExtra("INTENT_FAST_MODE", true);
                // Set before binding, so from here on onVoiceResponse takes its screen-mode
                // branch.
                recordControl.isBinding = true;
                // Adds the capture result's extras to the intent alongside the values above.
                intent.putExtras(data);
                recordControl.context.bindService(intent, recordControl.serviceConnection, Context.BIND_AUTO_CREATE);
                // Marked granted at once, before the service connects. startRecordWish also needs
                // evidenceProvider non-null, so a tap before that logs beginRecordFailed.
                recordControl.statusTrace.hasScreenPermission = true;
            } else {
                // 获取录屏失败
                showErrorMsg("Z1031");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Logs the outcome, cancels any running recording, unbinds the service if a provider was
        // obtained, then lets the base finish.
        RecordService.getInstance().recordEvent(2, "wishLifeCycle",  "type", "onDestroy");
        if (evidenceStatus.verifySuccess && evidenceStatus.evidenceSuccess) {
            RecordService.getInstance().recordEvent(2, "wishFinish",
                    "verifySuccess", String.valueOf(evidenceStatus.verifySuccess),
                    "evidenceSuccess", String.valueOf(evidenceStatus.evidenceSuccess));
        } else {
            RecordService.getInstance().recordEvent(2, "wishFinish",
                    "verifySuccess",
                    String.valueOf(evidenceStatus.verifySuccess), "evidenceSuccess",
                    String.valueOf(evidenceStatus.evidenceSuccess),
                    "taskName", currentWishItems.get(Math.min(currentItemIndex, currentWishItems.size() - 1)).getQuestion(),
                    "taskIndex", currentWishIndex + "|" + currentItemIndex);
        }
        // 取消录制并解绑录屏服务
        if (wishRecordControl.evidenceProvider != null) {
            wishRecordControl.evidenceProvider.cancelRecord();
        }
        if (wishRecordControl.voiceFacade != null) {
            wishRecordControl.voiceFacade.cancelRecord();
        }
        if (wishRecordControl.evidenceProvider != null) {
            // Unbinding can throw when no live binding exists. The exception is recorded so the
            // base onDestroy still runs.
            try {
                wishRecordControl.context.unbindService(wishRecordControl.serviceConnection);
            } catch (Throwable e) {
                RecordService.getInstance().recordException(e);
            }
            wishRecordControl.evidenceProvider = null;
        }
        super.onDestroy();
    }

    @Override
    public void showFaceTips(int status, int time, Bundle bundle) {
        // Runs per status update: counts frames while an item records, stores the first lip
        // movement time, and watches the face ID. It then toggles recording with delays, enabling
        // after 500 ms of face and disabling 200 ms after the face is lost.
        super.showFaceTips(status, time, bundle);
        if (bundle != null) {
            boolean lipMovement      = bundle.getBoolean("lipMovement");
            boolean isCurrentStatusHasFace = isCurrentStatusHasFace(status);
            // Counters grow only while an item is recording. onVoiceResponse and startRecordWish
            // log them.
            if (wishItemStatusTrace.isItemVerifyTriggerStart) {
                wishItemStatusTrace.lipTotalFrames++;
                if (lipMovement) {
                    wishItemStatusTrace.lipMoveFrames++;
                }
                if (isCurrentStatusHasFace) {
                    wishItemStatusTrace.faceDetectedFrames++;
                }
            }

            // Only the first movement after a clear is stored. That value decides whether
            // onVoiceResponse turns a result into Z7009.
            if (wishItemStatusTrace.lipMovementMills <= 0 && lipMovement) {
                wishItemStatusTrace.lipMovementMills = System.currentTimeMillis();
                RecordService.getInstance().recordEvent(2, "wishEvidence", "type",
                        "lipMovementDetected", "recordStart",
                        MobileUtil.getFormatTime(wishItemStatusTrace.recordStartMills),
                        "lipMovementTime",
                        MobileUtil.getFormatTime(wishItemStatusTrace.lipMovementMills),
                        "delayFromRecordStart", String.valueOf(
                                wishItemStatusTrace.lipMovementMills - wishItemStatusTrace.recordStartMills),
                        "totalFrames", String.valueOf(wishItemStatusTrace.lipTotalFrames),
                        "faceDetectedFrames", String.valueOf(wishItemStatusTrace.faceDetectedFrames));
            }

            // -1 stands for no ID on both sides. The first ID seen is stored without a check.
            int tempFaceId = bundle.getInt("faceID", -1);
            if (wishItemStatusTrace.lastFaceId != -1) {
                // A new face ID ends the attempt at once: the disable check is posted with no
                // delay, and the method returns before the face and no-face handling for this
                // frame.
                if (wishItemStatusTrace.lastFaceId != tempFaceId) {
                    RecordService.getInstance().recordEvent(3, "wishEvidence",
                            "type", "faceIDChanged",
                            "oldFaceID", String.valueOf(wishItemStatusTrace.lastFaceId),
                            "newFaceID", String.valueOf(tempFaceId),
                            "isWishStatusEnable_before", String.valueOf(isWishStatusEnable),
                            "isEvidenceLifeEnd",
                            String.valueOf(wishItemStatusTrace.isEvidenceLifeEnd), "isItemVerifyTriggerStart",
                            String.valueOf(wishItemStatusTrace.isItemVerifyTriggerStart), "isEvidenceLifePause",
                            String.valueOf(wishItemStatusTrace.isEvidenceLifePause));

                    wishControlCallback.setCanHandleHighQualityImage(false); // 屏蔽高清图
                    isWishStatusEnable = false;
                    // After the reset, the no-face prompt appears only if the user had passed the
                    // first item or was recording.
                    wishItemStatusTrace.needShowFaceTips = currentItemIndex > 0 || wishItemStatusTrace.isItemVerifyTriggerStart;
                    uiControlHandler.removeCallbacks(disableWishStatusCheck);
                    uiControlHandler.removeCallbacks(enableWishStatusCheck);
                    uiControlHandler.post(disableWishStatusCheck);
                    wishItemStatusTrace.lastFaceId = tempFaceId;
                    return;
                }
            } else {
                wishItemStatusTrace.lastFaceId = tempFaceId;
            }
        }

        // A face must stay for 500 ms before the fragment enables recording. A loss of face resets
        // progress after 200 ms, so a loss shorter than that is undone when the face returns and
        // removes the pending disable. Each toggle removes both runnables first, so only the
        // latest state acts.
        if (isCurrentStatusHasFace(status)) {
            if (!isWishStatusEnable) {
                isWishStatusEnable = true;
                uiControlHandler.removeCallbacks(disableWishStatusCheck);
                uiControlHandler.removeCallbacks(enableWishStatusCheck);
                uiControlHandler.postDelayed(enableWishStatusCheck, 500);
            }
        } else {
            if (isWishStatusEnable) {
                wishControlCallback.setCanHandleHighQualityImage(false); // 屏蔽高清图
                wishItemStatusTrace.needShowFaceTips =
                        currentItemIndex > 0 || wishItemStatusTrace.isItemVerifyTriggerStart;
                isWishStatusEnable = false;
                uiControlHandler.removeCallbacks(disableWishStatusCheck);
                uiControlHandler.removeCallbacks(enableWishStatusCheck);
                uiControlHandler.postDelayed(disableWishStatusCheck, 200);
            }
        }

    }

    @Override
    public String getPromptTitle(int status, Bundle bundle) {
        // Statuses 17 and 0 show dtf_stack_time; every other status uses the base title.
        if (status == 17
                || status == 0) {
            return getString(R.string.dtf_stack_time);
        }

        return super.getPromptTitle(status, bundle);
    }

    @Override
    public boolean startRecordWish() {
        // Starting needs a face in view, an item left, and a previous recording that either ended
        // with no trigger pending or was paused by endRecordWish. The return value says whether
        // these conditions held; started only decides whether the timer and start logs follow.
        if (!isWishStatusEnable) {
            RecordService.getInstance().recordEvent(3, "wishEvidence",
                    "type",
                    "startRecordWishBlocked", "reason", "isWishStatusEnable_false", "isEvidenceLifeEnd",
                    String.valueOf(wishItemStatusTrace.isEvidenceLifeEnd), "isItemVerifyTriggerStart",
                    String.valueOf(wishItemStatusTrace.isItemVerifyTriggerStart), "isEvidenceLifePause",
                    String.valueOf(wishItemStatusTrace.isEvidenceLifePause));

            return false;
        }

        // 可以录像时，开始录像并开启录像计时器
        if (currentItemIndex != currentWishItems.size() &&
            ((wishItemStatusTrace.isEvidenceLifeEnd && !wishItemStatusTrace.isItemVerifyTriggerStart) ||
                 wishItemStatusTrace.isEvidenceLifePause)) {
            String audioPath = WishFilePaths.build(wishWorkPath, currentWishIndex,
                    currentItemIndex, "wav");
            String videoPath = WishFilePaths.build(wishWorkPath, currentWishIndex,
                    currentItemIndex, "mp4");
            WishRecordControl recordControl = wishRecordControl;
            WishItemStatusTrace trace = recordControl.statusTrace;
            // Flags are set before the recorder starts, so a response arriving early sees a fresh
            // item: not ended, no lip data, start time now.
            trace.isItemVerifyTriggerStart = true;
            trace.needNextItem = false;
            trace.isRecordEnded = false;
            trace.clearLipCheck();
            trace.recordStartMills = System.currentTimeMillis();
            trace.isEvidenceLifePause = false;
            boolean started;
            // In screen mode every failure calls finishEvidence and starts no timer. Only an
            // existing evidenceProvider with permission on API 21 or later records.
            if (recordControl.needScreenEvidence) {
                // 录屏模式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (trace.hasScreenPermission) {
                        if (recordControl.evidenceProvider != null) {
                            trace.isEvidenceLifeEnd = false;
                            recordControl.evidenceProvider.startRecord(videoPath, audioPath);
                            started = true;
                        } else {
                            trace.finishEvidence();
                            RecordService.getInstance().recordEvent(4, "wishEvidence",
                                    "type", "beginRecordFailed",
                                    "reason", "evidenceProvider is null",
                                    "isItemVerifyTriggerStart", String.valueOf(trace.isItemVerifyTriggerStart),
                                    "isEvidenceLifeEnd", String.valueOf(trace.isEvidenceLifeEnd));
                            started = false;
                        }
                    } else {
                        RecordService.getInstance().recordEvent(3, "wishEvidence",
                                "type", "beginRecordFailed",
                                "reason", "noScreenRecordPermission",
                                "isItemVerifyTriggerStart", String.valueOf(trace.isItemVerifyTriggerStart),
                                "isEvidenceLifeEnd", String.valueOf(trace.isEvidenceLifeEnd));
                        trace.finishEvidence();
                        started = false;
                    }
                } else {
                    trace.finishEvidence();
                    started = false;
                }
            } else {
                // 仅录音模式
                VoiceFacade.install(recordControl.context);
                recordControl.voiceFacade = new VoiceFacade(recordControl.context);
                VoiceConfig voiceConfig = recordControl.callback.getVoiceConfig();
                HashMap<String, String> extParams = new HashMap<>();
                if (voiceConfig != null && voiceConfig.getColl() != null) {
                    extParams.put("ext_params_channel_count", String.valueOf(voiceConfig.getColl().channelNum));
                    extParams.put("ext_params_sample_rate", String.valueOf(voiceConfig.getColl().sampleFreq));
                    extParams.put("ext_params_bit_rate", String.valueOf(voiceConfig.getColl().sampleBit));
                    extParams.put("ext_params_mini_db", String.valueOf(voiceConfig.getColl().minDb));
                    extParams.put("ext_params_file_path", audioPath);
                }
                recordControl.voiceFacade.startRecord(recordControl.callback.getBizId(), extParams,
                        recordControl.voiceCallBack);
                started = true;
            }
            if (started) {
                RecordService.getInstance().recordEvent(2, "recordBegin", "type",
                        currentWish.getWishMode().getType(), "taskName",
                        currentWishItems.get(currentItemIndex).getQuestion(),                                     "taskIndex",
                        currentWishIndex + "|" + currentItemIndex);

                RecordService.getInstance().recordEvent(2, "wishEvidence",
                        "type", "lipCheckRecordStart",
                        "taskIndex",
                        currentWishIndex + "|" + currentItemIndex, "libMovement",
                        MobileUtil.getFormatTime(wishItemStatusTrace.lipMovementMills),
                        "lipCheckTotalFrames", String.valueOf(wishItemStatusTrace.lipTotalFrames),
                        "lipCheckLipMoveFrames", String.valueOf(wishItemStatusTrace.lipMoveFrames),
                        "needShowFaceTips", String.valueOf(wishItemStatusTrace.needShowFaceTips));

                // The countdown uses the item's time. When it runs out, beginRecordAndTimeUpdate
                // shows the Z7013 retry.
                beginRecordAndTimeUpdate(); // 同时启动倒计时回调
            }
        } else {
            if (currentItemIndex == currentWishItems.size()) {
                // 所有item均已录制完成
                RecordService.getInstance().recordEvent(3, "wishEvidence",
                        "type",
                        "startRecordWishBlocked", "reason", "allItemsRecorded", "currentItemIndex",
                        String.valueOf(currentItemIndex), "totalItems",
                        String.valueOf(currentWishItems.size()), "isEvidenceLifeEnd",
                        String.valueOf(wishItemStatusTrace.isEvidenceLifeEnd),
                        "isItemVerifyTriggerStart",
                        String.valueOf(wishItemStatusTrace.isItemVerifyTriggerStart), "isEvidenceLifePause",
                        String.valueOf(wishItemStatusTrace.isEvidenceLifePause));
            } else {
                RecordService.getInstance().recordEvent(3, "wishEvidence",
                        "type", "startRecordWishBlocked",
                        "reason", "canStartRecordWish_false", "currentItemIndex",
                        String.valueOf(currentItemIndex), "totalItems", String.valueOf(currentWishItems.size()),
                         "isEvidenceLifeEnd", String.valueOf(wishItemStatusTrace.isEvidenceLifeEnd),
                        "isItemVerifyTriggerStart",
                        String.valueOf(wishItemStatusTrace.isItemVerifyTriggerStart), "isEvidenceLifePause",
                        String.valueOf(wishItemStatusTrace.isEvidenceLifePause));
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean endRecordWish() {
        // The evidence is finished before anything else, so the trace is closed even when no
        // countdown exists.
        wishItemStatusTrace.finishEvidence(); // 结束当前物证录制

        // No countdown means nothing is recording, so the method returns without stopping
        // recorders or advancing.
        if (wishCountDown == null) {
            return true;
        }
        wishCountDown.cleanup();
        wishCountDown = null;

        wishRecordControl.statusTrace.recordStopMills = System.currentTimeMillis();
        if (wishRecordControl.needScreenEvidence) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wishRecordControl.evidenceProvider != null) {
                // The pause flag lets startRecordWish begin the next item while
                // isItemVerifyTriggerStart is still set.
                wishRecordControl.statusTrace.isEvidenceLifePause = true;
                wishRecordControl.evidenceProvider.stopRecord();
            }
        } else {
            if (wishRecordControl.voiceFacade != null) {
                wishRecordControl.voiceFacade.stopRecord();
            }
        }

        // Advancing also needs isRecordEnded, which onVoiceResponse sets on Z7000. Whichever of
        // the two calls comes second moves the item on.
        checkNextWishItem(); // 检查是否有下一个Item
        return true;
    }

    // wish重置（wish跳转时，全部item的内容都会重置，恢复初始状态）
    public void onWishReset() {
        // Called from onViewAttach and each time the face is lost, so losing the face restarts the
        // whole wish list and discards the recorded files.
        wishItemStatusTrace.reset(); // trace重置

        evidenceStatus.responses.clear();
        evidenceStatus.totalTimeMills = 0;
        evidenceStatus.verifySuccess = false;
        evidenceStatus.evidenceSuccess = false;
        evidenceStatus.isWishListComplete = false;
        // Starts true; only the Z7010 branch of onVoiceResponse sets it false.
        evidenceStatus.isRealResponseBack = true;

        currentWishIndex = 0;
        currentItemIndex = 0;
        ToygerConfig.getInstance().setMultifactorCurrent(String.valueOf(currentItemIndex));
        currentWish = wishContent.getWishes().get(currentWishIndex);
        currentWishItems = currentWish.getContent();

        wishFragment.onWishVerify(currentWishIndex);
        wishFragment.onWishItemVerify(currentItemIndex);
        wishFragment.onWishItemReset();

        FileUtil.deleteDirChildren(wishWorkPath); // 作废录制的文件序列
    }

    // Item重置（提示重试录制，不还原已录制过的内容）
    public void onItemReset() {
        // Steps back one item so it can be recorded again, and drops that item's response and
        // time. For example, with one wish of 3 items the index is 3 after the last one; it
        // becomes 2, and the third item is recorded again.
        currentItemIndex --;
        wishFragment.onWishItemVerify(currentItemIndex);

        synchronized (evidenceStatus) {
            if (evidenceStatus.responses.size() > 0) {
                VoiceResponse response = (VoiceResponse) evidenceStatus.responses.remove(evidenceStatus.responses.size() - 1);
                evidenceStatus.totalTimeMills -= response.durationMills;
            }
        }
    }

    @Override
    public void setWishControlCallback(IWishControlCallback callback) {
        // May come before or after onCreate; the record control is updated only if it already
        // exists.
        wishControlCallback = callback;
        if (wishRecordControl != null) {
            wishRecordControl.callback = callback;
        }
    }

    public String getString(int id) {
        return mActivity.getString(id);
    }

    public WishShowPresenter() {
        // Logs the start of the stage as soon as the presenter is constructed.
        RecordService.getInstance().recordEvent(2, "wishBegin");
    }

    private boolean showExitWishConfirmDlg() {
        // OK logs the close and sends Z1008. Cancel only logs a retry event and leaves the flow
        // running.
        return showMessageBox(getString(R.string.dtf_wish_dlg_exit_title),
                        getString(R.string.dtf_wish_dlg_exit_msg),
                        getString(R.string.dtf_wish_dlg_exit),
                        getString(R.string.dtf_wish_dlg_exit_cancel),
                        "Z1008", new IDTUICallBack.MessageBoxCallBack() {

            @Override
            public void onOK() {
                RecordService.getInstance().recordEvent(2, "userBack" ,"type", "pressCloseButton");
                sendErrorCode("Z1008");
            }

            @Override
            public void onCancel() {
                RecordService.getInstance().recordEvent(2, "recordRetry"
                        , "taskName", currentWishItems.get(Math.min(currentItemIndex, currentWishItems.size() - 1)).getQuestion(),
                        "taskIndex", currentWishIndex + "|" + currentItemIndex);
            }
        });
    }

    /**
     * Runs when the face is lost or changes. It stops the countdown, stops the screen recorder and
     * cancels audio if an item was recording, and disables the record control. It then resets the
     * whole wish and may show the no-face prompt.
     */
    private Runnable disableWishStatusCheck = new Runnable() {
        @Override
        public void run() {

            if (wishCountDown != null) {
                wishCountDown.cleanup();
                wishCountDown = null;
            }
            if (wishItemStatusTrace.isItemVerifyTriggerStart) {
                if (wishRecordControl.evidenceProvider != null) {
                    wishRecordControl.evidenceProvider.stopRecord();
                }
                if (wishRecordControl.voiceFacade != null) {
                    wishRecordControl.voiceFacade.cancelRecord();
                }
            }
            RecordService.getInstance()
                    .recordEvent(2, "wishEvidence", "type",
                            "disableWishStatusCheckExecuted", "isItemVerifyTriggerStart",
                            String.valueOf(wishItemStatusTrace.isItemVerifyTriggerStart), "isEvidenceLifeEnd",
                            String.valueOf(wishItemStatusTrace.isEvidenceLifeEnd), "isEvidenceLifePause",
                            String.valueOf(wishItemStatusTrace.isEvidenceLifePause));

            wishFragment.onWishStatusDisable();

            onWishReset();
            if (wishItemStatusTrace.needShowFaceTips) {
                // 提示用户在摄像头前
                showErrorMsg("Z7012");
            }
        }
    };

    /**
     * Posted 500 ms after a face appears. Removed whenever the face is lost or a dialog is shown.
     */
    private Runnable enableWishStatusCheck = new Runnable() {
        @Override
        public void run() {
            wishFragment.onWishStatusEnable();
        }
    };

    /**
     * Treats an error as a real result so canGoToVerify can pass. It wakes the waiter only if that
     * makes verification possible.
     */
    private void notifyWishVerifyWaitOnError() {
        synchronized (evidenceStatus) {
            evidenceStatus.isRealResponseBack = true;
        }
        synchronized (wishVerifyWait) {
            if (evidenceStatus.canGoToVerify()) {
                RecordService.getInstance().recordEvent(2, "wishLifeCycle", "type",
                        "notifyWishVerifyWaitOnError", "isRealResponseBack",
                        String.valueOf(evidenceStatus.isRealResponseBack()),
                        "isWishListComplete",
                        String.valueOf(evidenceStatus.isWishListComplete()));
                wishVerifyWait.notifyAll();
            }
        }
    }

    /**
     * Maps an error to a dialog title, message, button text and the code to report. Z1029, Z1031,
     * Z7015 (reported as Z1032) and unlisted codes (reported as Z1008) offer only exit. The others
     * offer a retry that keeps progress but clears lip data.
     */
    private void showErrorMsg(String errorCode) {
        final String                   finalErrorCode;
        String message, title= getString(R.string.dtf_wish_message_box_title_failed);
        String confirmBtnStr = getString(R.string.dtf_wish_dlg_retry);
        boolean directlyExit = false;
        switch (errorCode) {
            case "Z1029":
                // 不支持录屏
                message = getString(R.string.dtf_wish_message_box_message_screen_not_support);
                finalErrorCode = errorCode;
                confirmBtnStr = getString(R.string.dtf_wish_dlg_exit);
                break;
            case "Z1031":
                // 录屏权限不足
                message = getString(R.string.dtf_wish_message_box_message_permission_not_granted);
                finalErrorCode = errorCode;
                confirmBtnStr = getString(R.string.dtf_wish_dlg_exit);
                break;
            case "Z7006":
                // wish时间短
                message = getString(R.string.dtf_wish_dlg_short_time);
                finalErrorCode = errorCode;
                break;
            case "Z7007":
                // wish时间太长
                message = getString(R.string.dtf_wish_dlg_long_time);
                finalErrorCode = errorCode;
                break;
            case "Z7008":
                // wish音量过低
                message = getString(R.string.dtf_wish_dlg_low_volume);
                finalErrorCode = errorCode;
                break;
            case "Z7009":
                // 唇部无动作
                message = getString(R.string.dtf_wish_dlg_no_lip_movement);
                finalErrorCode = errorCode;
                break;
            case "Z7012": //未检测到人脸
                message = getString(R.string.dtf_wish_dlg_no_face);
                finalErrorCode = errorCode;
                break;
            case "Z7013":
                // 录制超时
                title = getString(R.string.dtf_wish_message_box_title_time_out);
                // Fills the message with the current item's time; for example, a time of 30 puts
                // 30 into the string.
                message = String.format(getString(R.string.dtf_wish_dlg_timeout), currentWishItems.get(currentItemIndex).getTime());
                finalErrorCode = errorCode;
                break;
            case "Z7015":
                // 录音资源被占用
                message = getString(R.string.dtf_wish_dlg_resource_occupy);
                confirmBtnStr = getString(R.string.dtf_wish_dlg_exit);
                finalErrorCode = "Z1032";
                break;
            default:
                message = getString(R.string.dtf_wish_dlg_default_error);
                finalErrorCode = "Z1008";
                break;
        }
        // Any reported code in this set turns the button into an exit that sends that code.
        if ("Z1029".equals(finalErrorCode) || "Z1031".equals(finalErrorCode) ||
            "Z1032".equals(finalErrorCode) || "Z1008".equals(finalErrorCode)) {
            directlyExit = true;
        }

        RecordService.getInstance().recordEvent(2, "recordFinish", "type",
                currentWish.getWishMode().getType(),
                "taskName", currentWishItems.get(Math.min(currentItemIndex, currentWishItems.size() - 1)).getQuestion(),
                "taskIndex", currentWishIndex + "|" + currentItemIndex,
                "isSuccess", "false", "reason", message);

        uiControlHandler.removeCallbacks(disableWishStatusCheck); // 清除所有引起页面消息显示的延时Runnable
        uiControlHandler.removeCallbacks(enableWishStatusCheck);
        // Copied to a final local so the anonymous callback can read it.
        final boolean finalDirectlyExit = directlyExit;
        showMessageBox(title, message, confirmBtnStr, null, finalErrorCode, new IDTUICallBack.MessageBoxCallBack() {

            @Override
            public void onOK() {
                if (finalDirectlyExit) {
                    sendErrorCode(finalErrorCode);
                } else {
                    wishItemStatusTrace.clearLipCheck();
                    wishFragment.onWishItemReset();
                    // Cleared on retry, so the next frame with a face starts the 500 ms enable
                    // again.
                    isWishStatusEnable = false;
                    RecordService.getInstance().recordEvent(2, "recordRetry", "taskName",
                            currentWishItems.get(currentItemIndex).getQuestion(), "taskIndex",
                            currentWishIndex + "|" + currentItemIndex);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private boolean needScreenEvidence() {
        // True only when the config, its controlConfig and the screenEvidence flag are all present
        // and set.
        return wishControlCallback.getWishConfig() != null &&
                wishControlCallback.getWishConfig().controlConfig != null &&
                wishControlCallback.getWishConfig().controlConfig.screenEvidence;
    }

    private boolean isCurrentStatusHasFace(int status) {
        // These status values count as a face in view, both for the frame counters and for the
        // enable and disable toggling.
        return status == 12 ||
                status == 17 ||
                status == 0 ||
                status == 10;
    }

    private boolean beginRecordAndTimeUpdate() {
        // High-quality image handling is turned on for the recording. The face-lost and
        // face-changed paths turn it off again.
        wishControlCallback.setCanHandleHighQualityImage(true);

        final IDTWishFragment.Item item = currentWishItems.get(currentItemIndex);

        // Any older countdown is cleaned up first, so two timers never drive the same item.
        if (wishCountDown != null) {
            wishCountDown.cleanup();
            wishCountDown = null;
        }

        wishCountDown = CountdownUpdater.startCountDown(item.getTime(), new CountdownUpdater.Callback() {

            @Override
            public void onCountDownUpdate(final int countdown) {
                // Timer callbacks may arrive off the main thread and re-post themselves through
                // uiControlHandler before touching the fragment.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCountDownUpdate(countdown);
                        }
                    });
                    return;
                }
                ((IDTWish) wishFragment).onTimeChanged(countdown, item.getTime());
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

                // Timeout stops the screen recorder and cancels audio, so no response for this
                // attempt advances the item. The trace reset clears the lip data and flags.
                if (wishRecordControl.evidenceProvider != null) {
                    wishRecordControl.evidenceProvider.stopRecord();
                }
                if (wishRecordControl.voiceFacade != null) {
                    wishRecordControl.voiceFacade.cancelRecord();
                }
                wishItemStatusTrace.reset();
                wishFragment.onWishItemReset(); // 录制超时，清除提示文字

                showErrorMsg("Z7013");
            }
        });

        return true;
    }

    /**
     * synchronized on the presenter, because onVoiceResponse and endRecordWish can both call it.
     * isRecordEnded is cleared right after the checks, so a second call for the same item does
     * nothing.
     */
    private synchronized void checkNextWishItem() {
        if (!wishItemStatusTrace.isRecordEnded) { // 当前记录未结束
            return;
        }
        if (!wishItemStatusTrace.needNextItem) { // 不需要切换下一个item
            return;
        }
        wishItemStatusTrace.isRecordEnded = false;

        // With one wish of 3 items, index 2 becomes 3, which is at least 3, so onWishComplete
        // runs. With 2 wishes, the last item of wish 0 moves to item 0 of wish 1. After the last
        // item of wish 1, the wish index becomes 2, which is at least 2, so the stage completes.
        if (++currentItemIndex >= currentWishItems.size()) {
            if (wishContent.getWishes().size() > 1) {
                // 当前wish完成，跳转下一组wish
                currentItemIndex = 0;
                if (++currentWishIndex >= wishContent.getWishes().size()) {
                    onWishComplete();
                    return;
                }

                wishFragment.onWishItemCompleted(currentWishItems.size() - 1);
                currentWish = wishContent.getWishes().get(currentWishIndex);
                currentWishItems = currentWish.getContent();
                wishFragment.onWishVerify(currentWishIndex);
                return;
            } else {
                // 所有item已完成
                onWishComplete();
            }
        } else {
            // Marks the previous item done and shows the new one.
            wishFragment.onWishItemCompleted(currentItemIndex - 1);
            wishFragment.onWishItemVerify(currentItemIndex);
        }
        // Reached on an item advance and on single-wish completion. The multi-wish paths return
        // before it.
        ToygerConfig.getInstance().setMultifactorCurrent(String.valueOf(currentItemIndex));
    }

    private void onWishComplete() {
        // 所有item已完成，校验录制总时长
        VoiceConfig voiceConfig = wishControlCallback.getVoiceConfig();
        if (voiceConfig != null && voiceConfig.getColl() != null) {
            // minTime and maxTime are in seconds and compared with totalTimeMills. For example,
            // minTime 3 against 2500 ms gives 3000 > 2500, so Z7006 is shown and the last item is
            // stepped back for another recording.
            if (voiceConfig.getColl().minTime * 1000 > evidenceStatus.totalTimeMills) {
                RecordService.getInstance().recordEvent(3, "wishEvidence",
                        "type",  "recorderTimeShort",
                        "minTime", String.valueOf(voiceConfig.getColl().minTime),
                        "maxTime",                String.valueOf(voiceConfig.getColl().maxTime),
                        "evidenceTotalTime", String.valueOf(evidenceStatus.totalTimeMills), "wishContentSize",
                        String.valueOf(evidenceStatus.responses.size()), "recordStart"
                        , MobileUtil.getFormatTime(wishItemStatusTrace.recordStartMills)
                        , "recordStop",
                        MobileUtil.getFormatTime(wishItemStatusTrace.recordStopMills), "lipMovementTime",
                        MobileUtil.getFormatTime(wishItemStatusTrace.lipMovementMills));

                // 录制时间太短
                showErrorMsg("Z7006");
                onItemReset(); // 回退
                return;
            }
            if (voiceConfig.getColl().maxTime * 1000 < evidenceStatus.totalTimeMills) {
                // 录制时间太长
                showErrorMsg("Z7007");
                onItemReset(); // 回退
                return;
            }
        }
        wishFragment.onWishItemCompleted(currentWishItems.size() - 1);
        synchronized (evidenceStatus) {
            // Feeds canGoToVerify for the thread waiting in generateOSSContent, under the same
            // lock the other flags use.
            evidenceStatus.isWishListComplete = true;
        }
        wishControlCallback.onWishComplete();
    }

    /**
     * Posted after each of the two success events. It sends Z5120 only once both verifySuccess and
     * evidenceSuccess are set, and sendErrorCode then passes that code to the base.
     */
    private Runnable isWishAllFinish = new Runnable() {
        @Override
        public void run() {
            boolean canGoOn = false;
            synchronized (evidenceStatus) {
                canGoOn = evidenceStatus.verifySuccess
                                    && evidenceStatus.evidenceSuccess;
            }
            if (canGoOn) {
                sendErrorCode("Z5120");
            }
        }
    };

}
