package wishverify;

import android.animation.ValueAnimator;

import com.veldavan.wish.widget.VoiceView;

/**
 * The UP_DOWN wave: each animation frame scales the bars by the animated value.
 */
public class UpDownWave implements ValueAnimator.AnimatorUpdateListener {
    private final VoiceView view;

    public UpDownWave(VoiceView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.scale = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
