package wishverify;

import com.veldavan.wish.widget.VoiceView;

/**
 * The LEFT_RIGHT wave: moves the bars one step along and comes again while the wave runs.
 */
public class d0 implements Runnable {
    private final VoiceView view;

    public d0(VoiceView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (!view.p) {
            return;
        }
        view.shift++;
        view.invalidate();
        view.n.postDelayed(this, view.g / view.bars.size());
    }
}
