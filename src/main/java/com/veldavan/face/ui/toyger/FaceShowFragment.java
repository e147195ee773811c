/*
 * A face-capture fragment that looks up each view by ID in the layout from getLayoutID and
 * null-checks every one before use. Once its view exists it calls ToygerActivity.onViewAttach,
 * which hands the fragment to the presenter. The presenter then sends camera size, countdown, tips
 * and verify state through the IDTFragment methods. At most one message box is tracked at a time.
 * The audio switch and the close button report through the callbacks the presenter sets.
 */
package com.veldavan.face.ui.toyger;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ui.ToygerActivity;
import com.veldavan.face.verify.R;

/**
 * The face screen's UI: the camera preview's container, the colour-flash overlay, the tips, the
 * countdown, a close button, the spoken tips' switch and a cover with the verify loading (the wave loading); message
 * boxes are dialogs. Subclasses give their own layout through {@link #getLayoutID()}; views it
 * lacks are left out.
 */
public class FaceShowFragment extends Fragment implements IDTFragment {

    /**
     * Public so subclasses can reach the inflated root. It is null before onCreateView.
     */
    public View mRootView;
    private FrameLayout cameraContainer;
    private FrameLayout photinusContainer;
    private TextView tipsView;
    private TextView countdownView;
    private View coverView;
    /**
     * Holds the open dialog. Either button and hideMessageBox clear it, so hasShowMessageBox
     * becomes false again.
     */
    private AlertDialog messageBox;
    private ICloseCallBack closeCallBack;
    private IDTCallBack dtCallBack;
    /**
     * Starts false, so the first tap turns audio on.
     */
    private boolean audioOn;

    public int getLayoutID() {
        return R.layout.dtf_fragment_face;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before the root is returned, so every lookup sees the full view tree.
        mRootView = inflater.inflate(getLayoutID(), container, false);
        initView();
        return mRootView;
    }

    /** The view is up: the activity hands this fragment to its presenter. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the host to be ToygerActivity; any other host throws
        // ClassCastException here.
        super.onViewCreated(view, savedInstanceState);
        ((ToygerActivity) getActivity()).onViewAttach(this);
    }

    public void initView() {
        // For a subclass layout any of these lookups may return null, which the later null checks
        // allow.
        cameraContainer = (FrameLayout) findViewById(R.id.dtf_camera_container);
        photinusContainer = (FrameLayout) findViewById(R.id.dtf_photinus_container);
        tipsView = (TextView) findViewById(R.id.dtf_face_tips);
        countdownView = (TextView) findViewById(R.id.dtf_face_countdown);
        coverView = findViewById(R.id.dtf_face_cover);
        final ImageView audio = (ImageView) findViewById(R.id.dtf_face_audio);
        if (audio != null) {
            // turns the spoken tips on and off
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag and the icon flip together, and the callback receives the new
                    // value; the first tap sends true.
                    audioOn = !audioOn;
                    audio.setImageResource(audioOn ? android.R.drawable.ic_lock_silent_mode_off : android.R.drawable.ic_lock_silent_mode);
                    if (dtCallBack != null) {
                        dtCallBack.onElderAudioSwitch(audioOn);
                    }
                }
            });
        }
        View close = findViewById(R.id.dtf_face_close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeCallBack != null) {
                        closeCallBack.onClose();
                    }
                }
            });
        }
    }

    /**
     * Valid only after onCreateView, because mRootView is read directly.
     */
    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    @Override
    public void setCloseCallBack(ICloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public void setDTCallBack(IDTCallBack callBack) {
        dtCallBack = callBack;
    }

    @Override
    public void onUILoadSuccess() {
        RecordService.getInstance().recordEvent(2, "faceUI", "fragment", getClass().getSimpleName());
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the presenter.
        return false;
    }

    @Override
    public boolean isActive() {
        // isAdded is checked first, so getActivity is non-null by the time isFinishing is called.
        return isAdded() && mRootView != null && !getActivity().isFinishing();
    }

    /** A dialog that only its buttons close. */
    @Override
    public boolean onMessageBoxShow(String title, String msg, String ok, String cancel, String code, final IDTUICallBack.MessageBoxCallBack callBack) {
        // Returning false tells the presenter that no box appeared, so the presenter does not
        // pause capture.
        if (!isActive()) {
            return false;
        }
        RecordService.getInstance().recordEvent(2, "messageBox", "code", code);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setCancelable(false);
        // An empty or null message is left out rather than shown as blank text.
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        if (ok != null) {
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The field is cleared before the callback runs, so a callback that opens
                    // another box is not blocked by hasShowMessageBox.
                    messageBox = null;
                    callBack.onOK();
                }
            });
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    messageBox = null;
                    callBack.onCancel();
                }
            });
        }
        // show() returns the dialog, which is kept so hideMessageBox can dismiss it.
        messageBox = builder.show();
        return true;
    }

    @Override
    public boolean hasShowMessageBox() {
        // Also checks isShowing, so a dialog that was dismissed some other way does not block the
        // next box.
        return messageBox != null && messageBox.isShowing();
    }

    @Override
    public void hideMessageBox() {
        if (messageBox != null) {
            // Dismissing the dialog this way calls neither onOK nor onCancel.
            messageBox.dismiss();
            messageBox = null;
        }
    }

    @Override
    public FrameLayout getCameraContainer() {
        return cameraContainer;
    }

    @Override
    public FrameLayout getPhotinusContainer() {
        return photinusContainer;
    }

    /** The preview keeps the frame's proportions across the container's width. */
    @Override
    public void onCameraSizeChanged(double width, double height) {
        // Skipped until the container has a laid-out width and the frame width is positive, which
        // also avoids dividing by zero.
        if (cameraContainer != null && cameraContainer.getWidth() > 0 && width > 0) {
            ViewGroup.LayoutParams params = cameraContainer.getLayoutParams();
            // The height keeps the frame's aspect ratio. For example, a container 1080 wide with a
            // 640x480 frame gives 1080*480/640 = 810.
            params.height = (int) (cameraContainer.getWidth() * height / width);
            cameraContainer.setLayoutParams(params);
        }
    }

    @Override
    public void onCameraPreviewBegin(int stage) {
    }

    @Override
    public void onCameraPreviewEnd() {
    }

    @Override
    public void onTimeChanged(int remaining, int total) {
        if (countdownView != null) {
            // Only the remaining count is shown; total is not used.
            countdownView.setText(String.valueOf(remaining));
        }
    }

    /** The prompt, or the action's title when there is no prompt. */
    @Override
    public void onFaceTipsUpdateFace(String actionTitle, String promptTitle, Bundle extra) {
        if (tipsView != null) {
            // A null or empty prompt falls back to the action title.
            tipsView.setText(TextUtils.isEmpty(promptTitle) ? actionTitle : promptTitle);
        }
    }

    @Override
    public void onRetry(int retryCount) {
        if (tipsView != null) {
            // Clears the old tip text so it does not carry over into the new attempt.
            tipsView.setText("");
        }
    }

    @Override
    public void onVerifyBegin() {
        // Shows the cover view, which stays visible until onVerifyEnd hides it.
        startWaveLoading();
    }

    @Override
    public void onVerifyEnd() {
        stopWaveLoading();
    }

    public void startWaveLoading() {
        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
        }
    }

    public void stopWaveLoading() {
        if (coverView != null) {
            coverView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPhotinusBegin() {
    }

    @Override
    public void onPhotinusColorUpdate(int color) {
    }

    @Override
    public void onPhotinusEnd() {
        // Only the container is hidden here.
        if (photinusContainer != null) {
            photinusContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPhotinusInterrupt() {
    }
}
