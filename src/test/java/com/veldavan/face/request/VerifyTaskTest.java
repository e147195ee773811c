/*
 * Runs one VerifyTask end to end against a local CloudServer. Before each test, setup points
 * BizRequestProxy at the server and waits for zimInit to finish. The test then builds a
 * VerifyContent with two uploads, one of which is signed so that it cannot upload, and a pack
 * runnable that writes the request body into the ValidateParams. The FaceValidateCallBack appends
 * the failed-upload list and then the final code to one list, so a single assertion checks both
 * their order and their values. Finally the packed body is parsed to confirm that the failed
 * chameleon file is not named in it.
 */
package com.veldavan.face.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.network.model.Blob;
import com.veldavan.face.network.model.BlobElem;
import com.veldavan.face.network.model.Meta;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.network.model.ValidateContent;
import com.veldavan.face.network.model.ValidateData;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.request.impl.FaceValidateCallBack;
import com.veldavan.face.utils.MiscUtil;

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

import faceverify.VerifyRequestCallback;
import faceverify.CollectInfoUtil;
import stubs.cloud.CloudServer;

/** A verify task against the cloud stand-in: upload, pack, VerifyDevice, verdict. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTaskTest {
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        // Port 0 lets the server pick a free port, and getBase then yields the URL that becomes
        // safHost.
        cloud = new CloudServer(0, new File("stubs/cloud/records.json"));
        NetworkEnv env = new NetworkEnv();
        env.safHost = cloud.getBase();
        env.appKey = "demo-app-key";
        env.appSecret = "demo-app-secret";
        // initNetwork has to run first because zimInit goes through the same proxy singleton.
        BizRequestProxy.getInstance().initNetwork(RuntimeEnvironment.getApplication(), env);
        // Both callbacks count down, so setup only waits for init to end and does not require it
        // to succeed; the 20-second await fails only if neither callback arrives.
        final CountDownLatch init = new CountDownLatch(1);
        Map<String, Object> initParams = new HashMap<>();
        initParams.put("zimId", "facePass");
        initParams.put("metaInfo", "{}");
        BizRequestProxy.getInstance().zimInit(initParams, new APICallback<Map<String, Object>>() {
            public void onSuccess(Map<String, Object> result) {
                init.countDown();
            }

            public void onError(String errorCode, String errorMsg, String payload) {
                init.countDown();
            }
        });
        assertTrue(init.await(20, TimeUnit.SECONDS));
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void uploadedFacePassesAndAFailedFileIsLeftOutOfTheBody() throws Exception {
        OSSConfig oss = ToygerConfig.getInstance().getAliyunOssConfig();
        // A chameleon frame signed with a wrong key: its upload fails.
        OSSConfig wrongKey = JSON.parseObject(JSON.toJSONString(oss), OSSConfig.class);
        // wrongKey is a JSON round-trip copy of oss, so changing its secret and prefix leaves the
        // config used for the face upload untouched.
        wrongKey.AccessKeySecret = "wrong";
        // The frame name is this prefix plus "_0.jpeg"; with a FileNamePrefix of "p/" it would be
        // "p/chameleon_0.jpeg".
        wrongKey.chameleonFileNamePrefix = oss.FileNamePrefix + "chameleon";
        String face = MiscUtil.genOssFileName(oss.FileNamePrefix, "0", "jpeg");
        String frame = wrongKey.chameleonFileNamePrefix + "_0.jpeg";
        VerifyContent content = new VerifyContent("FACE", "facePass");
        content.addUploadContent(0, oss.BucketName, face,
                Files.readAllBytes(new File("stubs/cloud/www/faces/alice.png").toPath()), oss, false, "face");
        // Index 1001 and the tag "chameleon" form the pair that onContentUploadFailed is expected
        // to report for this upload.
        content.addUploadContent(1001, oss.BucketName, frame, new byte[]{1, 2, 3}, wrongKey, false, "chameleon");

        final ValidateParams params = new ValidateParams().setZimId("facePass").setOssFaceFile(face)
                .setChameleonFileName(new ArrayList<>(Arrays.asList(frame)));
        final Map<String, Object> verifyParams = new HashMap<>();
        verifyParams.put("validateParams", params);
        // The callback is given the same verifyParams map that the pack runnable later reads
        // "failedFiles" from.
        verifyParams.put("callback", new VerifyRequestCallback(params, System.currentTimeMillis(), verifyParams));
        final List<Object> outcome = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        FaceValidateCallBack callBack = new FaceValidateCallBack() {
            public void sendErrorCode(String code, String extInfo) {
                outcome.add(code);
                done.countDown();
            }

            // Appends the failed pairs to outcome, so they land before the code that sendErrorCode
            // adds later.
            public boolean onContentUploadFailed(VerifyTask task, List<Pair<Integer, String>> failed) {
                outcome.add(failed);
                return false;
            }
        };

        VerifyTask task = new VerifyTask();
        task.setVerifyContent(content);
        task.setVerifyParams(verifyParams);
        // Reads params and verifyParams only when it runs, so the body reflects whatever the task
        // has stored in "failedFiles" by then.
        task.setPackRequestRunnable(new Runnable() {
            @Override
            public void run() {
                BlobElem elem = new BlobElem();
                elem.type = "face";
                elem.content = params.getOssFaceFile();
                ValidateData data = new ValidateData();
                data.blob = new Blob();
                data.blob.blobElem = new BlobElem[]{elem};
                data.meta = new Meta();
                data.meta.collectInfo = new HashMap<>();
                CollectInfoUtil.addChameleonFiles(data.meta.collectInfo, params, (List<String>) verifyParams.get("failedFiles"));
                ValidateContent body = new ValidateContent();
                // The ValidateData is encoded as a JSON string inside the body's content field,
                // which is why reading it back takes two parses.
                body.content = JSON.toJSONString(data);
                params.setData(JSON.toJSONString(body));
            }
        });
        // request returns before the outcome arrives, so the test blocks on done for up to 30
        // seconds.
        task.request(callBack);

        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Expected: first a one-element list holding (1001, "chameleon"), then "Z5120" from
        // sendErrorCode.
        assertEquals(Arrays.asList(Arrays.asList(new Pair<>(1001, "chameleon")), "Z5120"), outcome);
        JSONObject collectInfo = JSON.parseObject(JSON.parseObject(params.getData()).getString("content"))
                .getJSONObject("meta").getJSONObject("collectInfo");
        // An empty chameleonFileNames array shows that the frame whose upload failed was left out
        // of collectInfo.
        assertEquals(0, collectInfo.getJSONArray("chameleonFileNames").size());
    }
}
