/*
 * Tests FileUploadManager's group upload, with a required and an optional file aimed at a bucket
 * the server does not have. startCloud runs a zimInit through BizRequestProxy to get the certify's
 * OSS config, then points its main bucket at "face-lost" and queues both files. The listener
 * records per-file events and the finish summary, and a latch releases the test when onFinish is
 * called. One test expects the required file to be retried on the backup bucket; the other removes
 * the backup and expects both failures to stand.
 */
package com.veldavan.face.network.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.network.NetworkPresenterTest;
import com.veldavan.face.network.model.NetworkEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.cloud.CloudServer;

/** Group uploads into the cloud stand-in's object storage. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadManagerTest {
    private CloudServer cloud;
    private OSSConfig oss;
    private final FileUploadManager manager = new FileUploadManager();
    private final List<String> events = new ArrayList<>();
    /**
     * Released only by onFinish, so the counts and summary are read after the group has ended.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * The failed set is a flat array of name and value pairs: optional count, required count,
     * failed required files, failed optional files and backup use.
     */
    private String[] summary;
    private int all;
    private int successful;

    private final FileUploadManager.IUploadListener listener = new FileUploadManager.IUploadListener() {
        public void onErrorMessage(String[] errMsg) {
            // Only the message text at index 1 is recorded.
            events.add(errMsg[1]);
        }

        public boolean onUploadSuccess(int fileIdx, String bucketName, String filePath) {
            events.add("ok " + filePath);
            return false;
        }

        public boolean onUploadError(int fileIdx, String bucketName, String filePath, String reason) {
            events.add("failed " + filePath);
            return false;
        }

        public void onFinish(int allFiles, int successfulFiles, String bucketName, String[] failedSet) {
            all = allFiles;
            successful = successfulFiles;
            summary = failedSet;
            finished.countDown();
        }
    };

    /** A zimInit gives the STS credentials; the main bucket is then pointed at one that does not exist. */
    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer(0, NetworkPresenterTest.RECORDS);
        NetworkEnv env = new NetworkEnv();
        env.safHost = cloud.getBase();
        env.appKey = "demo-app-key";
        env.appSecret = "demo-app-secret";
        BizRequestProxy.getInstance().initNetwork(RuntimeEnvironment.getApplication(), env);
        NetworkPresenterTest.Answer answer = new NetworkPresenterTest.Answer();
        // After this call ToygerConfig holds the OSS config, credentials included, that the
        // uploads use.
        BizRequestProxy.getInstance().zimInit(NetworkPresenterTest.params("zimId", "facePass", "metaInfo", "{}"), answer);
        answer.await();
        oss = ToygerConfig.getInstance().getAliyunOssConfig();
        oss.BucketName = "face-lost";
        // The trailing flag marks the file as required: the summary later counts one required file
        // (this one) and one optional file.
        manager.addUploadFile(1, "face-lost", "facePass/face.jpeg", new byte[]{1}, oss, true);
        manager.addUploadFile(2, "face-lost", "facePass/extra.json", new byte[]{2}, oss, false);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void failedRequiredFilesAreRetriedOnTheBackupBucket() throws Exception {
        manager.startUploadFiles(listener);
        assertTrue(finished.await(20, TimeUnit.SECONDS));

        assertEquals(2, all);
        // Both count as successful, since the required file succeeded on the retry.
        assertEquals(2, successful);
        // Failed lists show "null" when empty, and "useBackup" is YES because the backup bucket
        // was used.
        assertEquals(Arrays.asList("optionalsCount", "1", "requiredsCount", "1", "failedRequiredFiles", "null",
                "failedOptionalFiles", "null", "useBackup", "YES"), Arrays.asList(summary));
        // Only the optional file reports through onUploadSuccess; the required file's backup retry
        // adds no event.
        assertEquals(Arrays.asList("ok facePass/extra.json"), events);
        // The required file's bytes end up in the backup bucket that the zimInit config names.
        assertArrayEquals(new byte[]{1}, cloud.object("face-backup", "facePass/face.jpeg"));
    }

    @Test
    public void withoutABackupTheFailuresStandAndOptionalFilesStillGo() throws Exception {
        // With no backup bucket, the required file has nowhere to be retried.
        oss.backupBucketName = null;
        manager.startUploadFiles(listener);
        assertTrue(finished.await(20, TimeUnit.SECONDS));

        assertEquals(0, successful);
        // Index 5 holds the failed required files and index 7 the failed optional files, each
        // printed as a list.
        assertEquals("[facePass/face.jpeg]", summary[5]);
        assertEquals("[facePass/extra.json]", summary[7]);
        // The missing backup is reported through onErrorMessage first, and the optional file is
        // still attempted and fails on the missing bucket.
        assertEquals(Arrays.asList("backup config is null", "failed facePass/extra.json"), events);
    }
}
