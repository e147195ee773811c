package com.veldavan.face.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.veldavan.face.camera.utils.DisplayUtil;

/**
 * The layer above a screen that holds its alert; updateStyle sets its margins.
 */
public class CommAlertOverlay extends FrameLayout {

    public CommAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Padding in dp: left, top, right, bottom. */
    public void updateStyle(int left, int top, int right, int bottom) {
        Context context = getContext();
        setPadding(DisplayUtil.dip2px(context, left), DisplayUtil.dip2px(context, top),
                DisplayUtil.dip2px(context, right), DisplayUtil.dip2px(context, bottom));
    }
}
