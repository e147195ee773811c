/*
 * Plays the wish flow through ExampleHost.run with the records wishAudio, wishSplit and wishScreen
 * and a list of user choices. The tests then check the transcript for the wish items shown, the
 * hold events, the boxes and the final result line. Lines are matched whole with contains, indexOf
 * and frequency, so each expected string must equal a transcript line exactly.
 */
package com.veldavan.wish.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import example.ExampleHost;

/**
 * The wish flow's jobs, each played by the example host from DTFaceFacade through the loading
 * screen to the wish screen (WishFragment and WishShowPresenter) against the cloud stand-in,
 * whose wishAudio record asks for two items in audio mode and wishScreen for screen evidence.
 */
@RunWith(RobolectricTestRunner.class)
public class WishFlowTest {
    /**
     * Exact transcript lines for the record's two items; seeing SECOND_ITEM means the first item
     * was accepted.
     */
    private static final String FIRST_ITEM = "wish item: I, Alice Marin, agree to this contract.";
    private static final String SECOND_ITEM = "wish item: I have read it myself.";

    /**
     * The flow's outcome is always the last transcript line.
     */
    private static String result(List<String> transcript) {
        return transcript.get(transcript.size() - 1);
    }

    @Test
    public void audioModeRecordsEachItemAndPasses() throws Exception {
        List<String> transcript = ExampleHost.run("wishAudio", "agree,grant");
        assertTrue(transcript.toString(), transcript.contains(
                "permissions asked: [android.permission.CAMERA, android.permission.RECORD_AUDIO] -> grant"));
        assertTrue(transcript.toString(), transcript.contains(SECOND_ITEM));
        // Two holds, one for each item.
        assertEquals(transcript.toString(), 2, Collections.frequency(transcript, "wish: hold (hold)"));
        assertEquals(transcript.toString(), "result: Z5120", result(transcript));
    }

    @Test
    public void twoWishesOfOneItemEachAreRecordedInTurnAndPass() throws Exception {
        List<String> transcript = ExampleHost.run("wishSplit", "agree,grant");
        // SECOND_ITEM appearing shows that the second wish ran after the first one passed.
        assertTrue(transcript.toString(), transcript.contains(SECOND_ITEM));
        assertEquals(transcript.toString(), "result: Z5120", result(transcript));
    }

    @Test
    public void screenEvidenceWithConsentPasses() throws Exception {
        List<String> transcript = ExampleHost.run("wishScreen", "agree,grant,allow");
        assertTrue(transcript.toString(), transcript.contains("screen: screen-capture consent -> allow"));
        assertTrue(transcript.toString(), transcript.contains(SECOND_ITEM));
        assertEquals(transcript.toString(), "result: Z5120", result(transcript));
    }

    @Test
    public void refusedScreenConsentEndsWithZ1031() throws Exception {
        // "deny" refuses screen capture, and "ok" dismisses the box that follows.
        List<String> transcript = ExampleHost.run("wishScreen", "agree,grant,deny,ok");
        assertEquals(transcript.toString(), "result: Z1031", result(transcript));
    }

    @Test
    public void releasingTooEarlyShowsTheTooShortBoxAndTheItemAgain() throws Exception {
        List<String> transcript = ExampleHost.run("wishAudio", "agree,grant,short,ok");
        // indexOf gives -1 if the box never appeared, which fails the box > 0 check.
        int box = transcript.indexOf("wish box: The recording is too short. Please record it again.");
        assertTrue(transcript.toString(), box > 0 && box < transcript.indexOf(SECOND_ITEM));
        // The line right after the box is a new hold, so the same item is recorded again.
        assertEquals(transcript.toString(), "wish: hold (hold)", transcript.get(box + 1));
        assertEquals(transcript.toString(), "result: Z5120", result(transcript));
    }

    @Test
    public void silenceShowsTheTooQuietBox() throws Exception {
        List<String> transcript = ExampleHost.run("wishAudio", "agree,grant,silent,ok");
        assertTrue(transcript.toString(), transcript.contains("wish box: Your voice is too quiet. Please speak louder."));
    }

    @Test
    public void theFaceLeavingTheFrameResetsTheWishList() throws Exception {
        List<String> transcript = ExampleHost.run("wishAudio", "agree,grant,hold,leave,ok");
        // The leave comes after the second item, and FIRST_ITEM appearing later shows the list
        // started again from the top.
        int left = transcript.indexOf("wish: hold (leave)");
        assertTrue(transcript.toString(), left > transcript.indexOf(SECOND_ITEM));
        assertTrue(transcript.toString(), transcript.subList(left, transcript.size()).contains(FIRST_ITEM));
        assertTrue(transcript.toString(), transcript.contains("wish box: Please keep your face in the frame."));
    }

    @Test
    public void closeAsksInTheWishExitBoxThenEndsWithZ1008() throws Exception {
        List<String> transcript = ExampleHost.run("wishAudio", "agree,grant,close,ok");
        // Closing shows the wish exit box titled "Exit verification?", and "ok" confirms it.
        assertTrue(transcript.toString(), transcript.contains("screen: message box \"Exit verification?\" -> ok"));
        assertEquals(transcript.toString(), "result: Z1008", result(transcript));
    }
}
