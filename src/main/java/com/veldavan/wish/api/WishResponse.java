package com.veldavan.wish.api;

import com.veldavan.voice.api.VoiceResponse;

/**
 * The verdict on one item of the screen evidence: the voice's, plus the screen recording (MP4).
 */
public class WishResponse extends VoiceResponse {
    public String evidenceContent;
}
