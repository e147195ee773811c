package faceverify;

import android.graphics.Bitmap;

import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.toyger.base.algorithm.TGFaceAttr;

import java.util.Map;

/**
 * What one capture produced.
 */
public class CaptureResult {
    /** The kept face frame, upright. */
    public Bitmap faceBitmap;
    /** The face image as JPEG. */
    public byte[] faceJpeg;
    /** Lower-case hex MD5 of faceJpeg. */
    public String faceJpegMd5;
    public TGFaceAttr faceAttr;
    public FaceInfo faceInfo;
    /** faceJpeg as base64. */
    public String faceBase64;
    /** faceJpeg encrypted for upload. */
    public byte[] encryptedFace;
    /** Path of the verify recording, "" when there is none. */
    public String videoPath = "";
    /** The collector's verify content: JSON of ValidateData (UTF-8). */
    public byte[] verifyContent;
    /** SHA-256 of verifyContent. */
    public byte[] verifyContentSig;
    /** verifyContentSig as lower-case hex. */
    public String verifyContentSigHex;
    /** OCR images the host handed over (front, back). */
    public byte[] ocrFront;
    public byte[] ocrBack;
    /** OCR identity and extra info for the result: not filled by the face capture. */
    public OCRInfo ocrInfo;
    public Map<String, String> extInfo;
}
