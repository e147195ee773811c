/*
 * True for null or zero length; a string of spaces counts as non-empty.
 */
package com.veldavan.face.utils;

public class StringUtil {

    public static boolean isNullorEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
