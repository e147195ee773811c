package com.veldavan.face.api;

import android.app.Activity;

import java.util.List;

/**
 * UI hooks a host may take over.
 */
public interface IDTUIListener {

    /**
     * Tells the user why the permissions are asked for; true when it was told.
     */
    boolean onPermissionRequest(Activity activity, List<String> permissions, String scene);
}
