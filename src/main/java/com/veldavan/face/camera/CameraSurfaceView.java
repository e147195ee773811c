/*
 * Shows the camera preview and runs every camera call on one HandlerThread. init creates that
 * thread lazily and posts the open and the preview start to it. The surface callbacks, the stop
 * methods and release post their work to the same queue, so the steps run in the order they were
 * asked for. The camera field is written only by those posted tasks but read by getCamera from any
 * thread. openCamera stores the preview size and the frame rotation, and onPreviewFrame passes
 * them with every NV21 frame to the registered ICameraCallback.
 */
package com.veldavan.face.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.log.RecordService;

import java.util.List;

/**
 * The camera preview. The camera is opened, driven and closed on its own thread, which also
 * receives the preview frames and hands them to the ICameraCallback.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback,
        ICameraInterface {
    /**
     * Used only so that getCameraInterface always answers on the main thread, whatever thread
     * called it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created by init and cleared by release; while cameraHandler is null, the stop methods and
     * surfaceCreated post nothing.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private volatile Camera camera;
    private ICameraCallback cameraCallback;
    /**
     * Written by the surface callbacks on the main thread and read by startCameraPreview on the
     * camera thread, which is why it is volatile.
     */
    private volatile boolean surfaceReady;
    /**
     * The three frame fields are set in openCamera before the preview callback is registered, so
     * every frame is reported with the current camera's size and rotation.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering here lets surfaceCreated attach the holder to a camera that was opened
        // before the surface existed.
        getHolder().addCallback(this);
    }

    /**
     * Opens the front camera (or the first one when frontCamera is false or there is no front
     * one) on the camera thread and, when startPreview is set, starts the preview. The last
     * argument carries no settings in this program.
     */
    public void init(final Context context, final boolean frontCamera, final boolean startPreview, Object settings) {
        // The thread is created only once, so repeated init calls share one queue and one camera.
        if (cameraThread == null) {
            cameraThread = new HandlerThread("dtf-camera");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second init does not reopen an open camera, but it still starts the preview
                // again when startPreview is set.
                if (camera == null) {
                    openCamera(context, frontCamera);
                }
                if (camera != null && startPreview) {
                    startCameraPreview();
                }
            }
        });
    }

    public void setCameraCallback(ICameraCallback callback) {
        this.cameraCallback = callback;
    }

    /**
     * Answers on the main thread once the camera thread has done what was asked before: this view
     * when the camera is open, null otherwise.
     */
    public void getCameraInterface(final ICamCallback<ICameraInterface> callback) {
        // Before init or after release there is no queue, so the answer is null; it is still
        // posted, so callers always get it asynchronously.
        if (cameraHandler == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(null);
                }
            });
            return;
        }
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // This is evaluated on the camera thread, so it reflects any open or close that
                // was posted earlier.
                final ICameraInterface result = camera != null ? CameraSurfaceView.this : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /** Closes the camera and ends the camera thread. */
    public void release() {
        // The callback is removed first so that a later surfaceCreated can no longer post a
        // preview start to a thread that is ending.
        getHolder().removeCallback(this);
        if (cameraHandler != null) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
            // quitSafely still runs the messages already queued, including the close just posted;
            // the camera is therefore released before the looper stops.
            cameraThread.quitSafely();
            // After this, stopCamera and stopPreview do nothing, and a later init builds a fresh
            // thread.
            cameraHandler = null;
            cameraThread = null;
        }
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public void stopCamera() {
        if (cameraHandler != null) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
        }
    }

    @Override
    public void stopPreview() {
        if (cameraHandler != null) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.stopPreview();
                    }
                }
            });
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The field is read once into a local so that a setCameraCallback call from another thread
        // cannot swap it between the null check and the call.
        ICameraCallback callback = cameraCallback;
        if (callback != null && data != null) {
            callback.onPreviewFrame(data, frameWidth, frameHeight, frameRotation);
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The flag is set before the post so that the posted startCameraPreview attaches the
        // holder.
        surfaceReady = true;
        if (cameraHandler != null) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This only restarts a camera that is already open; a camera opened later
                    // attaches the surface through init's own startCameraPreview.
                    if (camera != null) {
                        startCameraPreview();
                    }
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is not stopped here; the flag only keeps later starts from attaching a
        // holder whose surface is gone.
        surfaceReady = false;
    }

    private void openCamera(Context context, boolean frontCamera) {
        // The first camera is the default, and -1 means the device reports no cameras.
        int cameraId = Camera.getNumberOfCameras() > 0 ? 0 : -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop is skipped entirely when frontCamera is false; otherwise the first front-facing
        // id wins, and without one the default 0 stays.
        for (int id = 0; frontCamera && id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = id;
                break;
            }
        }
        // With no camera, the failure is logged and camera stays null, so init skips the preview
        // and getCameraInterface answers null.
        if (cameraId == -1) {
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", "no camera");
            return;
        }
        try {
            // The info is read again for the chosen id because the loop may have left it holding a
            // different camera's info, or none at all.
            Camera.getCameraInfo(cameraId, info);
            Camera opened = Camera.open(cameraId);
            Camera.Parameters parameters = opened.getParameters();
            // An empty list gives null, and the exception that the next line then throws ends in
            // the catch below, with camera left null.
            Camera.Size size = pickPreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            opened.setParameters(parameters);
            frameWidth = size.width;
            frameHeight = size.height;

            int displayRotation = DisplayUtil.getRotation(context);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Front camera with orientation 270 and display rotation 0 gives a frame rotation of
            // 270 and a display orientation of (360-270)%360 = 90, mirrored. Back camera with
            // orientation 90 and display rotation 90 gives (90-90+360)%360 = 0 for both.
            frameRotation = front ? (info.orientation + displayRotation) % 360
                    : (info.orientation - displayRotation + 360) % 360;
            opened.setDisplayOrientation(front ? (360 - frameRotation) % 360 : frameRotation);
            opened.setPreviewCallback(this);
            // The camera is published last, so other queued tasks and getCamera see it only once
            // it is fully configured.
            camera = opened;
        } catch (Throwable ex) {
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(ex));
        }
    }

    /** The narrowest size at least CAMERA_MIN_WIDTH wide, or the widest when none is. */
    private Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        // Example with widths 320, 1280 and 960 and a minimum of 640: 320 is taken first, 1280
        // replaces it as the first width that reaches the minimum, and 960 replaces 1280 as
        // narrower but still wide enough. Once a size reaches the minimum, narrower sizes can
        // never replace it.
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            boolean wideEnough = size.width >= CameraConstants.CAMERA_MIN_WIDTH;
            if (best == null
                    || (wideEnough && (best.width < CameraConstants.CAMERA_MIN_WIDTH || size.width < best.width))
                    || (!wideEnough && best.width < CameraConstants.CAMERA_MIN_WIDTH && size.width > best.width)) {
                best = size;
            }
        }
        return best;
    }

    private void startCameraPreview() {
        try {
            // Without a surface, the preview starts with no display attached; surfaceCreated
            // attaches the holder later.
            if (surfaceReady) {
                camera.setPreviewDisplay(getHolder());
            }
            camera.startPreview();
        } catch (Throwable ex) {
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(ex));
        }
    }

    private void closeCamera() {
        // The field is cleared before the release so that getCamera and later tasks see null; the
        // preview callback is removed before stopPreview so that no frame arrives after the
        // release.
        Camera opened = camera;
        camera = null;
        if (opened != null) {
            opened.setPreviewCallback(null);
            opened.stopPreview();
            opened.release();
        }
    }
}
