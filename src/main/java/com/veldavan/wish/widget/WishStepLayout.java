/*
 * Shows one equal-width text per step title and colours them in order as steps finish; done counts
 * the steps already coloured.
 */
package com.veldavan.wish.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The steps of a wish in a row; markNextDone marks the next one done.
 */
public class WishStepLayout extends LinearLayout {
    private int done;

    public WishStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStepTitles(List<String> titles) {
        removeAllViews();
        // A new title list starts the count again from the first step.
        done = 0;
        for (String title : titles) {
            TextView step = new TextView(getContext());
            step.setText(title);
            // Width 0 with weight 1 gives every step the same share of the row.
            step.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(step);
        }
    }

    public void markNextDone() {
        // Once every step is coloured, further calls do nothing.
        if (done < getChildCount()) {
            ((TextView) getChildAt(done++)).setTextColor(0xFF1677FF);
        }
    }
}
