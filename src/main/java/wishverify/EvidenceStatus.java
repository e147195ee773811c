package wishverify;

import com.veldavan.voice.api.VoiceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * What the wish flow has gathered: the items' responses (VoiceResponse or WishResponse), their
 * total length, and whether the list is complete, the last screen recording is final, and the
 * verify and evidence uploads succeeded. Callers lock on the object.
 */
public class EvidenceStatus {
    public List responses = new ArrayList();
    public long totalTimeMills;
    public boolean verifySuccess;
    public boolean evidenceSuccess;
    public boolean isWishListComplete;
    public boolean isRealResponseBack;
    private boolean forced;

    /** The upload may start: every item is recorded and its recording is final, or forced. */
    public synchronized boolean canGoToVerify() {
        return forced || (isWishListComplete && isRealResponseBack);
    }

    public synchronized boolean isRealResponseBack() {
        return isRealResponseBack;
    }

    public synchronized boolean isWishListComplete() {
        return isWishListComplete;
    }

    /** Lets the upload go on without waiting any longer. */
    public synchronized void forceReady(boolean force) {
        forced = force;
    }

    @SuppressWarnings("unchecked")
    public synchronized void addResponse(VoiceResponse response) {
        responses.add(response);
        totalTimeMills += response.durationMills;
    }
}
