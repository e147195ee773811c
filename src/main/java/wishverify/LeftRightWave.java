package wishverify;

import com.veldavan.wish.widget.VoiceView;

/**
 * The LEFT_RIGHT wave: moves the bars one step along and comes again while the wave runs.
 */
public class LeftRightWave implements Runnable {
    private final VoiceView view;

    public LeftRightWave(VoiceView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (!view.running) {
            return;
        }
        view.shift++;
        view.invalidate();
        view.handler.postDelayed(this, view.duration / view.bars.size());
    }
}
