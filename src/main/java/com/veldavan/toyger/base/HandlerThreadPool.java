package com.veldavan.toyger.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared by the capture threads.
 */
public class HandlerThreadPool {
    /** MD5 hashes (lower-case hex) of what the capture handed on for verification. */
    public static final List<String> result_image_frame_hash = new CopyOnWriteArrayList<String>();
}
