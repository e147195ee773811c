/*
 * Reads and writes boolean flags in a private shared-preferences file named by NAME.
 */
package com.veldavan.face.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavan.face.ToygerConfig;

/**
 * The SDK's small settings store, kept in the verification context's shared preferences.
 */
public class LocalPreferencesUtil {
    private static final String NAME = "dtf_local_preferences";

    /**
     * ToygerConfig must already hold a context.
     */
    private static SharedPreferences preferences() {
        return ToygerConfig.getInstance().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, yet a later read in this process sees the new
        // value at once.
        preferences().edit().putBoolean(key, value).apply();
    }
}
