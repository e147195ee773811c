/*
 * Tests ToygerConfig under Robolectric, with a fresh singleton bound to the test Application for
 * every test. A parsed protocol JSON is fed in and the test checks the flags, navigation page, OSS
 * bucket and protocol sequence it sets, against the defaults seen with no protocol. exitFlowVerify
 * is checked to post the host's result callback to the main looper and to delete the downloaded
 * model file for the reported code. Other tests cover error-message lookup (server text before
 * asset text) and the meta info, which gains a guard token and camera capability flags probed from
 * shadow cameras.
 */
package com.veldavan.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.utils.ModelDownloadUtil;
import com.veldavan.face.verify.IVerifyResultCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToygerConfigTest {

    static final String PROTOCOL = "{\"protocolContent\":{\"token\":\"pToken\","
            + "\"androidClientConfig\":{\"token\":\"cToken\",\"ui\":993,\"suitable\":{\"suitableType\":\"1\"},"
            + "\"navi\":{\"url\":\"http://127.0.0.1:1/client.html\",\"enable\":true},"
            + "\"simpleFlags\":{\"enable\":false},\"sdkActionList\":[{\"actionName\":\"OCR\"}],"
            + "\"upload\":{\"encryptionDegrade\":true},\"coll\":{\"captureFrameLimit\":5},"
            + "\"sceneEnv\":{\"sysTime\":\"1000000\"}},"
            + "\"docConfig\":{\"coll\":{\"opType\":\"NFC\"}},"
            + "\"solutionConfig\":{\"navi\":{\"url\":\"http://127.0.0.1:1/guide.html\",\"needRareCharUi\":true}},"
            + "\"dtOSSConfig\":{\"BucketName\":\"dtBucket\"}}}";

    private ToygerConfig config;
    private Application app;

    @Before
    public void freshConfig() throws Exception {
        // The singleton outlives a test; each test starts with a new one.
        Field field = ToygerConfig.class.getDeclaredField("sConfig");
        field.setAccessible(true);
        // A null target is allowed because the field is static, and setAccessible lets reflection
        // write it whatever its visibility.
        field.set(null, null);
        config = ToygerConfig.getInstance();
        app = RuntimeEnvironment.getApplication();
        // The context must be set before any test touches model directories, assets or the camera
        // probe, all of which go through this Application.
        config.setContext(app);
    }

    @Test
    public void protocolGivesClientConfigNaviOssAndFlags() {
        Protocol protocol = JSON.parseObject(PROTOCOL, Protocol.class);
        // parse must succeed before the protocol is handed over; the test expects both it and
        // isValid to return true for this JSON.
        assertTrue(protocol.parse("cid-1"));
        assertTrue(protocol.isValid());
        config.setAndroidClientProtocol(protocol);

        assertTrue(config.isElemUI());
        // The client config's token "cToken", not the outer "pToken", is expected in this static
        // cache, so it also persists beyond the reset singleton.
        assertEquals("cToken", FaceDataFrameInfo.info_cache);
        // Follows "simpleFlags" {"enable":false} in the client config.
        assertFalse(SgomInfoManager.simpleFlagsDetect);
        // The solution's guide page wins over the client config's.
        assertEquals("http://127.0.0.1:1/guide.html", config.getClientNavigatePage().getUrl());
        assertTrue(config.getClientNavigatePage().isNeedRareCharUi());
        assertEquals("dtBucket", config.getOSSConfig().BucketName);
        assertEquals("dtBucket", config.getMainBucketName());
        // The NFC mode comes from docConfig's coll opType, not from the client config.
        assertTrue(config.isNFCMode());
        // OCR is on because sdkActionList holds an action named "OCR".
        assertTrue(config.isOcrEnabled());
        assertEquals("1", config.getSuitableType());
        config.setSuitableType("2");
        assertEquals("2", config.getSuitableType());
        // The encryption flag is only recomputed here; "encryptionDegrade": true then turns it
        // off, while without a protocol it stays on.
        config.initNeedEncryption();
        assertFalse(config.isNeedEncryption());
        assertEquals(10, config.getCaptureFrameLimit());
        assertEquals(1900, config.getOssExpires());

        // Face first, then the document flow.
        ProtocolContent content = config.getClientProtocolContent();
        assertTrue(content.hasMultiProtocol());
        assertEquals("androidClientConfig", content.getCurrentProtocolName());
        // getNextProtocol advances through the sequence: androidClientConfig is current, the doc
        // config comes next, and after it hasNextProtocol is false, so these calls must run in
        // this order.
        assertTrue(content.getNextProtocol() instanceof AndroidDocConfig);
        assertFalse(content.hasNextProtocol());
    }

    @Test
    public void withoutProtocolTheFlagsKeepTheirDefaults() {
        assertFalse(config.isNFCMode());
        assertFalse(config.isOcrEnabled());
        assertEquals("0", config.getSuitableType());
        assertEquals(30, config.getCaptureFrameLimit());
        assertNull(config.getClientNavigatePage());
        config.initNeedEncryption();
        assertTrue(config.isNeedEncryption());
    }

    @Test
    public void exitFlowVerifyReachesTheHostOnceOnTheMainThreadAndCleansTheModel() throws Exception {
        // Both lists are filled by the callback on the main thread and read here only after the
        // looper has been idled.
        final List<String> results = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        config.setResultCallBack(new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(String code, String msg) {
                results.add(code + ":" + msg);
                threads.add(Thread.currentThread());
            }
        });
        // One model file per model type, FACE and MOUTH, so the test can see which one a given
        // code removes.
        File face = new File(ModelDownloadUtil.getModelDir(app, "FACE"), "face.bin");
        File mouth = new File(ModelDownloadUtil.getModelDir(app, "MOUTH"), "mouth.bin");
        face.getParentFile().mkdirs();
        mouth.getParentFile().mkdirs();
        assertTrue(face.createNewFile() && mouth.createNewFile());

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                config.exitFlowVerify("Z1040", "model");
            }
        });
        worker.start();
        worker.join();
        // The worker has finished, yet nothing has arrived, because the callback is posted to the
        // paused main looper instead of running on the worker.
        assertTrue(results.isEmpty());
        // Runs the posted callback on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals("Z1040:model", results.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        // Code Z1040 removed only the FACE model; the MOUTH file is left.
        assertFalse(face.exists());
        assertTrue(mouth.exists());

        // The test thread is the main looper's thread, so this call is delivered without idling,
        // and A1049 removes the MOUTH model.
        config.exitFlowVerify("A1049", null);
        assertEquals("A1049:null", results.get(1));
        assertFalse(mouth.exists());
    }

    @Test
    public void retMessageSubPrefersTheServerThenTheAsset() {
        // A message registered from the server takes priority over the bundled one for the same
        // code.
        config.addCodeMessage("Z1012", "server says no");
        assertEquals("server says no", config.getRetMessageSub("Z1012"));
        // A "VerifyError|" prefixed code still resolves to the asset text for Z1008, matched
        // character for character, including the full-width bracket.
        assertEquals("The user quit the verification（Z1008)", config.getRetMessageSub("VerifyError|Z1008"));
        // An empty code has no message.
        assertNull(config.getRetMessageSub(""));
    }

    @Test
    public void metaInfoCarriesGuardTokenAndProbedCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default facing (back) and camera 1 is front facing, so the probe has
        // both to inspect.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // The host's meta JSON is kept, and the config adds its own keys to it.
        config.setMetaInfo("{\"appName\":\"host\"}");

        JSONObject meta = JSONObject.parseObject(config.getMetaInfo());
        assertEquals("host", meta.getString("appName"));
        assertEquals(SgomInfoManager.getTokenResult(app), meta.getString("guardToken"));
        // Robolectric's camera offers neither zoom nor white balance.
        assertEquals("N", meta.getString("zoomSupport"));
        assertEquals("N", meta.getString("whiteBalanceSupport"));
        // Probing the cameras while building the meta info leaves these parameters ready.
        assertTrue(config.chameleonParamsReady());
    }
}
