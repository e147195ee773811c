package com.veldavan.face.request;

import android.util.Pair;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.network.upload.FileUploadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything one verification uploads: the files by index (fixed ones: 0 face image, 1 photinus
 * meta, 2 photinus video, 5 verify video), the ids the collector's meta uses for some of them, and
 * an extra batch (e.g. wish recordings) that VerifyTask.uploadOSSExtraContent sends.
 */
public class VerifyContent {
    public String type;
    public String zimId;
    ValidateParams validateParams;
    final List<Content> uploadContents = new ArrayList<>();
    final List<Content> extraContents = new ArrayList<>();
    private final List<Pair<String, Integer>> anonymousMappings = new ArrayList<>();
    /** Whether the extra batch uploads at the same time as the files instead of when asked. */
    boolean uploadExtraSameTime;

    /** An upload entry; the tag names it in the failed list handed to the callback. */
    static class Content extends FileUploadManager.FileItem {
        final String tag;

        Content(int index, String bucketName, String fileName, byte[] content, OSSConfig ossConfig,
                boolean isRequired, String tag) {
            super(index, bucketName, fileName, content, ossConfig, isRequired);
            this.tag = tag;
        }
    }

    public VerifyContent(String type, String zimId) {
        this.type = type;
        this.zimId = zimId;
    }

    /** Adds a file to upload; a file of that name already at that index is replaced. */
    public void addUploadContent(int index, String bucketName, String fileName, byte[] content,
                                 OSSConfig ossConfig, boolean isRequired, String tag) {
        synchronized (uploadContents) {
            for (int i = 0; i < uploadContents.size(); i++) {
                if (uploadContents.get(i).fileIdx == index && uploadContents.get(i).fileName.equals(fileName)) {
                    uploadContents.remove(i);
                    break;
                }
            }
            uploadContents.add(new Content(index, bucketName, fileName, content, ossConfig, isRequired, tag));
        }
    }

    public void addExtraContent(int index, String bucketName, String fileName, byte[] content,
                                OSSConfig ossConfig, boolean isRequired, String tag) {
        synchronized (extraContents) {
            extraContents.add(new Content(index, bucketName, fileName, content, ossConfig, isRequired, tag));
        }
    }

    /** Maps an id of the collector's meta to the file at that index. */
    public void addUploadAnonymousMapping(String id, int index) {
        synchronized (anonymousMappings) {
            anonymousMappings.add(new Pair<>(id, index));
        }
    }

    /** The object name of the file at that index, or null when there is none. */
    public String getContentFileName(int index) {
        synchronized (uploadContents) {
            for (Content content : uploadContents) {
                if (content.fileIdx == index) {
                    return content.fileName;
                }
            }
        }
        return null;
    }

    public List<Pair<String, Integer>> getAnonymousMappingContents() {
        synchronized (anonymousMappings) {
            return new ArrayList<>(anonymousMappings);
        }
    }

    public void setValidateParams(ValidateParams validateParams) {
        this.validateParams = validateParams;
    }

    public void setUploadExtraSameTime(boolean uploadExtraSameTime) {
        this.uploadExtraSameTime = uploadExtraSameTime;
    }
}
