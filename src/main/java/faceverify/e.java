package faceverify;

import android.graphics.Bitmap;

import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.toyger.base.algorithm.TGFaceAttr;

import java.util.Map;

/**
 * What one capture produced.
 */
public class e {
    /** The kept face frame, upright. */
    public Bitmap b;
    /** The face image as JPEG. */
    public byte[] c;
    /** Lower-case hex MD5 of c. */
    public String d;
    public TGFaceAttr e;
    public FaceInfo f;
    /** c as base64. */
    public String g;
    /** c encrypted for upload. */
    public byte[] h;
    /** Path of the verify recording, "" when there is none. */
    public String i = "";
    /** The collector's verify content: JSON of ValidateData (UTF-8). */
    public byte[] j;
    /** SHA-256 of j. */
    public byte[] k;
    /** k as lower-case hex. */
    public String l;
    /** OCR images the host handed over (front, back). */
    public byte[] m;
    public byte[] n;
    /** OCR identity and extra info for the result: not filled by the face capture. */
    public OCRInfo o;
    public Map<String, String> p;
}
