/*
 * A loading-screen fragment whose show and hide methods only switch the visibility of views found
 * in onCreateView. These methods must therefore not be called before the view exists. Title-bar
 * clicks go to the most recently set close callback and are ignored while none is set.
 * getAuthorizationViewContainer returns the container in which the guide page is placed.
 */
package com.veldavan.face.ui.toyger;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.log.RecordService;

/**
 * The loading screen's UI: a loading view, the guide page's container under a title bar (back,
 * close) and a progress bar, and the message box.
 */
public class FaceLoadingFragment extends Fragment implements IDTLoadingFragment {

    /**
     * All of these views stay null until onCreateView runs.
     */
    private View loadingView;
    private View authView;
    private View backButton;
    private FrameLayout authContainer;
    private IDTFragment.ICloseCallBack closeCallBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dtf_fragment_loading, container, false);
        loadingView = root.findViewById(R.id.dtf_loading_view);
        authView = root.findViewById(R.id.dtf_auth_view);
        authContainer = root.findViewById(R.id.dtf_auth_container);
        // initTitleBar later shows this button or removes it from the layout.
        backButton = root.findViewById(R.id.dtf_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeCallBack != null) {
                    closeCallBack.onBack();
                }
            }
        });
        root.findViewById(R.id.dtf_title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeCallBack != null) {
                    closeCallBack.onClose();
                }
            }
        });
        return root;
    }

    @Override
    public void onUILoadSuccess() {
        // Logs a level-2 event with the concrete class name, so a subclass reports its own name.
        RecordService.getInstance().recordEvent(2, "loadingUI", "fragment", getClass().getSimpleName());
    }

    @Override
    public void setCloseCallBack(IDTFragment.ICloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showAuthorizationView() {
        authView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAuthorizationView() {
        authView.setVisibility(View.GONE);
    }

    @Override
    public FrameLayout getAuthorizationViewContainer() {
        return authContainer;
    }

    @Override
    public void initTitleBar(boolean canGoBack) {
        backButton.setVisibility(canGoBack ? View.VISIBLE : View.GONE);
    }

    /**
     * A box with an OK button and, when negative is given, a cancel button; it cannot be dismissed
     * otherwise.
     */
    @Override
    public void showMessageBox(String title, String msg, String positive, String negative, String code, final IMessageBoxCB cb) {
        RecordService.getInstance().recordEvent(2, "messageBox", "code", code);
        // The button listeners call cb without a null check, so cb must be non-null. The dialog is
        // not stored, so nothing here can dismiss it later.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cb.onOK();
                    }
                });
        // A null negative label gives a box with a single button, and cb.onCancel never runs.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cb.onCancel();
                }
            });
        }
        builder.show();
    }
}
