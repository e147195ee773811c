/*
 * Runs when the camera request answers. With no camera it reports false at once. Otherwise it
 * copies the client config's algorithm section into the presenter's algorithmParams and starts a
 * new face service with those params as JSON. On success it readies the presenter's per-capture
 * state, then records the start event and passes the result to the callback.
 */
package faceverify;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ToygerPresenter;
import com.veldavan.face.camera.ICamCallback;
import com.veldavan.face.camera.ICameraInterface;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.toyger.base.face.ToygerFaceService;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Once the camera is there, starts the face service with the protocol's algorithm section and
 * sets what this capture produces; reports true when the capture runs. Without a camera, or when
 * the face algorithm can't start, it reports false.
 */
public class CaptureStarter implements ICamCallback<ICameraInterface> {
    private final ToygerPresenter presenter;
    private final Context context;
    private final ICamCallback<Boolean> callback;

    public CaptureStarter(ToygerPresenter presenter, Context context, ICamCallback<Boolean> callback) {
        this.presenter = presenter;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onResult(ICameraInterface camera) {
        if (camera == null) {
            callback.onResult(false);
            return;
        }
        ToygerConfig config = ToygerConfig.getInstance();
        AndroidClientConfig clientConfig = config.getAndroidClientConfig();
        // The client config or its algorithm section may be absent; then algorithmParams keep what
        // they held and liveness stays null.
        JSONObject algorithm = clientConfig != null ? clientConfig.getAlgorithm() : null;
        if (algorithm != null) {
            presenter.algorithmParams.putAll(algorithm);
        }
        JSONArray liveness = algorithm != null ? algorithm.getJSONArray("liveness_combination") : null;
        boolean started;
        try {
            ToygerFaceService service = new ToygerFaceService();
            // The service is stored on the presenter even when init returns false; only a throw,
            // which is recorded and counts as failure, leaves faceService unchanged.
            started = service.init(JSON.toJSONString(presenter.algorithmParams));
            presenter.faceService = service;
        } catch (Throwable ex) {
            RecordService.getInstance().recordException(ex);
            started = false;
        }
        if (started) {
            presenter.context = context;
            presenter.algorithmParamsSent = true;
            // Photinus is on only when liveness_combination names PhotinusLiveness.
            presenter.photinusEnabled = liveness != null && liveness.contains("PhotinusLiveness");
            presenter.videoEnabled = config.needVideoEvidence();
            OSSConfig chameleonConfig = config.getDtOssConfig();
            // Chameleon frames get a fresh collector only when enabled, using the upload config's
            // name prefix, or null when that config is missing.
            presenter.chameleonFrames = config.isChameleonFrameEnable()
                    ? new ChameleonFrames(chameleonConfig != null ? chameleonConfig.chameleonFileNamePrefix : null) : null;
            presenter.captureFiles = new CaptureFiles();
            // Existing frame lists are reused, while captureFiles is new on each start.
            if (presenter.videoFrames == null) {
                presenter.videoFrames = new CopyOnWriteArrayList<byte[]>();
            }
            if (presenter.extraFrames == null) {
                presenter.extraFrames = new CopyOnWriteArrayList<byte[]>();
            }
            // Clears photinus and tip state so that state from an earlier capture does not carry
            // over.
            presenter.photinusHelper = null;
            presenter.photinusRunning = false;
            presenter.photinusDone = false;
            presenter.lastTip = null;
            presenter.faceServiceRunning = true;
            presenter.released = false;
        }
        // On failure, the photinus and video values logged are the ones the presenter already
        // held, since they are set only on success.
        RecordService.getInstance().recordEvent(2, "faceServiceStart", "result", String.valueOf(started),
                "photinus", String.valueOf(presenter.photinusEnabled), "video", String.valueOf(presenter.videoEnabled));
        callback.onResult(started);
    }
}
