/*
 * Provides a default permission-request hook that shows a long toast with the localized
 * permission-request text and returns true.
 */
package com.veldavan.face.ui;

import android.app.Activity;
import android.widget.Toast;

import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.utils.MultiLangUtils;

import java.util.List;

/**
 * The SDK's own UI hooks, used where the host set none.
 */
public class BaseDTUIListener implements IDTUIListener {

    @Override
    public boolean onPermissionRequest(Activity activity, List<String> permissions, String scene) {
        // The permissions and scene arguments are not read, so the same toast appears for every
        // request.
        Toast.makeText(activity, MultiLangUtils.getLanguageValue(activity, R.string.dtf_permission_request_toast,
                "permissionRequestToast"), Toast.LENGTH_LONG).show();
        return true;
    }
}
