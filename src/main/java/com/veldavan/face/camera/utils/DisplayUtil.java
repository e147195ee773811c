/*
 * Static helpers for screen facts and window styling. getRotation turns the display's Surface
 * rotation constant into degrees for the camera orientation math. dip2px converts
 * density-independent pixels to pixels. fixStatusBar combines window flags with system UI flags.
 */
package com.veldavan.face.camera.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.veldavan.face.ToygerConfig;

public class DisplayUtil {

    /** The screen's rotation in degrees (0, 90, 180, 270); a null context means the SDK's context. */
    public static int getRotation(Context context) {
        // A null context falls back to the context held by ToygerConfig.
        if (context == null) {
            context = ToygerConfig.getInstance().getContext();
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0, and any value not listed above, maps to 0.
            default:
                return 0;
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at a density of 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets the status bar: transparent (drawn over when immersive), dark icons when light, and the
     * window resized for a soft keyboard when hasKeyboard.
     */
    public static void fixStatusBar(Window window, boolean immersive, boolean light, boolean hasKeyboard, boolean transparent) {
        // LAYOUT_STABLE is always set, so the layout does not shift when the system bars change.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (transparent || immersive) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (immersive) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // This replaces the decor view's whole system UI visibility with these flags, so flags set
        // there earlier are cleared.
        window.getDecorView().setSystemUiVisibility(flags);
        // When hasKeyboard is false, the window's soft input mode is left as it was.
        if (hasKeyboard) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
