package wishverify;

import android.animation.ValueAnimator;

import com.veldavan.wish.widget.VoiceView;

/**
 * The UP_DOWN wave: each animation frame scales the bars by the animated value.
 */
public class c0 implements ValueAnimator.AnimatorUpdateListener {
    private final VoiceView view;

    public c0(VoiceView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.scale = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
