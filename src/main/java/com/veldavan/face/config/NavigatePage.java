/*
 * Bound from a navi object, which appears both in the client config and in the solution config;
 * enable and needRareCharUi read false when absent.
 */
package com.veldavan.face.config;

/**
 * The guide page shown before capture.
 */
public class NavigatePage {
    public String url;
    public boolean enable;
    public boolean needRareCharUi;

    public String getUrl() {
        return url;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isNeedRareCharUi() {
        return needRareCharUi;
    }
}
