package com.veldavan.face.utils;

/**
 * Checks by class name that each flow's classes are in the program (not left out or renamed by
 * obfuscation). Each check returns the missing names joined by ";", or "" when all are there.
 */
public class ProguardCheckUtil {

    /** The face algorithm's class (reached by name from its native library) and the face screen's classes. */
    private static final String[] FACE_CLASSES = {"com.veldavan.zoloz.toyger.algorithm.Astro", "com.veldavan.face.ui.ToygerActivity",
            "com.veldavan.face.ui.toyger.FaceShowPresenter", "com.veldavan.face.ui.toyger.FaceShowFragment"};

    private static final String[] WISH_CLASSES = {"com.veldavan.wish.ui.WishFragment", "com.veldavan.wish.ui.WishShowPresenter"};

    public static final String OCR_FACADE = "com.veldavan.face.ocr.verify.DTFOcrFacade";

    public static final String NFC_FACADE = "com.veldavan.face.nfc.verify.DTFNfcFacade";

    public static String checkFaceClass() {
        return check(FACE_CLASSES);
    }

    public static String checkWishClass() {
        return check(WISH_CLASSES);
    }

    public static String checkOcrClass() {
        return check(OCR_FACADE);
    }

    public static String checkJinlianClass() {
        return check(NFC_FACADE);
    }

    private static String check(String... names) {
        StringBuilder notFound = new StringBuilder();
        for (String name : names) {
            try {
                Class.forName(name);
            } catch (Throwable e) {
                notFound.append(name).append(";");
            }
        }
        return notFound.toString();
    }
}
