package faceverify;

import com.veldavan.face.ToygerPresenter;
import com.veldavan.face.ZIMFinallImage;

/**
 * Cleans up after a capture screen is gone: the algorithm parameters of the session and the
 * kept frame.
 */
public class CaptureCleanup implements Runnable {
    private final ToygerPresenter presenter;

    public CaptureCleanup(ToygerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.algorithmParams.clear();
        ZIMFinallImage.getInstance().clean();
    }
}
