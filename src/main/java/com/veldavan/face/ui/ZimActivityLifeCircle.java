/*
 * Tracks the SDK's activities in creation order and moves each one to the end of the list when it
 * resumes. getTopActivity therefore returns the most recently created or resumed tracked activity,
 * or null when none is tracked. Every list access is synchronized on the singleton. The tracker
 * sees events only after it is registered as the application's lifecycle callbacks.
 */
package com.veldavan.face.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the SDK's own activities (classes under com.veldavan.), newest last.
 */
public class ZimActivityLifeCircle implements Application.ActivityLifecycleCallbacks {
    private static final ZimActivityLifeCircle INSTANCE = new ZimActivityLifeCircle();

    private final List<Activity> activities = new ArrayList<>();

    public static ZimActivityLifeCircle getInstance() {
        return INSTANCE;
    }

    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized boolean hasVerifyActivity() {
        return !activities.isEmpty();
    }

    private static boolean isVerifyActivity(Activity activity) {
        // A plain prefix match on the class name, so a class in any subpackage counts.
        return activity.getClass().getName().startsWith("com.veldavan.");
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isVerifyActivity(activity)) {
            activities.add(activity);
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        // The resumed activity becomes the top one.
        if (activities.remove(activity)) {
            activities.add(activity);
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
