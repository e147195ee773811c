/*
 * Shared base for SDK screens that applies status-bar styling, the configured customer language,
 * intent extras for fragments and runtime camera or audio permission checks.
 * checkAndRequestPermissions gathers the ungranted permissions named by needCameraPermission and
 * needAudioPermission and requests them with code 1001. onRequestPermissionsResult then passes the
 * still-denied ones to onRequestPermissionsEnd, which subclasses override.
 */
package com.veldavan.face.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.camera.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the SDK's screens: the status-bar flags, the host's language, the biz extras handed to
 * fragments and the runtime permissions (camera and, when {@link #needAudioPermission()}, audio).
 */
public class FaceBaseActivity extends Activity {

    private static final int PERMISSION_REQUEST_CODE = 1001;

    protected boolean needTransparentBar = false;
    protected boolean isActivityLight = false;
    protected boolean isActivityImmersive = false;
    protected boolean hasKeyboard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four bar flags are read here, so a subclass must assign them before calling
        // super.onCreate.
        if (needTransparentBar) {
            DisplayUtil.fixStatusBar(getWindow(), isActivityImmersive, isActivityLight, hasKeyboard, needTransparentBar);
        }
    }

    /**
     * Applies the host's language (ToygerConfig's customer language) to this screen's resources.
     */
    protected void resetLanguage(boolean reset) {
        String lan = ToygerConfig.getInstance().getCustomerLan();
        // Nothing changes when reset is false or no customer language is set. Otherwise a tag such
        // as "en" replaces the current locale.
        if (!reset || TextUtils.isEmpty(lan)) {
            return;
        }
        Configuration config = getResources().getConfiguration();
        config.setLocale(Locale.forLanguageTag(lan));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    protected Bundle getBizExtras(Intent intent) {
        Bundle bundle = new Bundle();
        // Every intent extra goes into a new Bundle. A null intent or an intent without extras
        // gives an empty Bundle.
        if (intent != null && intent.getExtras() != null) {
            bundle.putAll(intent.getExtras());
        }
        return bundle;
    }

    public boolean needCameraPermission() {
        return true;
    }

    public boolean needAudioPermission() {
        return false;
    }

    protected List<String> genUnGrantedToygerPermissions() {
        List<String> needed = new ArrayList<>();
        if (needCameraPermission()) {
            needed.add(Manifest.permission.CAMERA);
        }
        if (needAudioPermission()) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        // Only permissions not yet granted are kept. For example, with camera granted and audio
        // needed, the result is just RECORD_AUDIO.
        List<String> unGranted = new ArrayList<>();
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                unGranted.add(permission);
            }
        }
        return unGranted;
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones and answers
     * through {@link #onRequestPermissionsEnd(List)}.
     */
    public boolean checkAndRequestPermissions() {
        List<String> unGranted = genUnGrantedToygerPermissions();
        if (unGranted.isEmpty()) {
            return true;
        }
        requestPermissions(unGranted.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored, so only requests made by
        // checkAndRequestPermissions reach onRequestPermissionsEnd.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        // Permissions and grantResults are matched by index. Empty arrays pass an empty denied
        // list on.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        onRequestPermissionsEnd(denied);
    }

    /**
     * Called after a permission request with the permissions still denied (empty when all were
     * granted).
     */
    public void onRequestPermissionsEnd(List<String> unauthorizedPermissions) {
    }

    /**
     * Opens this app's system details page, where the user can grant permissions by hand.
     */
    protected void gotoAPPSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
