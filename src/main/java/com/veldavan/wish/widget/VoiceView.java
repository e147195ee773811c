package com.veldavan.wish.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.veldavan.face.camera.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import wishverify.b0;

/**
 * The voice wave shown while recording: bars of the heights given to a(int), in dp, moved by l
 * (UP_DOWN, through wishverify.c0) or by a runnable o posted on n (LEFT_RIGHT, wishverify.d0).
 */
public class VoiceView extends View {
    /** The wave runs. */
    public boolean p;
    public b0 q = b0.UP_DOWN;
    public ValueAnimator l = ValueAnimator.ofFloat(0.3f, 1f, 0.3f);
    /** One wave's duration in ms. */
    public long g = 1000;
    public Runnable o;
    public Handler n = new Handler(Looper.getMainLooper());
    public final List<Integer> bars = new ArrayList<>();
    public float scale = 1f;
    public int shift;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1677FF);
    }

    /** Adds a bar of that height in dp. */
    public void a(int height) {
        bars.add(DisplayUtil.dip2px(getContext(), height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = bars.size();
        if (count == 0) {
            return;
        }
        float step = (float) getWidth() / count;
        float middle = getHeight() / 2f;
        for (int k = 0; k < count; k++) {
            float half = bars.get((k + shift) % count) * scale / 2f;
            canvas.drawRect(k * step + step / 4, middle - half, k * step + step * 3 / 4, middle + half, paint);
        }
    }
}
