package com.cynorio;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Follows the activities (BaseActivity reports its lifecycle here) to tell which one the
 * driver sees and whether the app is in front.
 */
public class ActivityLifecycleObserver {

    private static final String TAG = ActivityLifecycleObserver.class.getSimpleName();

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private int startedCount;
    private int resumedCount;

    public synchronized void onActivityCreated(Activity activity) {
        Log.d(TAG, "[onActivityCreated] " + activity.getClass().getSimpleName());
    }

    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
        this.activity = new WeakReference<>(activity);
    }

    public synchronized void onActivityResumed(Activity activity) {
        resumedCount++;
        this.activity = new WeakReference<>(activity);
    }

    public synchronized void onActivityPaused(Activity activity) {
        resumedCount = Math.max(resumedCount - 1, 0);
    }

    public synchronized void onActivityStopped(Activity activity) {
        startedCount = Math.max(startedCount - 1, 0);
    }

    public synchronized void onActivityDestroyed(Activity activity) {
        if (getActivity() == activity) {
            this.activity = new WeakReference<>(null);
        }
    }

    /**
     * The activity that was started or resumed last, or null.
     */
    public synchronized Activity getActivity() {
        return activity.get();
    }

    /**
     * True while an activity of the app is resumed.
     */
    public synchronized boolean isActivityInForeground() {
        return resumedCount > 0;
    }
}
