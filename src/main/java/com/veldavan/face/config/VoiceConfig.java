package com.veldavan.face.config;

/**
 * How the wish flow records the voice: the microphone settings, the quietest volume that counts
 * as speech and the limits, in seconds, of all items' recordings together.
 */
public class VoiceConfig {
    public Coll coll;

    public Coll getColl() {
        return coll;
    }

    public static class Coll {
        public int channelNum;
        /** Bits per sample. */
        public int sampleBit;
        /** Samples per second. */
        public int sampleFreq;
        /** Volume in dB (relative to full scale + 90) below which a recording is too quiet. */
        public int minDb;
        public int minTime;
        public int maxTime;
    }
}
