/*
 * Lazily creates one process-wide manager with double-checked locking. On the first init call with
 * a usable context, it loads the tracker class by name, initialises it with the application
 * context, and only then stores it. Later init calls return at once, so the first successful load
 * wins. A failed reflective load is logged and leaves the tracker null, so a later init can try
 * again.
 */
package com.welsaro.base.analytics;

import android.content.Context;

import com.welsaro.base.log.Logger;

/**
 * Holds one AnalyticsTracker chosen at init, loaded by name like the other managers' proxies.
 * Until then getTracker returns null.
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";

    private static volatile AnalyticsManager instance;

    private AnalyticsTracker tracker;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Type 1 selects the Firebase tracker; any other type throws IllegalArgumentException.
     */
    public synchronized void init(Context context, int type) {
        // A null context is ignored rather than treated as an error, and an already set tracker
        // makes repeated calls do nothing.
        if (context == null || tracker != null) {
            return;
        }
        if (type != 1) {
            throw new IllegalArgumentException("not support tracker type");
        }
        try {
            AnalyticsTracker tracker = (AnalyticsTracker) Class.forName(
                    "com.welsaro.analytics.firebase.FirebaseAnalyticsTracker").newInstance();
            tracker.init(context.getApplicationContext());
            // Assigned only after tracker.init returns, so getTracker never hands out a tracker
            // that has not been initialised.
            this.tracker = tracker;
        } catch (ReflectiveOperationException e) {
            Logger.getInstance().log(TAG, "init " + e);
        }
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }
}
