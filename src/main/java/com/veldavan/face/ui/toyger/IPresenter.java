package com.veldavan.face.ui.toyger;

import android.app.Activity;
import android.content.Intent;

import com.veldavan.face.api.IDTFragment;

/**
 * A screen's presenter: the activity hands it its fragment, lifecycle, back key and results.
 */
public interface IPresenter {

    void onCreate(IDTFragment fragment, Activity activity);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    boolean onBackPressed();

    boolean isViewActive();

    /** The fragment's views are up. */
    void onViewAttach(IDTFragment fragment, Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
