/*
 * Collects files to upload, sorts them into three groups and uploads the groups one after another,
 * finishing with a single summary callback. startUploadFiles sorts the files into groups, then
 * uploadGroupItems and iGroupUploadListener chain the groups: dt first, then required, then
 * optional. startUpload uploads one group on a worker thread, one file at a time, blocking on each
 * file's callback before the next. If any required file fails, the required group is re-run once
 * against the backup bucket and endpoint. All of this shares the singleton's lists and counters,
 * so init must come before a new round.
 */
package com.veldavan.face.network.upload;

import android.text.TextUtils;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.thread.ThreadControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FileUploadManager {
    /**
     * Every added file, before grouping; its size is the allFiles total passed to the final
     * onFinish, so dt files count there too.
     */
    public ArrayList<FileItem> uploadItems = new ArrayList<>();
    /**
     * Files whose name starts with their config's chameleonFileNamePrefix; this check wins over
     * isRequired, and this group always runs first.
     */
    public ArrayList<FileItem> dtUploadItems = new ArrayList<>();
    public ArrayList<FileItem> optionalUploadItems = new ArrayList<>();
    public ArrayList<FileItem> requiredUploadItems = new ArrayList<>();
    /**
     * Starts at 1000 and is bumped past any larger index that is added, so generateUsableIndex
     * keeps returning fresh values.
     */
    public AtomicInteger availableIndex = new AtomicInteger(1000);
    public final Object fileLock = new Object();
    public static final int UPLOAD_TYPE_DT = 0;
    public static final int UPLOAD_TYPE_REQUIRED = 1;
    public static final int UPLOAD_TYPE_OPTIONAL = 2;
    /**
     * Summed group by group during a round and reported by exitAndCallBack; startUploadFiles
     * resets it to zero.
     */
    public int totalSuccess = 0;
    /**
     * Each list is cleared when its group starts, so a required retry keeps only the failures from
     * the backup pass.
     */
    public List<String> failedRequiredFiles = new ArrayList<>();
    public List<String> failedOptionalFiles = new ArrayList<>();
    /**
     * Set once the backup bucket and endpoint have been swapped in; it allows at most one retry
     * per round.
     */
    public boolean useBackup = false;

    /**
     * A per-file callback that returns true suppresses onFinish only when it comes from the
     * group's last file, because each file overwrites the stop flag.
     */
    public interface IUploadListener {
        void onErrorMessage(String[] errMsg);

        boolean onUploadSuccess(int fileIdx, String bucketName, String filePath);

        boolean onUploadError(int fileIdx, String bucketName, String filePath, String reason);

        void onFinish(int allFiles, int successfulFiles, String bucketName, String[] failedSet);
    }

    /**
     * Called when a group ends, and decides which group runs next.
     */
    public interface IGroupUploadListener {
        void onFinish(int uploadFileType, int allFiles, int successfulFiles, IUploadListener listener);
    }

    public static FileUploadManager s_Instance = new FileUploadManager();

    public static FileUploadManager getInstance() {
        return s_Instance;
    }

    /**
     * Only the four item lists are replaced; the failure lists, totalSuccess and availableIndex
     * keep their values.
     */
    public void init() {
        synchronized (fileLock) {
            uploadItems = new ArrayList<>();
            dtUploadItems = new ArrayList<>();
            requiredUploadItems = new ArrayList<>();
            optionalUploadItems = new ArrayList<>();
        }
    }

    public void release() {
        init();
    }

    /**
     * 增加待上传的文件明细
     */
    public void addUploadFile(int fileIdx, String bucketName, String fileName, byte[] fileContent,
                              OSSConfig ossConfig, boolean isRequired) {
        synchronized (fileLock) {
            uploadItems.add(new FileItem(fileIdx, bucketName, fileName, fileContent, ossConfig, isRequired));
        }
        // Example: with availableIndex at 1000, adding index 1005 sets it to 1006, so the next
        // generateUsableIndex returns 1007. An index equal to the counter leaves it unchanged, and
        // incrementAndGet still goes past it.
        if (fileIdx > availableIndex.get()) {
            availableIndex.set(fileIdx + 1);
        }
    }

    public void addUploadFile(FileItem item) {
        if (item == null) {
            return;
        }

        synchronized (fileLock) {
            uploadItems.add(item);
        }
        if (item.fileIdx > availableIndex.get()) {
            availableIndex.set(item.fileIdx + 1);
        }
    }

    /**
     * Returns the name of the first item with that index, or "" when no item has it.
     */
    public String getUploadFileName(int fileIndex) {
        synchronized (fileLock) {
            for (FileItem item : uploadItems) {
                if (item.fileIdx == fileIndex) {
                    return item.fileName;
                }
            }
            return "";
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList<FileItem> getUploadItems() {
        return uploadItems;
    }

    /**
     * On a fresh instance with nothing added, this returns 1001.
     */
    public int generateUsableIndex() {
        return availableIndex.incrementAndGet();
    }

    /**
     * The group must be non-empty, which uploadGroupItems ensures. fileLock is held only while the
     * task is handed to ThreadControl; the loop itself runs on the worker without it.
     */
    private void startUpload(ArrayList<FileItem> fileItemList, IUploadListener uploadListener) {
        synchronized (fileLock) {

            ThreadControl.runOnMultiThread(new Runnable() {
                @Override
                public void run() {
                    // Every file in the group goes to this first item's config, which is why
                    // replaceOssConfigWithBackup only rewrites each group's first item.
                    OSSConfig ossConfig = fileItemList.get(0).ossConfig;
                    final Object syncWaitUploadResult = new Object();
                    final Map<String, Object> uploadResult = new HashMap<>();
                    int process = 0;
                    boolean bStopNextStep = false;

                    // Files go up strictly one at a time, because the worker blocks on each
                    // upload's callback before starting the next.
                    for (FileItem item : fileItemList) {
                        // The result stays unset until the callback fires; a file whose callback
                        // never fires within the wait is reported as a failure.
                        uploadResult.clear();

                        Map<String, Object> params = new HashMap<>();
                        params.put("fileName", item.fileName);
                        params.put("fileContent", item.fileContent);
                        params.put("ossConfig", ossConfig);
                        params.put("callback", new APICallback<Map<String, Object>>() {
                            @Override
                            public void onSuccess(Map<String, Object> retValue) {
                                uploadResult.put("result", true);
                                notifyContinue();
                            }

                            @Override
                            public void onError(String errorCode, String errorMsg, String payload) {
                                uploadResult.put("result", false);
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    uploadResult.put("msg", errorMsg);
                                }
                                notifyContinue();
                            }

                            // Wakes the worker blocked in wait below, under the same monitor it
                            // waits on.
                            public void notifyContinue() {
                                synchronized (syncWaitUploadResult) {
                                    try {
                                        syncWaitUploadResult.notifyAll();
                                    } catch (Throwable e) {

                                    }
                                }
                            }

                        });

                        BizRequestProxy.getInstance().zimFileUpload(params, (APICallback<Map<String, Object>>) params.get(
                                "callback"));
                        // 等待回传
                        synchronized (syncWaitUploadResult) {
                            // Testing the map inside the monitor lets a callback that already
                            // finished skip the wait. The wait is capped at 20000 ms per file.
                            if (uploadResult.size() == 0) {
                                try {
                                    syncWaitUploadResult.wait(20000);
                                } catch (Throwable e) {

                                }
                            }
                        }

                        Object uploadSuccess = uploadResult.get("result");

                        // Only a Boolean true counts as success. A missing result (timeout) or
                        // false takes the error path, where the message may be null.
                        if (uploadSuccess != null && uploadSuccess instanceof Boolean && (boolean) uploadSuccess) {
                            process++;
                            if (uploadListener != null) {
                                bStopNextStep = uploadListener.onUploadSuccess(item.fileIdx, item.bucketName,
                                        item.fileName);
                            }
                        } else {
                            if (uploadListener != null) {
                                bStopNextStep = uploadListener.onUploadError(item.fileIdx, item.bucketName, item.fileName,
                                        (String) uploadResult.get("msg"));
                            }
                        }
                    }

                    // Reports the group size, the success count and the group config's bucket, and
                    // passes a null failed set. For example, 3 files with 2 successes reports
                    // allFiles 3 and successfulFiles 2.
                    if (uploadListener != null) {
                        if (!bStopNextStep) {
                            uploadListener.onFinish(fileItemList.size(), process, ossConfig.BucketName, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * 开始上传文件到OSS存储
     */
    public void startUploadFiles(IUploadListener uploadListener) {
        // The group lists are not cleared here; only init or release empties them. Without init, a
        // second call would add the same items to the groups again. Each item with a non-null name
        // needs a non-null ossConfig for the prefix check.
        totalSuccess = 0;
        useBackup = false;
        Iterator<FileItem> it = uploadItems.iterator();
        while (it.hasNext()) {
            FileItem item = it.next();
            OSSConfig curConfig = item.ossConfig;
            if (item.fileName != null && curConfig.chameleonFileNamePrefix != null && item.fileName.startsWith(curConfig.chameleonFileNamePrefix)) {
                dtUploadItems.add(item);
            } else if (item.isRequired) {
                requiredUploadItems.add(item);
            } else {
                optionalUploadItems.add(item);
            }
        }

        // Returns at once; the later groups and the final onFinish run from the upload callbacks,
        // usually on the worker thread.
        uploadGroupItems(UPLOAD_TYPE_DT, iGroupUploadListener, uploadListener);

    }

    /**
     * Chains the groups: dt, then required, then optional (or a required retry on the backup),
     * then exitAndCallBack.
     */
    public IGroupUploadListener iGroupUploadListener = new IGroupUploadListener() {
        @Override
        public void onFinish(int uploadFileType, int allFiles, int successfulFiles, IUploadListener listener) {
            // The required group follows the dt group whether or not dt files failed.
            if (uploadFileType == UPLOAD_TYPE_DT) {
                uploadGroupItems(UPLOAD_TYPE_REQUIRED, iGroupUploadListener, listener);
            } else if (uploadFileType == UPLOAD_TYPE_REQUIRED) {
                // An empty required group reports 0 of 0 here, so it goes straight on to the
                // optional group.
                if (allFiles == successfulFiles) {
                    uploadGroupItems(UPLOAD_TYPE_OPTIONAL, iGroupUploadListener, listener);
                } else {
                    // useBackup limits the retry to one pass: once the backup config is in use,
                    // remaining required failures no longer stop the optional group from running.
                    // Where the failures stand, the group's successes are counted here.
                    if (useBackup) {
                        totalSuccess += successfulFiles;
                        uploadGroupItems(UPLOAD_TYPE_OPTIONAL, iGroupUploadListener, listener);
                    } else {
                        // A successful swap re-runs the whole required group, including files that
                        // already succeeded. Example: 2 of 3 succeed, nothing is counted, the
                        // retry runs all 3, and totalSuccess gains 3 on full success or 2 if 2
                        // succeed.
                        boolean replaceResult = replaceOssConfigWithBackup();
                        if (replaceResult) {
                            uploadGroupItems(UPLOAD_TYPE_REQUIRED, iGroupUploadListener, listener);
                        } else {
                            totalSuccess += successfulFiles;
                            listener.onErrorMessage(new String[]{"errMsg", "backup config is null"});
                            uploadGroupItems(UPLOAD_TYPE_OPTIONAL, iGroupUploadListener, listener);
                        }

                    }
                }
            } else {
                // Reached only when the optional group is empty; a non-empty optional group calls
                // exitAndCallBack from its own listener, with the group's bucket name instead of
                // "".
                exitAndCallBack(listener, "");
            }
        }
    };


    /**
     * Reads the backup bucket and endpoint from the first required item's config. It returns false
     * when there are no required items, when that config is null, or when either backup value is
     * empty.
     */
    public boolean replaceOssConfigWithBackup() {
        String bucketName = "";
        String ossEndpoint = "";
        if (requiredUploadItems.size() > 0 && requiredUploadItems.get(0).ossConfig != null) {
            bucketName = requiredUploadItems.get(0).ossConfig.backupBucketName;
            ossEndpoint = requiredUploadItems.get(0).ossConfig.backupOssEndPoint;
        }
        if (!TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(ossEndpoint)) {
            // Dt items are left untouched, and only the first item of each group is rewritten,
            // because startUpload takes its config from that item alone.
            if (requiredUploadItems.size() > 0 && requiredUploadItems.get(0).ossConfig != null) {
                requiredUploadItems.get(0).ossConfig.BucketName = bucketName;
                requiredUploadItems.get(0).ossConfig.OssEndPoint = ossEndpoint;
            }

            if (optionalUploadItems.size() > 0 && optionalUploadItems.get(0).ossConfig != null) {
                optionalUploadItems.get(0).ossConfig.BucketName = bucketName;
                optionalUploadItems.get(0).ossConfig.OssEndPoint = ossEndpoint;
            }

            useBackup = true;

            return true;
        }

        return false;
    }

    /**
     * Any itemType other than DT or REQUIRED is treated as the optional group.
     */
    public void uploadGroupItems(final int itemType, IGroupUploadListener iGroupUploadListener,
                                 IUploadListener iUploadListener) {
        ArrayList<FileItem> itemList = optionalUploadItems;
        if (itemType == UPLOAD_TYPE_DT) {
            itemList = dtUploadItems;
        } else if (itemType == UPLOAD_TYPE_REQUIRED) {
            itemList = requiredUploadItems;
            failedRequiredFiles.clear();
        } else {
            failedOptionalFiles.clear();
        }

        // An empty group never reaches the worker; it reports 0 of 0 at once, on the caller's
        // thread.
        if (itemList == null || itemList.size() == 0) {
            iGroupUploadListener.onFinish(itemType, 0, 0, iUploadListener);
        } else {
            startUpload(itemList, new IUploadListener() {
                @Override
                public void onErrorMessage(String[] errMsg) {

                }

                // Per-file events reach the caller only for optional files. Returning false means
                // startUpload always calls onFinish.
                @Override
                public boolean onUploadSuccess(int fileIdx, String bucketName, String filePath) {
                    if (itemType == UPLOAD_TYPE_OPTIONAL) {
                        iUploadListener.onUploadSuccess(fileIdx, bucketName, filePath);
                    }
                    return false;
                }

                @Override
                public boolean onUploadError(int fileIdx, String bucketName, String filePath, String reason) {
                    if (itemType == UPLOAD_TYPE_OPTIONAL) {
                        iUploadListener.onUploadError(fileIdx, bucketName, filePath, reason);
                        failedOptionalFiles.add(filePath);
                    } else if (itemType == UPLOAD_TYPE_REQUIRED) {
                        // Dt failures go on no list; they show only as a lower totalSuccess.
                        failedRequiredFiles.add(filePath);
                    }

                    return false;
                }

                @Override
                public void onFinish(int allFiles, int successfulFiles, String bucketName, String[] failedSet) {
                    if (itemType == UPLOAD_TYPE_OPTIONAL) {
                        totalSuccess += successfulFiles;
                        exitAndCallBack(iUploadListener, bucketName);
                    } else if (itemType == UPLOAD_TYPE_REQUIRED) {
                        // Required successes count toward totalSuccess here only when the whole
                        // group succeeded; iGroupUploadListener counts a partial pass once no retry
                        // follows, so a partial first pass adds nothing before the retry.
                        if (allFiles == successfulFiles) {
                            totalSuccess += successfulFiles;
                        }
                        iGroupUploadListener.onFinish(itemType, allFiles, successfulFiles, iUploadListener);
                    } else if (itemType == UPLOAD_TYPE_DT) {
                        // Dt successes are counted unconditionally, since the dt group is never
                        // retried.
                        totalSuccess += successfulFiles;
                        iGroupUploadListener.onFinish(itemType, allFiles, successfulFiles, iUploadListener);
                    }
                }
            });
        }
    }

    /**
     * failedSet is a flat array of key/value pairs, with keys at even positions. Example:
     * {"optionalsCount","2","requiredsCount","3","failedRequiredFiles","null","failedOptionalFiles","[b.jpg]","useBackup","NO"}.
     * An empty list appears as the string "null".
     */
    public void exitAndCallBack(IUploadListener listener, String bucketName) {
        listener.onFinish(uploadItems.size(), totalSuccess, bucketName,
                new String[]{"optionalsCount", String.valueOf(optionalUploadItems.size()), "requiredsCount",
                        String.valueOf(requiredUploadItems.size()), "failedRequiredFiles",
                        failedRequiredFiles.size() == 0 ? "null" : failedRequiredFiles.toString(), "failedOptionalFiles",
                        failedOptionalFiles.size() == 0 ? "null" : failedOptionalFiles.toString(), "useBackup",
                        useBackup ? "YES" : "NO"});
    }

    /**
     * bucketName is only echoed back in per-file callbacks; where the file actually goes comes
     * from the ossConfig of its group's first item.
     */
    public static class FileItem {
        public int fileIdx = 0;
        public String bucketName = "";
        public String fileName = "";
        public byte[] fileContent = null;
        public OSSConfig ossConfig = null;
        public boolean isRequired = false;

        public FileItem(int fileIdx, String bucketName, String fileName, byte[] fileContent, OSSConfig ossConfig,
                        boolean isRequired) {
            this.fileIdx = fileIdx;
            this.bucketName = bucketName;
            this.fileName = fileName;
            this.fileContent = fileContent;
            this.ossConfig = ossConfig;
            this.isRequired = isRequired;
        }
    }
}
