/*
 * Exposes two native message-channel calls from the dttoyger library, loaded once at class
 * initialization.
 */
package com.veldavan.zoloz.toyger.algorithm;

import com.veldavan.face.log.RecordService;

public class Astro
{
    public static native void sub_message_channel_ack(final byte[] data, final long value);
    
    public static native boolean sub_message_channel_init();
    
    static {
        try {
            System.loadLibrary("dttoyger");
        }
        catch (final Throwable tr) {
            // Failure is logged, not rethrown, so native calls then throw UnsatisfiedLinkError.
            RecordService.getInstance().recordException(tr);
        }
    }
}
