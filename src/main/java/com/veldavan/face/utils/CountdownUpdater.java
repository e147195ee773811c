package com.veldavan.face.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A countdown in whole seconds on the main thread: the full count at once, then one update a
 * second down to 0, then onCountdownCompleted.
 */
public class CountdownUpdater {

    public interface Callback {
        void onCountDownUpdate(int countdown);

        void onCountdownCompleted();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private int remaining;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (CountdownUpdater.this) {
                if (!running) {
                    return;
                }
                remaining--;
                if (remaining > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    running = false;
                }
            }
            callback.onCountDownUpdate(remaining);
            if (remaining <= 0) {
                callback.onCountdownCompleted();
            }
        }
    };

    private CountdownUpdater(int seconds, Callback callback) {
        this.remaining = seconds;
        this.callback = callback;
    }

    public static CountdownUpdater startCountDown(final int seconds, final Callback callback) {
        CountdownUpdater updater = new CountdownUpdater(seconds, callback);
        updater.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCountDownUpdate(seconds);
            }
        });
        updater.resume();
        return updater;
    }

    /** Stops the count; resume goes on from the second it stopped at. */
    public synchronized void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public synchronized void resume() {
        if (!running && remaining > 0) {
            running = true;
            handler.postDelayed(tick, 1000);
        }
    }

    /** Ends the count for good, without completing it. */
    public synchronized void cleanup() {
        pause();
        remaining = 0;
    }
}
