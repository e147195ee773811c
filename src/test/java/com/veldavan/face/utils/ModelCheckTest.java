/*
 * Checks ModelDownloadUtil.checkAndDownloadModelAsync against a CloudServer on a free port. A face
 * entry whose md5 is computed from the served file downloads and reports ok. A mouth entry whose
 * md5 cannot match reports Z1040 together with its type and file name. The check helper turns the
 * asynchronous callback into a returned string.
 */
package com.veldavan.face.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.veldavan.face.network.APICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.cloud.CloudServer;

/** The loading screen's model check: files the protocol names, fetched from the stand-in and checked. */
@RunWith(RobolectricTestRunner.class)
public class ModelCheckTest {

    @Test
    public void modelsAreFetchedAndCheckedAndAFailureNamesItsType() throws Exception {
        // Binds and releases port 0 to find a free port, then hands that port to the server.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CloudServer cloud = new CloudServer(port, new File("stubs/cloud/records.json"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The md5 comes from the same file the URL serves, so the face entry's check passes.
            String md5 = MiscUtil.getFileMd5("stubs/cloud/www/faces/alice.png");
            JSONArray face = JSON.parseArray("[{\"name\":\"face.bin\",\"url\":\"" + cloud.getBase() + "/faces/alice.png\",\"md5\":\"" + md5 + "\"}]");
            // "00" can never equal a 32-character MD5 hex digest, so this entry always fails its
            // check.
            JSONArray badMouth = JSON.parseArray("[{\"name\":\"mouth.bin\",\"url\":\"" + cloud.getBase() + "/faces/alice.png\",\"md5\":\"00\"}]");

            assertEquals("ok", check(context, face, null));
            // The download is stored under the FACE model directory, using the name from the
            // entry.
            assertTrue(new File(ModelDownloadUtil.getModelDir(context, "FACE"), "face.bin").isFile());
            // The face entry still passes, but the mouth entry fails; the answer reads errorCode,
            // model and errorMsg, joined by spaces.
            assertEquals("Z1040 MOUTH mouth.bin", check(context, face, badMouth));
        } finally {
            cloud.stop();
        }
    }

    private static String check(Context context, JSONArray face, JSONArray mouth) throws Exception {
        final BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        ModelDownloadUtil.checkAndDownloadModelAsync(context, face, null, mouth, false, new APICallback<String>() {
            @Override
            public void onSuccess(String model) {
                answers.add("ok");
            }

            @Override
            public void onError(String errorCode, String model, String errorMsg) {
                answers.add(errorCode + " " + model + " " + errorMsg);
            }
        });
        // poll returns null if no callback arrives within 20 seconds, which makes the caller's
        // assertEquals fail.
        return answers.poll(20, TimeUnit.SECONDS);
    }
}
