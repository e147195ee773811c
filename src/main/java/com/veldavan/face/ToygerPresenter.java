package com.veldavan.face;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.veldavan.face.camera.CameraSurfaceView;
import com.veldavan.face.camera.ICameraCallback;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.Blob;
import com.veldavan.face.network.model.BlobElem;
import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.network.model.Meta;
import com.veldavan.face.network.model.ValidateData;
import com.veldavan.face.photinus.PhotinusHelper;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.toyger.base.algorithm.TGFaceAttr;
import com.veldavan.toyger.base.face.ToygerFaceService;

import java.io.File;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import faceverify.CaptureResult;
import faceverify.CaptureFiles;
import faceverify.ChameleonFrames;

/**
 * The capture: takes each preview frame, has the face algorithm judge it and tells the face
 * screen through its uiHandler: 901 preview size (arg1 width, arg2 height), 923 preview began,
 * 925 crop rectangle (obj Rect, arg1/arg2 frame size), 904 tips (arg1 tip code, arg2 action),
 * 911/912/924/917 the colour flash (begin, arg1 colour, end, interrupted), 913 capture ended and
 * 902 face complete once the results are in captureResult and captureFiles. The face screen resets
 * the fields between sessions; CaptureStarter starts a capture.
 */
public class ToygerPresenter implements ICameraCallback {
    private static final ToygerPresenter INSTANCE = new ToygerPresenter();

    public volatile WorkState workState = WorkState.INIT;
    public volatile ToygerFaceService faceService;
    /** JPEG frames of the verify recording. */
    public CopyOnWriteArrayList<byte[]> videoFrames = new CopyOnWriteArrayList<byte[]>();
    /** The latest fine NV21 frames, as many as extra images are asked for. */
    public CopyOnWriteArrayList<byte[]> extraFrames = new CopyOnWriteArrayList<byte[]>();
    public volatile Handler uiHandler;
    /** The application context of the capture. */
    public Context context;
    /** The face service runs. */
    public boolean faceServiceRunning;
    /** Released: frames are ignored. */
    public volatile boolean released = true;
    /** The colour flash runs. */
    public boolean photinusRunning;
    /** The colour flash is done. */
    public boolean photinusDone;
    public CaptureResult captureResult = new CaptureResult();
    public ChameleonFrames chameleonFrames;
    public PhotinusHelper photinusHelper;
    public CaptureFiles captureFiles;
    /** The last tip sent: {code, action, retry count}. */
    public int[] lastTip;
    public CameraSurfaceView surfaceView;
    /**
     * Algorithm parameters; algorithmParamsSent false means they changed and go to the face service
     * again.
     */
    public Map<String, Object> algorithmParams = Collections.synchronizedMap(new HashMap<String, Object>());
    public boolean algorithmParamsSent;
    /** The capture has ended (913 and 902 sent). */
    public AtomicBoolean completed = new AtomicBoolean(false);
    /** The crop rectangle has been sent. */
    public boolean cropSent;
    /** The colour flash is on. */
    public boolean photinusEnabled;
    /** Retry count. */
    public int retryCount;
    /** The first frame is still to come (901 and 923 pending). */
    public boolean firstFramePending;
    /** Video evidence is on. */
    public boolean videoEnabled;
    /**
     * The wish flow (holdForWish): no capture completes while the items are recorded, and every
     * fine frame's tip (904) carries "lipMovement" and "faceID" in its data.
     */
    public volatile boolean wishHold;
    /** An item is being recorded: the face image is kept from these frames. */
    public volatile boolean wishRecording;
    private boolean wishFaceKept;

    public static ToygerPresenter getInstance() {
        return INSTANCE;
    }

    public void clearList(CopyOnWriteArrayList<?> list) {
        if (list != null) {
            list.clear();
        }
    }

    /** Hands the result to the host. */
    public void sendResult(String code, String responseData) {
        setWorkState(WorkState.RET);
        ToygerConfig.getInstance().exitFlowVerify(code, responseData);
    }

    /** Starts (true) or leaves out (false) the wish flow's hold for the coming capture. */
    public void holdForWish(boolean hold) {
        wishHold = hold;
        wishRecording = false;
        wishFaceKept = false;
    }

    /** Returns the state it replaces. */
    public synchronized WorkState setWorkState(WorkState state) {
        WorkState previous = workState;
        workState = state;
        return previous;
    }

    @Override
    public void onPreviewFrame(byte[] nv21, int width, int height, int rotation) {
        Handler handler = uiHandler;
        if (handler == null || released) {
            return;
        }
        if (firstFramePending) {
            firstFramePending = false;
            boolean turned = rotation % 180 != 0;
            send(handler, 901, turned ? height : width, turned ? width : height, null);
            send(handler, 923, 0, 0, null);
        }
        if (!cropSent) {
            cropSent = true;
            send(handler, 925, width, height, new Rect(0, 0, width - 1, height - 1));
        }
        ToygerFaceService service = faceService;
        WorkState state = workState;
        if (!faceServiceRunning || service == null || completed.get() || (state != WorkState.INIT && state != WorkState.PHOTINUS)) {
            return;
        }
        if (!algorithmParamsSent) {
            algorithmParamsSent = true;
            service.config(JSON.toJSONString(algorithmParams));
        }
        int[] judged = service.process(nv21, width, height);
        int tip = judged[ToygerFaceService.TIP];
        ZIMFinallImage.getInstance().addAttr(tip, judged[ToygerFaceService.QUALITY]);
        if (videoEnabled && videoFrames.size() < ToygerConfig.getInstance().getCaptureFrameLimit()) {
            byte[] jpeg = ZIMFinallImage.jpeg(nv21, width, height, rotation);
            if (jpeg != null) {
                videoFrames.add(jpeg);
            }
        }
        if (photinusRunning) {
            onPhotinusFrame(handler, service, tip, nv21, width, height, rotation);
            return;
        }
        if (wishHold && tip == 0) {
            Bundle lips = new Bundle();
            lips.putBoolean("lipMovement", judged[ToygerFaceService.LIP] == 1);
            lips.putInt("faceID", 0);
            lastTip = new int[]{tip, 0, retryCount};
            Message message = Message.obtain(handler, 904, tip, 0);
            message.setData(lips);
            handler.sendMessage(message);
        } else {
            tip(handler, tip, 0);
        }
        if (tip != 0) {
            extraFrames.clear();
            return;
        }
        int extraImages = ToygerConfig.getInstance().getOptionalImageCount();
        if (extraImages > 0) {
            extraFrames.add(nv21.clone());
            while (extraFrames.size() > extraImages) {
                extraFrames.remove(0);
            }
        }
        if (chameleonFrames != null && chameleonFrames.hasRoom()) {
            chameleonFrames.add(ZIMFinallImage.jpeg(nv21, width, height, rotation), judged[ToygerFaceService.QUALITY]);
        }
        if (judged[ToygerFaceService.COMPLETE] == 1 && wishHold) {
            if (wishRecording) {
                keepBestFrame(service, rotation);
                wishFaceKept = true;
            }
        } else if (judged[ToygerFaceService.COMPLETE] == 1) {
            if (!wishFaceKept) {
                keepBestFrame(service, rotation);
            }
            if (photinusEnabled && !photinusDone) {
                photinusRunning = true;
                photinusHelper = new PhotinusHelper(context);
                setWorkState(WorkState.PHOTINUS);
                tip(handler, 100, 6);
                send(handler, 911, 0, 0, null);
            } else {
                complete(handler);
            }
        }
    }

    /** During the colour flash only a lost face matters: it interrupts the flash and the capture starts over. */
    private void onPhotinusFrame(Handler handler, ToygerFaceService service, int tip, byte[] nv21, int width,
                                 int height, int rotation) {
        PhotinusHelper helper = photinusHelper;
        if (tip == 1) {
            helper.discard();
            photinusHelper = null;
            photinusRunning = false;
            service.reset();
            setWorkState(WorkState.INIT);
            send(handler, 917, 0, 0, null);
            tip(handler, tip, 0);
            return;
        }
        int colour = helper.nextFrame(nv21, width, height, rotation);
        if (colour != 0) {
            send(handler, 912, colour, 0, null);
        }
        if (helper.isDone()) {
            photinusRunning = false;
            photinusDone = true;
            captureFiles.writeRecording(helper.getVideoFile(), helper.getFrames(), "photinusVideoFileId");
            File meta = helper.writeMeta();
            if (meta != null) {
                captureFiles.addMetaFile(meta, "photinusMetadataFileId");
            }
            send(handler, 924, 0, 0, null);
            complete(handler);
        }
    }

    private void keepBestFrame(ToygerFaceService service, int rotation) {
        int[] info = service.getBestInfo();
        ZIMFinallImage image = ZIMFinallImage.getInstance();
        image.bitmap = null;
        image.width = info[ToygerFaceService.BEST_WIDTH];
        image.height = info[ToygerFaceService.BEST_HEIGHT];
        image.rotation = rotation;
        image.nv21 = service.getBestFrame();
        TGFaceAttr attr = new TGFaceAttr();
        attr.faceRegion = new Rect(info[ToygerFaceService.BEST_LEFT], info[ToygerFaceService.BEST_TOP],
                info[ToygerFaceService.BEST_RIGHT], info[ToygerFaceService.BEST_BOTTOM]);
        attr.confidence = info[ToygerFaceService.BEST_CONFIDENCE] / 100f;
        attr.quality = info[ToygerFaceService.BEST_QUALITY];
        captureResult.faceAttr = attr;
    }

    private void complete(Handler handler) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        setWorkState(WorkState.FACE_COMPLETED);
        if (surfaceView != null) {
            surfaceView.setCameraCallback(null);
        }
        try {
            makeResults();
        } catch (Exception ex) {
            RecordService.getInstance().recordException(ex);
        }
        send(handler, 913, 0, 0, null);
        send(handler, 902, 0, 0, null);
    }

    /**
     * Fills captureResult (face image and its attributes, verify content, recording) and
     * captureFiles (extra images).
     */
    private void makeResults() throws Exception {
        ZIMFinallImage image = ZIMFinallImage.getInstance();
        CaptureResult result = captureResult;
        byte[] jpeg = ZIMFinallImage.jpeg(image.nv21, image.width, image.height, image.rotation);
        result.faceJpeg = jpeg;
        result.faceBitmap = image.getBitmap();
        if (jpeg != null) {
            result.faceJpegMd5 = hex(MessageDigest.getInstance("MD5").digest(jpeg));
            result.faceBase64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
            if (ToygerConfig.getInstance().isNeedEncryption()) {
                result.encryptedFace = encrypt(jpeg);
            }
        }
        FaceInfo faceInfo = new FaceInfo();
        faceInfo.rect = result.faceAttr.faceRegion;
        faceInfo.confidence = result.faceAttr.confidence;
        faceInfo.feaVersion = "1.0";
        result.faceInfo = faceInfo;
        List<byte[]> ocr = ToygerConfig.getInstance().getOcrBitmaps();
        if (ocr != null && ocr.size() > 0) {
            result.ocrFront = ocr.get(0);
            result.ocrBack = ocr.size() > 1 ? ocr.get(1) : null;
        }

        result.verifyContent = JSON.toJSONString(content(faceInfo, result.faceAttr.quality)).getBytes("UTF-8");
        result.verifyContentSig = MessageDigest.getInstance("SHA-256").digest(result.verifyContent);
        result.verifyContentSigHex = hex(result.verifyContentSig);

        if (ToygerConfig.getInstance().getOptionalImageCount() > 0) {
            captureFiles.makeExtraImages(new ArrayList<byte[]>(extraFrames), image.width, image.height, image.rotation, retryCount);
        }
        if (videoEnabled) {
            result.videoPath = captureFiles.writeRecording(new File(context.getCacheDir(), "dtf/verifyvideo.zip"), new ArrayList<byte[]>(videoFrames), "verifyvideo");
        }
    }

    /** The collector's verify content: the face image (as its OSS object name) and its score. */
    private ValidateData content(FaceInfo faceInfo, float quality) {
        OSSConfig ossConfig = ToygerConfig.getInstance().getOSSConfig();
        BlobElem face = new BlobElem();
        face.type = "face";
        face.subType = "Pano";
        face.idx = 0;
        face.version = "1.0";
        face.content = ossConfig != null ? ossConfig.FileNamePrefix + "_0.jpeg" : "";
        face.faceInfos = Collections.singletonList(faceInfo);
        ValidateData data = new ValidateData();
        data.blob = new Blob();
        data.blob.blobVersion = "1.0";
        data.blob.blobElem = new BlobElem[]{face};
        data.meta = new Meta();
        data.meta.serialize = 1;
        data.meta.type = "zface";
        data.meta.score = new HashMap<String, String>();
        data.meta.score.put("quality", String.valueOf(quality));
        data.meta.collectInfo = new HashMap<String, Object>();
        return data;
    }

    /**
     * The face image sealed for upload: a fresh AES key wrapped with the public key of the asset
     * bid-log-key-public.key (base64 X.509), as [key length (2 bytes)][wrapped key][12-byte
     * IV][AES-GCM cipher text]. Null without the key.
     */
    private byte[] encrypt(byte[] jpeg) throws Exception {
        String keyText = MiscUtil.readAssetsFile(context, "bid-log-key-public.key");
        if (keyText == null) {
            RecordService.getInstance().recordEvent(4, "encryptFaceImage", "errMsg", "no public key");
            return null;
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(keyText.trim(), Base64.DEFAULT)));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] wrapped = rsa.doFinal(key.getEncoded());
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(jpeg);
        byte[] out = new byte[2 + wrapped.length + iv.length + sealed.length];
        out[0] = (byte) (wrapped.length >> 8);
        out[1] = (byte) wrapped.length;
        System.arraycopy(wrapped, 0, out, 2, wrapped.length);
        System.arraycopy(iv, 0, out, 2 + wrapped.length, iv.length);
        System.arraycopy(sealed, 0, out, 2 + wrapped.length + iv.length, sealed.length);
        return out;
    }

    /** Sends a tip when it differs from the last one sent, and again after a retry. */
    private void tip(Handler handler, int code, int action) {
        int[] last = lastTip;
        if (last != null && last[0] == code && last[1] == action && last[2] == retryCount) {
            return;
        }
        lastTip = new int[]{code, action, retryCount};
        send(handler, 904, code, action, null);
    }

    private static void send(Handler handler, int what, int arg1, int arg2, Object obj) {
        Message message = Message.obtain(handler, what, arg1, arg2, obj);
        handler.sendMessage(message);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format("%02x", value));
        }
        return text.toString();
    }
}
