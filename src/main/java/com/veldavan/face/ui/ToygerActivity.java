/*
 * Builds either the face screen or the wish screen from classes chosen through ToygerConfig,
 * creating both the fragment and the presenter by reflection in onCreate. After that it passes
 * every lifecycle callback, the back key and each activity result to that single presenter. The
 * wish control callbacks keep no state of their own here; they read and write fields of the shared
 * ToygerConfig and ToygerPresenter singletons. Because of this, onCreate must succeed before any
 * other callback runs.
 */
package com.veldavan.face.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ToygerPresenter;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.config.VoiceConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.ui.toyger.FaceShowFragment;
import com.veldavan.face.ui.toyger.FaceShowPresenter;
import com.veldavan.face.ui.toyger.IPresenter;
import com.veldavan.face.ui.toyger.IWishPresenter;
import com.veldavan.wish.ui.WishFragment;
import com.veldavan.wish.ui.WishShowPresenter;

/**
 * The face flow's screen: it shows the fragment (the host's custom one, else FaceShowFragment)
 * and hands the presenter that fragment once its view is up, then its lifecycle, the back key and
 * activity results. With a wish config the screen is the wish one (ToygerConfig's wish fragment and
 * presenter, by default WishFragment and WishShowPresenter), whose control callback this is: the
 * face capture is held until every item is recorded.
 */
public class ToygerActivity extends FaceBaseActivity implements IWishPresenter.IWishControlCallback {

    /**
     * Set once in onCreate. Every forwarding method below uses it without a null check.
     */
    private IPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment class supplied by the host replaces the default FaceShowFragment, but a wish
        // config below overrides both.
        Class<? extends IDTFragment> fragmentClz = ToygerConfig.getInstance().getUiCustomFragment();
        if (fragmentClz == null) {
            fragmentClz = FaceShowFragment.class;
        }
        Class<?> presenterClz = FaceShowPresenter.class;
        WishConfig wishConfig = ToygerConfig.getInstance().getWishConfig();
        // The presenter is told whether to hold capture for the wish step before any fragment
        // exists. onWishComplete later clears wishHold.
        ToygerPresenter.getInstance().holdForWish(wishConfig != null);
        if (wishConfig != null) {
            // Both defaults are written together, and only when no wish fragment class is set yet.
            // They are stored back in ToygerConfig, so later reads return the same classes.
            if (ToygerConfig.getInstance().getWishFragmentClz() == null) {
                ToygerConfig.getInstance().setWishFragmentClz(WishFragment.class);
                ToygerConfig.getInstance().setWishPresenterClz(WishShowPresenter.class);
            }
            fragmentClz = ToygerConfig.getInstance().getWishFragmentClz();
            presenterClz = ToygerConfig.getInstance().getWishPresenterClz();
        }
        IDTFragment fragment;
        try {
            // Both classes need a public no-argument constructor. A reflection failure, or a
            // presenter class that is not an IPresenter, becomes an IllegalStateException that
            // aborts onCreate.
            fragment = fragmentClz.newInstance();
            presenter = (IPresenter) presenterClz.newInstance();
            // Only wish presenters receive the control callback. Through it they reach
            // getWishConfig, getBizId and the recording flags on this activity.
            if (presenter instanceof IWishPresenter) {
                ((IWishPresenter) presenter).setWishControlCallback(this);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The presenter receives the fragment before the transaction commits. The fragment calls
        // onViewAttach later, once its view exists.
        presenter.onCreate(fragment, this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, (Fragment) fragment).commit();
    }

    @Override
    public WishConfig getWishConfig() {
        return ToygerConfig.getInstance().getWishConfig();
    }

    @Override
    public VoiceConfig getVoiceConfig() {
        WishConfig wishConfig = getWishConfig();
        // Returns null when there is no wish config or when the config has no control section.
        return wishConfig == null || wishConfig.controlConfig == null ? null : wishConfig.controlConfig.voiceConfig;
    }

    @Override
    public String getBizId() {
        return ToygerConfig.getInstance().getZimId();
    }

    @Override
    public void setCanHandleHighQualityImage(boolean canHandle) {
        // Writes the shared ToygerPresenter flag directly and keeps no copy here.
        ToygerPresenter.getInstance().wishRecording = canHandle;
    }

    @Override
    public void onWishComplete() {
        // Clearing wishHold releases the face capture that onCreate put on hold.
        ToygerPresenter.getInstance().wishHold = false;
    }

    /** Called by the fragment when its view is up. */
    public void onViewAttach(IDTFragment fragment) {
        presenter.onViewAttach(fragment, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before super.onDestroy. This is the reverse of the other
        // lifecycle methods, which call super first.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the presenter does not consume the key.
        if (!presenter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }
}
