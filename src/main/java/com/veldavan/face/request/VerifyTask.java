package com.veldavan.face.request;

import android.util.Pair;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.upload.FileUploadManager;
import com.veldavan.face.request.impl.FaceValidateCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One verification: uploads its VerifyContent, then packs the request body and sends it. The
 * verify params are the map NetworkPresenter.zimValidate reads ("validateParams", "ossErrorRetry",
 * "failedFiles", "zimValidateCallback", "callback").
 */
public class VerifyTask {
    /** Tasks that the next flow sends (the protocol has a next step). */
    static final List<VerifyTask> pendingTasks = new ArrayList<>();

    public VerifyContent verifyContent;
    private Map<String, Object> verifyParams;
    private Runnable packRequestRunnable;
    private ZimValidateCallback callback;
    private boolean extraUploadStarted;

    public static void addTask(VerifyTask task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    public void setVerifyContent(VerifyContent verifyContent) {
        this.verifyContent = verifyContent;
    }

    public Map<String, Object> getVerifyParams() {
        return verifyParams;
    }

    public void setVerifyParams(Map<String, Object> verifyParams) {
        this.verifyParams = verifyParams;
    }

    public void setPackRequestRunnable(Runnable packRequestRunnable) {
        this.packRequestRunnable = packRequestRunnable;
    }

    /**
     * Uploads the files (chameleon first, then required ones with one retry on the backup bucket,
     * then optional ones), tells the callback which failed, then packs and sends the request. The
     * params' own validate callback, when there is one, gets the answer and the upload hooks.
     */
    public void request(FaceValidateCallBack callBack) {
        if (verifyParams.get("zimValidateCallback") == null) {
            verifyParams.put("zimValidateCallback", callBack);
        }
        callback = (ZimValidateCallback) verifyParams.get("zimValidateCallback");
        if (verifyContent.uploadExtraSameTime) {
            uploadOSSExtraContent();
        }

        final FileUploadManager manager = FileUploadManager.getInstance();
        manager.init();
        addUploadFiles(manager, verifyContent.uploadContents);
        manager.startUploadFiles(new UploadListener("uploadContent") {
            @Override
            public void onFinish(int allFiles, int successfulFiles, String bucketName, String[] failedSet) {
                super.onFinish(allFiles, successfulFiles, bucketName, failedSet);
                ToygerConfig.getInstance().setFinalBucket(bucketName);
                onContentUploaded(failedContents(manager, successfulFiles));
            }
        });
    }

    /** Uploads the extra content once; the callback hears whether every file made it. */
    public void uploadOSSExtraContent() {
        synchronized (this) {
            if (extraUploadStarted) {
                return;
            }
            extraUploadStarted = true;
        }
        // A manager of its own, so the main one keeps the files the request may resend inline.
        FileUploadManager manager = new FileUploadManager();
        addUploadFiles(manager, verifyContent.extraContents);
        manager.startUploadFiles(new UploadListener("uploadExtraContent") {
            @Override
            public void onFinish(int allFiles, int successfulFiles, String bucketName, String[] failedSet) {
                super.onFinish(allFiles, successfulFiles, bucketName, failedSet);
                if (callback == null) {
                    return;
                }
                if (successfulFiles < allFiles) {
                    if (!callback.onExtraContentUploadFailed()) {
                        RecordService.getInstance().recordEvent(4, "uploadExtraContent", "status", "false");
                    }
                } else {
                    callback.onExtraContentUploadSuccess();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void onContentUploaded(List<Pair<Integer, String>> failedContents) {
        if (!failedContents.isEmpty()) {
            if (callback instanceof FaceValidateCallBack
                    && ((FaceValidateCallBack) callback).onContentUploadFailed(this, failedContents)) {
                return;
            }
            // The body leaves out the failed files, and the request resends the images inline.
            List<String> failedFiles = new ArrayList<>();
            if (verifyParams.get("failedFiles") != null) {
                failedFiles.addAll((List<String>) verifyParams.get("failedFiles"));
            }
            for (Pair<Integer, String> failed : failedContents) {
                failedFiles.add(verifyContent.getContentFileName(failed.first));
            }
            verifyParams.put("failedFiles", failedFiles);
            verifyParams.put("ossErrorRetry", true);
        }
        if (callback != null) {
            callback.onContentUploadSuccess();
        }

        packRequestRunnable.run();
        BizRequestProxy.getInstance().zimValidate(verifyParams,
                (APICallback<Map<String, Object>>) verifyParams.get("callback"));
    }

    /**
     * (index, tag) of every file that did not upload. The manager names the failed required and
     * optional files; chameleon files are counted only, so when any of them failed, all count.
     */
    private List<Pair<Integer, String>> failedContents(FileUploadManager manager, int successfulFiles) {
        List<String> failedNames = new ArrayList<>(manager.failedRequiredFiles);
        failedNames.addAll(manager.failedOptionalFiles);
        int requiredSuccess = manager.failedRequiredFiles.isEmpty() ? manager.requiredUploadItems.size() : 0;
        int optionalSuccess = manager.optionalUploadItems.size() - manager.failedOptionalFiles.size();
        if (successfulFiles - requiredSuccess - optionalSuccess < manager.dtUploadItems.size()) {
            for (FileUploadManager.FileItem item : manager.dtUploadItems) {
                failedNames.add(item.fileName);
            }
        }

        List<Pair<Integer, String>> failedContents = new ArrayList<>();
        synchronized (verifyContent.uploadContents) {
            for (VerifyContent.Content content : verifyContent.uploadContents) {
                if (failedNames.contains(content.fileName)) {
                    failedContents.add(new Pair<>(content.fileIdx, content.tag));
                }
            }
        }
        return failedContents;
    }

    /** Records the summary of an upload run. */
    private static void addUploadFiles(FileUploadManager manager, List<VerifyContent.Content> contents) {
        synchronized (contents) {
            for (VerifyContent.Content content : contents) {
                manager.addUploadFile(content);
            }
        }
    }

    private abstract static class UploadListener implements FileUploadManager.IUploadListener {
        private final String event;

        UploadListener(String event) {
            this.event = event;
        }

        @Override
        public void onErrorMessage(String[] errMsg) {
            RecordService.getInstance().recordEvent(4, event, errMsg);
        }

        @Override
        public boolean onUploadSuccess(int fileIdx, String bucketName, String filePath) {
            return false;
        }

        @Override
        public boolean onUploadError(int fileIdx, String bucketName, String filePath, String reason) {
            return false;
        }

        @Override
        public void onFinish(int allFiles, int successfulFiles, String bucketName, String[] failedSet) {
            RecordService.getInstance().recordEvent(2, event, failedSet);
        }
    }
}
