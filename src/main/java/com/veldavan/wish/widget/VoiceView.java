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

import wishverify.WaveMode;

/**
 * The voice wave shown while recording: bars of the heights given to addBar, in dp, moved by
 * animator (UP_DOWN, through UpDownWave) or by waveRunnable posted on handler (LEFT_RIGHT,
 * LeftRightWave).
 */
public class VoiceView extends View {
    /** The wave runs. */
    public boolean running;
    public WaveMode mode = WaveMode.UP_DOWN;
    public ValueAnimator animator = ValueAnimator.ofFloat(0.3f, 1f, 0.3f);
    /** One wave's duration in ms. */
    public long duration = 1000;
    public Runnable waveRunnable;
    public Handler handler = new Handler(Looper.getMainLooper());
    public final List<Integer> bars = new ArrayList<>();
    public float scale = 1f;
    public int shift;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1677FF);
    }

    /** Adds a bar of that height in dp. */
    public void addBar(int height) {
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
