package com.syvetia.chat.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so code without an activity can tell whether the app is in
 * the foreground.
 */
public class ApplicationLifecycleManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared by every instance and read through the static isAppInForeground, so callers need no
     * reference to the registered callback.
     */
    private static int startedActivities = 0;

    /**
     * App registers one when its process starts, with no activity started yet.
     */
    public ApplicationLifecycleManager() {
        startedActivities = 0;
    }

    public static boolean isAppInForeground() {
        // Above zero means at least one activity is between onStart and onStop.
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When one activity opens another, the new one's onStart runs before the old one's onStop,
        // so the count never drops to zero mid-switch.
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
