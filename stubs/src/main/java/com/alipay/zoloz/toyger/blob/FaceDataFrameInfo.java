// Stand-in for the device-risk SDK's frame info holder (outside code): only the shared cache field.
package com.alipay.zoloz.toyger.blob;

public class FaceDataFrameInfo {
    public static volatile String info_cache;
}
