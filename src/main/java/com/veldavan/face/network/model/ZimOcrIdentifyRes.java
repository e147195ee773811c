package com.veldavan.face.network.model;

/**
 * Answer of OcrDevice: the name and number read from the document image.
 */
public class ZimOcrIdentifyRes {
    public String Code;
    public Result ResultObject;

    public static class Result {
        public String RetCodeSub;
        public String RetMessageSub;
        public OCRInfo OcrInfo;
    }

    public boolean isValid() {
        return "200".equals(Code) && ResultObject != null;
    }
}
