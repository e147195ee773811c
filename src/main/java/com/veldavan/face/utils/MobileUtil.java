package com.veldavan.face.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.accessibility.AccessibilityManager;

import java.util.Locale;

public class MobileUtil {

    /** The system language alone, e.g. "en" or "zh". */
    public static String getSystemLanguageWithoutRegion() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The device language as the guide page takes it: "TW" / "HK" for traditional Chinese,
     * otherwise the language alone.
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if ("zh".equals(locale.getLanguage()) && ("TW".equals(country) || "HK".equals(country))) {
            return country;
        }
        return locale.getLanguage();
    }

    /** Resources that give the texts in the language lan (e.g. "ja", "zh-TW"). */
    public static Resources createLocalizedResource(Context context, String lan) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(lan));
        return context.createConfigurationContext(configuration).getResources();
    }

    /** True when a screen reader (explore by touch) is on. */
    public static boolean isTalkBackOn(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /** A time in milliseconds as local "HH:mm:ss.SSS" (log form). */
    public static String getFormatTime(long millis) {
        return new java.text.SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new java.util.Date(millis));
    }
}
