/*
 * Turns a press into a start call on the registered callback, and the matching release or cancel
 * into an end call. The holding flag pairs them, so onEndRecord runs only after an onStartRecord
 * that actually ran.
 */
package com.veldavan.wish.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The hold-to-record button: pressing it starts a recording, letting it go ends it.
 */
public class WishRecordView extends TextView {

    public interface RecordCallBack {
        void onStartRecord();

        void onEndRecord();
    }

    private RecordCallBack callBack;
    private boolean holding;

    public WishRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordCallBack(RecordCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press while the view is disabled or has no callback starts nothing and leaves
                // holding false, so the later release calls nothing either.
                if (isEnabled() && callBack != null) {
                    holding = true;
                    setPressed(true);
                    callBack.onStartRecord();
                }
                // Returning true keeps the gesture, so the UP or CANCEL event reaches this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (holding) {
                    holding = false;
                    setPressed(false);
                    callBack.onEndRecord();
                }
                return true;
            default:
                return true;
        }
    }
}
