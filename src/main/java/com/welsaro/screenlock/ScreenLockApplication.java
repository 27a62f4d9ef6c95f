/*
 * Sets the app up. onCreate stores the application context for ScreenLockUtils, starts counting
 * started activities, and initialises the config, crash, analytics, location and messaging
 * managers, the last with a RemoteActionHandler. isInBackground combines that count with the flag
 * that settings-page launches raise, so a trip to a system page the app opened does not count as
 * leaving it. WorkManager gets a default configuration through getWorkManagerConfiguration.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.work.Configuration;

import com.welsaro.base.analytics.AnalyticsManager;
import com.welsaro.base.config.ConfigManager;
import com.welsaro.base.crash.CrashManager;
import com.welsaro.base.location.LocationManager2;
import com.welsaro.base.messaging.MessagingManager;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.ScreenLockUtils;

/**
 * The application: sets up the shared context and the app-wide managers, and tells whether the
 * app is in the background. WorkManager (JobMgr's jobs) takes its configuration from here the first
 * time it is used.
 */
public class ScreenLockApplication extends Application implements Configuration.Provider {

    /** Set while the user is on a system settings page that the app opened. */
    private static volatile boolean licensedFlag = false;
    /**
     * Counts activities between onActivityStarted and onActivityStopped; lifecycle callbacks
     * arrive on the main thread, where the count is changed.
     */
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so every later ScreenLockUtils call finds a context.
        ScreenLockUtils.setAppContext(this);
        registerActivityLifecycleCallbacks(new ActivityCounter());

        ConfigManager.getInstance().init(this, 1, null, null);
        CrashManager.getInstance().init(this, 1);
        AnalyticsManager.getInstance().init(this, 1);
        LocationManager2.getInstance().init(this, 1);
        MessagingManager.getInstance().init(this, 1, new RemoteActionHandler());
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * true just before the app opens a system settings page, false when one of its screens
     * resumes.
     */
    public static void setLicensedFlag(boolean value) {
        licensedFlag = value;
    }

    /** No screen of the app is started, and the user did not just go to a settings page. */
    public static boolean isInBackground() {
        // Example: two screens started and one stopped leaves 1, so the app is not in the
        // background; with 0 started but the flag raised, it is still not in the background.
        return startedActivities <= 0 && !licensedFlag;
    }

    public static String getCurrentScreenName() {
        return Analytics.currentScreen;
    }

    private static class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // Each start must be matched by a stop for the count to return to 0 when the last
            // screen leaves.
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
}
