/*
 * Returns the version string of the fastjson library in use.
 */
package com.veldavan.face.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtil {
    public static String getFastjsonVersion() {
        return JSON.VERSION;
    }
}
