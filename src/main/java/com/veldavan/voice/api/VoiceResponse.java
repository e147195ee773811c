package com.veldavan.voice.api;

/**
 * The verdict on one recording: reason Z7000 ok, Z7006 too short, Z7007 too long, Z7008 too
 * quiet, Z7015 microphone busy; voiceContent is the WAV file, durationMills its length.
 */
public class VoiceResponse {
    public String reason;
    public String msg;
    public String voiceContent;
    public long durationMills;
}
