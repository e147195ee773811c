package wishverify;

/**
 * The state of the item being recorded: its recording's life (started, paused, ended), whether
 * its verdict is in and the next item may follow, and the lip and face frames counted while it
 * is recorded.
 */
public class WishItemStatusTrace {
    /** Kept across resets: the consent is asked only once. */
    public boolean hasScreenPermission;
    public boolean isItemVerifyTriggerStart;
    public boolean isEvidenceLifeEnd = true;
    public boolean isEvidenceLifePause;
    public boolean isRecordEnded;
    public boolean needNextItem;
    public boolean needShowFaceTips;
    public int lipTotalFrames;
    public int lipMoveFrames;
    public int faceDetectedFrames;
    public int lastFaceId = -1;
    public long lipMovementMills;
    public long recordStartMills;
    public long recordStopMills;

    /** Nothing is recorded: a recording may start (whether to tell of a lost face is kept). */
    public void reset() {
        isItemVerifyTriggerStart = false;
        isEvidenceLifeEnd = true;
        isEvidenceLifePause = false;
        isRecordEnded = false;
        needNextItem = false;
        recordStartMills = 0;
        recordStopMills = 0;
    }

    public void clearLipCheck() {
        lipTotalFrames = 0;
        lipMoveFrames = 0;
        faceDetectedFrames = 0;
        lipMovementMills = 0;
    }

    /** The user is done with the item: once its verdict is in, the next item follows. */
    public void finishEvidence() {
        isItemVerifyTriggerStart = false;
        isEvidenceLifeEnd = true;
        needNextItem = true;
    }
}
