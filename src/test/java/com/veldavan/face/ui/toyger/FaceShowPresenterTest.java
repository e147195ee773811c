package com.veldavan.face.ui.toyger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.ui.ToygerActivity;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.verify.IFlowCheck;
import com.veldavan.face.verify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import example.ExampleHost;

/**
 * The face screen's jobs, each played by the example host from DTFaceFacade through the loading
 * screen to ToygerActivity and FaceShowPresenter, against the cloud stand-in, with the camera
 * showing the scene the choices name.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceShowPresenterTest {

    private static String result(List<String> transcript) {
        return transcript.get(transcript.size() - 1);
    }

    private static int count(List<String> transcript, String start) {
        int n = 0;
        for (String line : transcript) {
            if (line.startsWith(start)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theReferenceFacePassesAndTheResponseHoldsItsImage() throws Exception {
        List<String> transcript = ExampleHost.run("facePass", "agree,grant");
        assertEquals(transcript.toString(), 1, count(transcript, "permissions asked: [android.permission.CAMERA] -> grant"));
        assertEquals(transcript.toString(), 1, count(transcript, "screen: face (camera shows alice)"));
        assertEquals(transcript.toString(), 1, count(transcript, "face image: "));
        assertEquals(transcript.toString(), 1, count(transcript, "uploaded: [_0.jpeg]"));
        assertEquals(transcript.toString(), 1, count(transcript,
                "language packs fetched: [DTF_DOC_EN_v000001.json, DTF_FACE_EN_v000001.json, DTF_GUIDE_EN_v000001.json]"));
        assertEquals("result: Z5120", result(transcript));
    }

    /**
     * Colour flash, chameleon frames and the spoken tips' file from the protocol, recording and
     * extra images from the host.
     */
    @Test
    public void everyCaptureSwitchReachesTheUpload() throws Exception {
        List<String> transcript = ExampleHost.run("faceAll", "video,images,audio");
        assertEquals(transcript.toString(), 1, count(transcript, "spoken tips fetched: [dtf_integrity.mp3]"));
        String uploaded = transcript.get(transcript.size() - 2);
        for (String name : new String[]{"_0.jpeg", "_colorvideo.zip", "_colorinfo.json", "chameleon_0.jpeg", "_verifyvideo.zip", "_face1.jpeg", "_face2.jpeg"}) {
            assertTrue(uploaded, uploaded.startsWith("uploaded: [") && uploaded.contains(name));
        }
        assertEquals("result: Z5120", result(transcript));
    }

    @Test
    public void aDifferentFaceGetsTheServicesFailureCode() throws Exception {
        assertEquals("result: Z5121", result(ExampleHost.run("facePass", "bruno")));
    }

    @Test
    public void noFaceTimesOutThreeTimesThenTooManyTriesEndsWithZ1006() throws Exception {
        List<String> transcript = ExampleHost.run("facePass", "empty");
        assertEquals(transcript.toString(), 3, count(transcript, "screen: message box \"Time is up\" -> ok"));
        assertEquals(transcript.toString(), 1, count(transcript, "screen: message box \"Too many tries\" -> ok"));
        assertEquals("result: Z1006", result(transcript));
    }

    @Test
    public void closeAsksInTheExitBoxAndEndsWithZ1008() throws Exception {
        List<String> transcript = ExampleHost.run("facePass", "agree,grant,close,ok");
        // the title is the face language pack's once it has been fetched and loaded, else the built-in one
        String title = MultiLangUtils.getFaceLanguageValue(RuntimeEnvironment.getApplication(), "dialogExitTitle",
                R.string.dtf_message_box_title_exit_tip);
        assertEquals(transcript.toString(), 1, count(transcript, "screen: message box \"" + title + "\" -> ok"));
        assertEquals("result: Z1008", result(transcript));
    }

    @Test
    public void leavingTheAppMidCaptureShowsTheInterruptBoxAndCancelEndsWithZ1046() throws Exception {
        List<String> transcript = ExampleHost.run("facePass", "agree,grant,pause,cancel");
        assertEquals(transcript.toString(), 1, count(transcript, "screen: message box \"Capture interrupted\" -> cancel"));
        assertEquals("result: Z1046", result(transcript));
    }

    @Test
    public void aCameraThatCannotBeOpenedEndsWithZ1001() throws Exception {
        assertEquals("result: Z1001", result(ExampleHost.run("facePass", "camgone")));
    }

    @Test
    public void aFailedFaceUploadIsSentInlineAndStillJudged() throws Exception {
        assertEquals("result: Z5120", result(ExampleHost.run("facePass", "ossgone")));
    }

    @Test
    public void theServiceGoneDuringValidateEndsWithANetworkCode() throws Exception {
        assertEquals("result: Z1026", result(ExampleHost.run("facePass", "verifygone")));
    }

    @Test
    public void z5146OpensTheSignInPageWhoseResultEndsTheFlow() throws Exception {
        List<String> done = ExampleHost.run("signIn", "agree,grant,fail");
        assertEquals(done.toString(), 1, count(done, "screen: sign-in page http://127.0.0.1:"));
        assertEquals("result: Z5121", result(done));
        // back from the page leaves the face screen open: the user closes it
        assertEquals("result: Z1008", result(ExampleHost.run("signIn", "agree,grant,leave,close,ok")));
    }

    /**
     * Opens the face screen straight on a face protocol with a document step after the face (no
     * OSS config when oss is null) and shows Alice until the screen finishes or 40 frames went by.
     */
    private static ActivityController<ToygerActivity> captureWithNextStep(OSSConfig oss, final List<String> next) throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        ToygerConfig config = ToygerConfig.getInstance();
        config.release();
        config.setContext(RuntimeEnvironment.getApplication());
        config.setZimId("nextStep");
        config.setMetaInfo("{}");
        config.setAndroidClientProtocol(JSON.parseObject("{\"protocolContent\":{\"token\":\"nextStep\",\"type\":\"face\","
                + "\"androidClientConfig\":{\"token\":\"nextStep\",\"coll\":{\"retry\":3,\"time\":20}},"
                + "\"docConfig\":{\"coll\":{\"opType\":\"NFC\"}}}}", Protocol.class));
        if (oss != null) {
            config.setAliyunOssConfig(oss);
        }
        config.setFlowCheck(new IFlowCheck() {
            @Override
            public boolean gotoNextFlow(Context context, String extArg, String moduleName, Map<String, Object> checkData) {
                next.add(extArg + "/" + moduleName);
                return true;
            }

            @Override
            public String getCurrentFlow() {
                return null;
            }
        });

        ActivityController<ToygerActivity> controller = Robolectric.buildActivity(ToygerActivity.class).setup();
        ToygerActivity face = controller.get();
        byte[] alice = ExampleHost.scene("alice");
        for (int i = 0; i < 40 && !face.isFinishing(); i++) {
            ExampleHost.show(face, alice);
            Thread.sleep(5);
        }
        return controller;
    }

    /**
     * A protocol with a document step after the face: once the face is captured the task is
     * queued for the next flow, which starts with PENDING, and the face screen closes. (From the
     * start this needs the NFC module, which is not in the program: there it ends with A4004.)
     */
    @Test
    public void aProtocolWithANextStepHandsTheCaptureToTheNextFlow() throws Exception {
        OSSConfig oss = new OSSConfig();
        oss.BucketName = "face-main";
        oss.FileNamePrefix = "nextStep/";
        List<String> next = new ArrayList<>();
        ActivityController<ToygerActivity> controller = captureWithNextStep(oss, next);
        assertEquals(Arrays.asList("PENDING/PENDING"), next);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    /**
     * Without an upload config the capture is neither verified nor handed on: with the host's
     * message boxes on, one network box waits for the user; a further error while it is up ends
     * the screen at once.
     */
    @Test
    public void aCaptureWithoutUploadConfigShowsOneNetworkBoxAndALaterErrorEndsTheScreen() throws Exception {
        List<String> next = new ArrayList<>();
        ToygerConfig.getInstance().setUseMsgBox(true);
        try {
            ActivityController<ToygerActivity> controller = captureWithNextStep(null, next);
            ToygerActivity face = controller.get();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(20);
            }
            AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(MultiLangUtils.getFaceLanguageValue(face, "dialogNetworkFailedTitle", R.string.dtf_message_box_title_network),
                    shadowOf(box).getTitle());
            assertTrue(next.isEmpty());
            assertFalse(face.isFinishing());

            Field presenter = ToygerActivity.class.getDeclaredField("presenter");
            presenter.setAccessible(true);
            ((FaceShowPresenter) presenter.get(face)).sendErrorCode("Z1012");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(face.isFinishing());
            controller.destroy();
        } finally {
            ToygerConfig.getInstance().setUseMsgBox(false);
        }
    }
}
