/*
 * Runs each NetworkPresenter job against a CloudServer started on a free port before every test
 * and stopped after it. The presenter and BizRequestProxy are both pointed at that server, and
 * each call answers through an Answer, which blocks the test until the single callback arrives.
 * zimInit must come first in the flows that upload or validate, since it leaves the certify's OSS
 * config in ToygerConfig, which uploads then read. The tests cover protocol handover, unknown and
 * closed certifies, face validation, NFC verify, OCR, log upload and flush, file upload, SMS calls
 * and language pack download.
 */
package com.veldavan.face.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.request.impl.FaceValidateCallBack;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.MultiLangUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.cloud.CloudServer;

/** The network jobs, each against the cloud stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPresenterTest {
    /**
     * Public so FileUploadManagerTest can start its server from the same records.
     */
    public static final File RECORDS = new File("stubs/cloud/records.json");
    /**
     * One image serves as the uploaded face and as the OCR input.
     */
    static final File ALICE = new File("stubs/cloud/www/faces/alice.png");

    private CloudServer cloud;
    /**
     * JUnit makes a new test instance per test, so each test gets its own presenter.
     */
    private final NetworkPresenter presenter = new NetworkPresenter();

    /** Waits for one APICallback answer. */
    public static class Answer implements APICallback<Map<String, Object>> {
        /**
         * A count of one means the first of onSuccess or onError releases await; the latch also
         * makes the fields written on the callback thread visible to the test thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Map<String, Object> result;
        String code;
        String msg;
        String payload;

        @Override
        public void onSuccess(Map<String, Object> result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onError(String code, String msg, String payload) {
            this.code = code;
            this.msg = msg;
            this.payload = payload;
            done.countDown();
        }

        public Answer await() throws InterruptedException {
            // Fails the test after 20 seconds without a callback.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }

        /**
         * Only valid after onSuccess; the "data" entry is a JSON string that is parsed here.
         */
        JSONObject data() {
            return JSON.parseObject((String) result.get("data"));
        }
    }

    @Before
    public void startCloud() throws Exception {
        // Port 0 lets the server pick a free port, and getBase returns the URL to reach it.
        cloud = new CloudServer(0, RECORDS);
        NetworkEnv env = new NetworkEnv();
        env.safHost = cloud.getBase();
        env.appKey = "demo-app-key";
        env.appSecret = "demo-app-secret";
        presenter.initNetwork(RuntimeEnvironment.getApplication(), params("networkEnv", env));
        // the program's own requests (RecordService's log flush) go through the proxy
        BizRequestProxy.getInstance().initNetwork(RuntimeEnvironment.getApplication(), env);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * Takes alternating key and value; an odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** zimInit of the certify; its OSS config is the one the uploads use. */
    Answer init(String certifyId) throws Exception {
        Answer answer = new Answer();
        // The presenter accepts the call at once (returns true) and answers later through the
        // callback.
        assertTrue(presenter.zimInit(params("zimId", certifyId, "metaInfo", "{}"), answer));
        return answer.await();
    }

    @Test
    public void zimInitHandsOnTheProtocolAndStoresTheOssConfig() throws Exception {
        JSONObject data = init("wishScreen").data();

        Protocol protocol = JSON.parseObject(data.getString("Protocol"), Protocol.class);
        // The navi URL in the returned protocol points at this server's base URL.
        assertEquals(cloud.getBase() + "/guide.html", protocol.protocolContent.androidClientConfig.navi.url);
        assertTrue(JSON.parseObject(data.getString("wishControlBiz"), WishConfig.class).controlConfig.screenEvidence);
        OSSConfig oss = ToygerConfig.getInstance().getAliyunOssConfig();
        // The stored OSS config prefixes object names with the certify id, here "wishScreen/".
        assertEquals("wishScreen/", oss.FileNamePrefix);
        assertEquals(cloud.getBase() + "/oss", oss.OssEndPoint);
        // This backup bucket is the one FileUploadManagerTest expects failed required files to
        // land in.
        assertEquals("face-backup", JSON.parseObject(data.getString("ossConfigBiz"), OSSConfig.class).backupBucketName);
    }

    @Test
    public void zimInitReportsUnknownAndClosedCertifies() throws Exception {
        // An unknown certify ends in onError with this code.
        assertEquals("NET_RESPONSE_INVALID", init("noSuchCertify").code);

        Answer closed = init("closedCert");
        // A closed certify reports its own code, with "SERVER" as the payload.
        assertEquals("2003", closed.code);
        assertEquals("SERVER", closed.payload);
    }

    /** Uploads Alice's face under the certify and asks to verify it. */
    Answer validate(String certifyId) throws Exception {
        // The upload below reads the OSS config that this zimInit stores.
        init(certifyId);
        String faceName = certifyId + "/face.jpeg";
        Answer upload = new Answer();
        presenter.zimFileUpload(params("ossConfig", ToygerConfig.getInstance().getAliyunOssConfig(),
                "fileName", faceName, "fileContent", Files.readAllBytes(ALICE.toPath())), upload);
        // A null code means onSuccess was called and onError never was.
        assertNull(upload.await().code);

        // The face blob refers to the uploaded object by its name, so the server validates the
        // image it received.
        String content = "{\"blob\":{\"blobElem\":[{\"type\":\"face\",\"content\":\"" + faceName + "\"}]},\"meta\":{}}";
        JSONObject certifyData = new JSONObject();
        certifyData.put("content", content);
        // The content JSON is nested as a string inside the data JSON, which is itself passed as a
        // string.
        ValidateParams validateParams = new ValidateParams().setZimId(certifyId).setData(certifyData.toJSONString());
        Answer answer = new Answer();
        assertTrue(presenter.zimValidate(params("validateParams", validateParams), answer));
        return answer.await();
    }

    @Test
    public void zimValidatePassesOnlyTheRecordedFace() throws Exception {
        // Alice's image passes only for the certify whose recorded face it is; the other certify
        // gets a different sub code.
        assertEquals("Z5120", validate("facePass").data().getString("RetCodeSub"));
        assertEquals("Z5121", validate("faceOther").data().getString("RetCodeSub"));
    }

    @Test
    public void zimNfcVerifyReportsToTheValidateCallback() throws Exception {
        final List<String> outcome = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The outcome arrives through this callback from the params, not through the APICallback,
        // which is null here.
        ZimValidateCallback callback = new FaceValidateCallBack() {
            public void sendErrorCode(String code, String msg) {
                outcome.add(code);
                done.countDown();
            }
        };
        ValidateParams validateParams = new ValidateParams().setZimId("nfcRead")
                .setData("{\"zimData\":\"{\\\"certNo\\\":\\\"A10000001\\\"}\"}");

        // The call returns false, yet the validate callback still receives the result
        // asynchronously.
        assertFalse(presenter.zimNfcVerify(params("validateParams", validateParams, "zimValidateCallback", callback), null));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("Z5120"), outcome);
    }

    @Test
    public void zimOcrIdentifyReadsTheDocumentOnlyWithAnImage() throws Exception {
        Answer read = new Answer();
        // The image goes as base64 in ocrBitmap64; this call expects the front side of the
        // document to be read.
        presenter.zimOCRIdentify(params("zimId", "ocrFace", "ossFileName", "ocrFace/front.jpeg", "isFront", true,
                "ocrBitmap64", MiscUtil.base64Encode(Files.readAllBytes(ALICE.toPath()))), read);
        JSONObject ocrInfo = read.await().data().getJSONObject("OcrInfo");
        assertEquals("Alice Marin", ocrInfo.getString("name"));
        assertEquals("A10000001", ocrInfo.getString("num"));

        Answer none = new Answer();
        // The same call without ocrBitmap64 ends in onError with Z1042.
        presenter.zimOCRIdentify(params("zimId", "ocrFace", "ossFileName", "ocrFace/front.jpeg", "isFront", true), none);
        assertEquals("Z1042", none.await().code);
    }

    @Test
    public void logsReachTheServerThroughZimUploadLogAndFlush() throws Exception {
        Map<String, Object> logs = params("logs", Arrays.asList("a,b"));
        Answer answer = new Answer();
        presenter.zimUploadLog(logs, answer);
        // On success the callback hands back the same params map it was given.
        assertEquals(logs, answer.await().result);
        assertEquals(Arrays.asList("a,b"), cloud.uploadedLogs);

        RecordService.getInstance().recordEvent(2, "flushProbe", "k", "v");
        // The flush goes through BizRequestProxy, set up in startCloud, and arrives as the second
        // uploaded log.
        RecordService.getInstance().flush(false);
        // Polls up to 200 times at 50 ms, about 10 seconds, because the flush completes in the
        // background.
        for (int i = 0; i < 200 && cloud.uploadedLogs.size() < 2; i++) {
            Thread.sleep(50);
        }
        String last = cloud.uploadedLogs.get(cloud.uploadedLogs.size() - 1);
        // The flushed record keeps the RecordService layout, with the event name at field 15.
        assertEquals("flushProbe", last.split(",")[15]);
    }

    @Test
    public void zimFileUploadStoresTheObjectAndNeedsAnOssConfig() throws Exception {
        init("facePass");
        byte[] content = {1, 2, 3};
        Answer stored = new Answer();
        assertTrue(presenter.zimFileUpload(params("ossConfig", ToygerConfig.getInstance().getAliyunOssConfig(),
                "fileName", "facePass/x.bin", "fileContent", content), stored));
        assertNull(stored.await().code);
        // The server holds exactly the uploaded bytes in bucket "face-main" under the given key.
        assertArrayEquals(content, cloud.object("face-main", "facePass/x.bin"));

        Answer none = new Answer();
        // Without an ossConfig the call returns false and still answers through onError, with
        // "NULL" as the message.
        assertFalse(presenter.zimFileUpload(params("fileName", "facePass/y.bin", "fileContent", content), none));
        assertEquals("NULL", none.await().msg);
    }

    @Test
    public void smsCallsAnswerAtOnce() throws Exception {
        Answer request = new Answer();
        // Both SMS calls succeed even with empty params.
        assertTrue(presenter.requestSMSVerifyCode(params(), request));
        assertNull(request.await().code);
        Answer check = new Answer();
        assertTrue(presenter.checkSMSCode(params(), check));
        assertNull(check.await().code);
    }

    @Test
    public void languagePacksDownloadFromTheCloud() throws Exception {
        // A second server on fixed port 18741 runs beside the one from startCloud, and the finally
        // block stops it even if the assertion fails.
        CloudServer langCloud = new CloudServer(18741, RECORDS);
        try {
            // Context and language must be set before preload, which picks the pack for the chosen
            // language.
            ToygerConfig.getInstance().setContext(RuntimeEnvironment.getApplication());
            ToygerConfig.getInstance().setCustomerLan("en");
            MultiLangUtils.preload(RuntimeEnvironment.getApplication());
            File pack = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dtf/lang/DTF_FACE_EN_v000001.json");
            // Polls up to 10 seconds for the pack file, because the download runs in the
            // background.
            for (int i = 0; i < 200 && !pack.exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(new String(Files.readAllBytes(pack.toPath()), "UTF-8").contains("dialogExitTitle"));
        } finally {
            langCloud.stop();
        }
    }
}
