package faceverify;

import com.veldavan.face.ToygerPresenter;
import com.veldavan.face.ZIMFinallImage;

/**
 * Cleans up after a capture screen is gone: the algorithm parameters of the session and the
 * kept frame.
 */
public class b implements Runnable {
    private final ToygerPresenter presenter;

    public b(ToygerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.n.clear();
        ZIMFinallImage.getInstance().clean();
    }
}
