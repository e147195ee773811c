/*
 * Draws a quarter arc that turns around the view. The animator runs a start angle from 0 to 360
 * degrees, and each update invalidates the view, so onDraw redraws the arc at the new angle.
 */
package com.veldavan.wish.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A turning arc around the record button; animator turns it.
 */
public class RecordingProgress extends View {
    public ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public RecordingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xFF1677FF);
        animator.setDuration(1500);
        // The arc makes one full turn every 1500 ms and repeats until the animator is stopped.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box is inset by 3 px, half the 6 px stroke, so the stroke stays inside the view; a
        // 100 by 100 view gives a box from 3 to 97.
        bounds.set(3, 3, getWidth() - 3, getHeight() - 3);
        canvas.drawArc(bounds, (Float) animator.getAnimatedValue(), 90, false, paint);
    }
}
