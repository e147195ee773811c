/*
 * Carries the inputs of one VerifyDevice request as a mutable set of fields, each setter returning
 * this so callers can chain them in any order. Nothing is validated or copied: arrays, lists and
 * rects are stored by reference, so a caller that changes them later also changes what is sent.
 * pubKey, faceImage, verifyCollectSig, faceRect and faceAttrRect have setters but no getter of
 * their own. faceRect and faceAttrRect are read only through getFaceInfo, and faceAttrQuality only
 * through its string getter.
 */
package com.veldavan.face.network.request;

import android.content.Context;
import android.graphics.Rect;

import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.network.model.OCRInfo;

import java.util.List;

/**
 * What one VerifyDevice request carries.
 */
public class ValidateParams {
    private String zimId;
    private String data;
    private String metaInfo;
    /**
     * May be null when never set; the getter hands back the same object, not a copy.
     */
    private OCRInfo ocrInfo;
    /**
     * The MD5 is stored as given; this class neither computes it nor checks it against the video
     * named above.
     */
    private String ossVerifyVideo;
    private String ossVerifyVideoMd5;

    public String getZimId() {
        return zimId;
    }

    /**
     * Returns this for chaining, as every setter in this class does.
     */
    public ValidateParams setZimId(String zimId) {
        this.zimId = zimId;
        return this;
    }

    public String getData() {
        return data;
    }

    public ValidateParams setData(String data) {
        this.data = data;
        return this;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public ValidateParams setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }

    public OCRInfo getOcrInfo() {
        return ocrInfo;
    }

    public ValidateParams setOcrInfo(OCRInfo ocrInfo) {
        this.ocrInfo = ocrInfo;
        return this;
    }

    public String getOssVerifyVideo() {
        return ossVerifyVideo;
    }

    public ValidateParams setOssVerifyVideo(String ossVerifyVideo) {
        this.ossVerifyVideo = ossVerifyVideo;
        return this;
    }

    public String getOssVerifyVideoMd5() {
        return ossVerifyVideoMd5;
    }

    public ValidateParams setOssVerifyVideoMd5(String ossVerifyVideoMd5) {
        this.ossVerifyVideoMd5 = ossVerifyVideoMd5;
        return this;
    }

    /**
     * The context is held by reference for as long as this object is reachable.
     */
    private Context context;
    private String pubKey;
    private String uploadFaceImageMd5;
    private ProtocolContent protocolContent;
    private String ossFaceFile;
    private String ossPhotinusMetaFile;
    private String ossPhotinusVideoFile;
    /**
     * These byte arrays are kept as the caller's own buffers, so a buffer must not be reused or
     * overwritten before the request is built from it.
     */
    private byte[] faceImage;
    private byte[] ocrFrontBitmap;
    private byte[] verifyContent;
    private byte[] verifyContentSig;
    private String verifyCollectSig;
    /**
     * Defaults to 0 when never set; no bounds are enforced here.
     */
    private int retry;
    /**
     * Lists are stored as passed and stay null when never set, so readers must check for null
     * before iterating.
     */
    private List<String> chameleonFileName;
    private String chameleonMetaInfo;
    /**
     * faceRect and faceAttrRect are two sources for one rect; getFaceInfo decides between them.
     */
    private Rect faceRect;
    private Rect faceAttrRect;
    /**
     * Both floats default to 0.0f when never set, so getFaceAttrQuality then returns "0.0".
     */
    private float faceAttrConfidence;
    private float faceAttrQuality;
    private List<String> voiceAudioFileIds;
    private List<String> screenVideoFileIds;
    /** Pairs of (anonymous id, "/bucket/object"); a raw list, as the wish presenter reads it with other pair types. */
    private List ossOptionalFiles;

    public Context getContext() {
        return context;
    }

    public ValidateParams setContext(Context context) {
        this.context = context;
        return this;
    }

    public ValidateParams setPubKey(String pubKey) {
        this.pubKey = pubKey;
        return this;
    }

    public String getUploadFaceImageMd5() {
        return uploadFaceImageMd5;
    }

    public ValidateParams setUploadFaceImageMd5(String uploadFaceImageMd5) {
        this.uploadFaceImageMd5 = uploadFaceImageMd5;
        return this;
    }

    public ProtocolContent getProtocolContent() {
        return protocolContent;
    }

    public ValidateParams setProtocolContent(ProtocolContent protocolContent) {
        this.protocolContent = protocolContent;
        return this;
    }

    public String getOssFaceFile() {
        return ossFaceFile;
    }

    public ValidateParams setOssFaceFile(String ossFaceFile) {
        this.ossFaceFile = ossFaceFile;
        return this;
    }

    public String getOssPhotinusMetaFile() {
        return ossPhotinusMetaFile;
    }

    public ValidateParams setOssPhotinusMetaFile(String ossPhotinusMetaFile) {
        this.ossPhotinusMetaFile = ossPhotinusMetaFile;
        return this;
    }

    public String getOssPhotinusVideoFile() {
        return ossPhotinusVideoFile;
    }

    public ValidateParams setOssPhotinusVideoFile(String ossPhotinusVideoFile) {
        this.ossPhotinusVideoFile = ossPhotinusVideoFile;
        return this;
    }

    public ValidateParams setFaceImage(byte[] faceImage) {
        this.faceImage = faceImage;
        return this;
    }

    public byte[] getOcrFrontBitmap() {
        return ocrFrontBitmap;
    }

    public ValidateParams setOcrFrontBitmap(byte[] ocrFrontBitmap) {
        this.ocrFrontBitmap = ocrFrontBitmap;
        return this;
    }

    public byte[] getVerifyContent() {
        return verifyContent;
    }

    public ValidateParams setVerifyContent(byte[] verifyContent) {
        this.verifyContent = verifyContent;
        return this;
    }

    public byte[] getVerifyContentSig() {
        return verifyContentSig;
    }

    public ValidateParams setVerifyContentSig(byte[] verifyContentSig) {
        this.verifyContentSig = verifyContentSig;
        return this;
    }

    public ValidateParams setVerifyCollectSig(String verifyCollectSig) {
        this.verifyCollectSig = verifyCollectSig;
        return this;
    }

    public int getRetry() {
        return retry;
    }

    public ValidateParams setRetry(int retry) {
        this.retry = retry;
        return this;
    }

    public List<String> getChameleonFileName() {
        return chameleonFileName;
    }

    public ValidateParams setChameleonFileName(List<String> chameleonFileName) {
        this.chameleonFileName = chameleonFileName;
        return this;
    }

    public String getChameleonMetaInfo() {
        return chameleonMetaInfo;
    }

    public ValidateParams setChameleonMetaInfo(String chameleonMetaInfo) {
        this.chameleonMetaInfo = chameleonMetaInfo;
        return this;
    }

    public ValidateParams setFaceRect(Rect faceRect) {
        this.faceRect = faceRect;
        return this;
    }

    public ValidateParams setFaceAttrRect(Rect faceAttrRect) {
        this.faceAttrRect = faceAttrRect;
        return this;
    }

    public float getFaceAttrConfidence() {
        return faceAttrConfidence;
    }

    public ValidateParams setFaceAttrConfidence(float faceAttrConfidence) {
        this.faceAttrConfidence = faceAttrConfidence;
        return this;
    }

    public ValidateParams setFaceAttrQuality(float faceAttrQuality) {
        this.faceAttrQuality = faceAttrQuality;
        return this;
    }

    public List<String> getVoiceAudioFileIds() {
        return voiceAudioFileIds;
    }

    public ValidateParams setVoiceAudioFileIds(List<String> voiceAudioFileIds) {
        this.voiceAudioFileIds = voiceAudioFileIds;
        return this;
    }

    public List<String> getScreenVideoFileIds() {
        return screenVideoFileIds;
    }

    public ValidateParams setScreenVideoFileIds(List<String> screenVideoFileIds) {
        this.screenVideoFileIds = screenVideoFileIds;
        return this;
    }

    /** The face rect of the face info, else the algorithm's face region. */
    public Rect getFaceInfo() {
        // faceRect wins whenever it is set, even when faceAttrRect is set too; with neither set
        // the result is null. Example: faceRect null and faceAttrRect (10,20,110,140) gives
        // (10,20,110,140).
        return faceRect != null ? faceRect : faceAttrRect;
    }

    /** The quality score as text, as Meta.score holds it. */
    public String getFaceAttrQuality() {
        // String.valueOf gives Java's shortest float text, so 0.85f becomes "0.85". Because this
        // getter returns a String while the setter takes a float, the pair does not form one bean
        // property.
        return String.valueOf(faceAttrQuality);
    }

    public List getOssOptionalFiles() {
        return ossOptionalFiles;
    }

    /**
     * The raw List accepts pairs of any type without a cast; readers must cast each element, and
     * an unexpected element fails only at that cast.
     */
    public ValidateParams setOssOptionalFiles(List ossOptionalFiles) {
        this.ossOptionalFiles = ossOptionalFiles;
        return this;
    }
}
