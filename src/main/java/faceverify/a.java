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
public class a implements ICamCallback<ICameraInterface> {
    private final ToygerPresenter presenter;
    private final Context context;
    private final ICamCallback<Boolean> callback;

    public a(ToygerPresenter presenter, Context context, ICamCallback<Boolean> callback) {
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
        JSONObject algorithm = clientConfig != null ? clientConfig.getAlgorithm() : null;
        if (algorithm != null) {
            presenter.n.putAll(algorithm);
        }
        JSONArray liveness = algorithm != null ? algorithm.getJSONArray("liveness_combination") : null;
        boolean started;
        try {
            ToygerFaceService service = new ToygerFaceService();
            started = service.init(JSON.toJSONString(presenter.n));
            presenter.c = service;
        } catch (Throwable ex) {
            RecordService.getInstance().recordException(ex);
            started = false;
        }
        if (started) {
            presenter.b = context;
            presenter.l = true;
            presenter.y = liveness != null && liveness.contains("PhotinusLiveness");
            presenter.o = config.needVideoEvidence();
            OSSConfig chameleonConfig = config.getDtOssConfig();
            presenter.B = config.isChameleonFrameEnable()
                    ? new m(chameleonConfig != null ? chameleonConfig.chameleonFileNamePrefix : null) : null;
            presenter.d = new i();
            if (presenter.q == null) {
                presenter.q = new CopyOnWriteArrayList<byte[]>();
            }
            if (presenter.r == null) {
                presenter.r = new CopyOnWriteArrayList<byte[]>();
            }
            presenter.z = null;
            presenter.G = false;
            presenter.F = false;
            presenter.p = null;
            presenter.C = true;
            presenter.v = false;
        }
        RecordService.getInstance().recordEvent(2, "faceServiceStart", "result", String.valueOf(started),
                "photinus", String.valueOf(presenter.y), "video", String.valueOf(presenter.o));
        callback.onResult(started);
    }
}
