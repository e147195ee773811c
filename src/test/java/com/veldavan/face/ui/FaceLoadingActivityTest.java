/*
 * Plays the start of the flow through ExampleHost.run, given a record name and comma-separated
 * user choices, and checks the returned transcript. The checks are whether a screen line appeared
 * and which result line came last. Each test covers one way the start can end.
 */
package com.veldavan.face.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import example.ExampleHost;

/**
 * The start's jobs, each played by the example host through DTFaceFacade and FaceLoadingActivity
 * against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLoadingActivityTest {

    /**
     * The outcome is always the transcript's last line; an empty transcript would throw
     * IndexOutOfBoundsException.
     */
    private static String result(List<String> transcript) {
        return transcript.get(transcript.size() - 1);
    }

    /**
     * Matches by prefix, so "screen: message box" counts any box, whatever its title.
     */
    private static boolean reached(List<String> transcript, String screen) {
        for (String line : transcript) {
            if (line.startsWith(screen)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void closingTheGuidePageEndsWithZ1009AfterTheExitBox() throws Exception {
        List<String> transcript = ExampleHost.run("facePass", "close,ok");
        assertTrue(transcript.toString(), reached(transcript, "screen: message box"));
        assertEquals("result: Z1009", result(transcript));
    }

    @Test
    public void backEndsWithZ1008AfterTheExitBox() throws Exception {
        List<String> transcript = ExampleHost.run("facePass", "back,ok");
        assertTrue(transcript.toString(), reached(transcript, "screen: message box"));
        assertEquals("result: Z1008", result(transcript));
    }

    @Test
    public void refusedPermissionsEndWithZ1019WhenTheBoxIsCancelled() throws Exception {
        List<String> transcript = ExampleHost.run("facePass", "agree,refuse,cancel");
        assertTrue(transcript.toString(), reached(transcript, "screen: message box"));
        assertEquals("result: Z1019", result(transcript));
    }

    @Test
    public void theServersCodeEndsAnUnknownOrClosedCertify() throws Exception {
        // An unknown record and a closed certify end with the server's own code, "400" or "2003",
        // rather than a Z code.
        assertEquals("result: 400", result(ExampleHost.run("nobody", "")));
        assertEquals("result: 2003", result(ExampleHost.run("closedCert", "")));
    }

    @Test
    public void aDeviceWithoutAFrontCameraEndsWithZ1018() throws Exception {
        assertEquals("result: Z1018", result(ExampleHost.run("facePass", "nocamera")));
    }

    @Test
    public void withoutTheCloudServiceTheStartEndsWithZ1012() throws Exception {
        assertEquals("result: Z1012", result(ExampleHost.run("facePass", "offline")));
    }

    @Test
    public void ocrAndNfcEndAtOnceWithoutTheirModules() throws Exception {
        // Neither module is present, so each flow ends at once with its own code: A4003 for OCR,
        // A4004 for NFC.
        List<String> ocr = ExampleHost.run("ocrFace", "");
        assertEquals("result: A4003", result(ocr));
        assertEquals("result: A4004", result(ExampleHost.run("nfcRead", "")));
    }
}
