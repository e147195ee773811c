package wishverify;

/**
 * How the voice wave moves: the bars grow and shrink together, or the wave runs sideways.
 */
public enum WaveMode {
    UP_DOWN,
    LEFT_RIGHT
}
