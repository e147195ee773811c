package baseverify;

import android.hardware.Camera;

import com.veldavan.face.ToygerConfig;

import java.util.List;

/**
 * Camera helper: finds a camera by facing and probes what its parameters support.
 */
public class CameraHelper {

    public static CameraHelper getInstance() {
        return new CameraHelper();
    }

    /** The id of the first camera with this facing, or -1. */
    public static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** Stores the zoom and white-balance support in ToygerConfig. */
    public boolean probeSupport(Camera.Parameters parameters) {
        boolean zoom = parameters.isZoomSupported();
        List<String> whiteBalance = parameters.getSupportedWhiteBalance();
        boolean wb = whiteBalance != null && !whiteBalance.isEmpty();
        ToygerConfig.getInstance().setZoomSupport(zoom);
        ToygerConfig.getInstance().setWhiteBalanceSupport(wb);
        return zoom && wb;
    }
}
