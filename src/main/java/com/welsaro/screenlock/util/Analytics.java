/*
 * Static wrappers that forward app events to the tracker from AnalyticsManager, each doing nothing
 * when no tracker is available. Most methods make a single tracker call. setScreenName remembers
 * the last screen in currentScreen so that repeats are dropped. recordScreenCapture keeps a
 * per-day counter in the "GaTracker" preferences and hands the previous day's total to the tracker
 * once a new day is seen. endSession stops the tracker and then runs recordScreenCapture(false),
 * so a finished day's count is reported without counting a new capture.
 */
package com.welsaro.screenlock.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.analytics.AnalyticsManager;
import com.welsaro.base.analytics.AnalyticsTracker;
import com.welsaro.base.icon.IconInfo;

public class Analytics {

    private final static String TAG = "f0";

    /**
     * Last screen name accepted by setScreenName; it is compared ignoring case so that repeated
     * names are skipped.
     */
    public static String currentScreen = "";


    /**
     * Passes count straight to the tracker's setLogLevel.
     */
    public static void sendLockEvent(int count) {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.setLogLevel(count);
        }
    }

    public static void endSession() {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.stop();
        }
        // Runs after stop so the daily capture counter rolls over and any earlier day's total is
        // reported without counting a capture.
        recordScreenCapture(false);
    }

    /**
     * Forwards count as the tracker's dispatch interval.
     */
    public static void sendCount(int count) {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.setDispatchInterval(count);
        }
    }

    public static void flush() {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.flush();
        }
    }

    /**
     * Asks the tracker to dispatch what it holds; flush above calls the tracker's flush instead.
     */
    public static void reportPending() {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.dispatch();
        }
    }

    /**
     * Builds a report from the tag, ex.toString() and at most five stack frames, each written as
     * class.method line. It sends the report through the tracker's setUserId and to the debug log.
     * A null or empty tag drops the report, and ex must be non-null.
     */
    public static void logException(String tag, Exception ex) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        String trace = tag + "\n" + ex.toString();
        int i = 0;
        for (StackTraceElement s : ex.getStackTrace()) {
            // Caps the frames at five: a 12-frame exception yields the header line plus frames 0
            // to 4.
            if (i >= 5) {
                break;
            }
            trace += ("\n" + s.getClassName() + "." + s.getMethodName() + " " + s.getLineNumber());
            ++i;
        }
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.setUserId(trace);
        }
        Logger.logDebug(TAG, "logException " + trace);
    }

    /**
     * Reports name through the tracker's trackException; null or empty names are ignored.
     */
    public static void trackScreen(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.trackException(name);
        }
    }

    public static void setScreenName(String screen) {
        // Skips empty names and a name equal to the last one ignoring case, so "Main" followed by
        // "main" is reported only once.
        if (TextUtils.isEmpty(screen) || screen.equalsIgnoreCase(currentScreen)) {
            return;
        }
        currentScreen = screen;
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.trackError(screen);
        }
    }

    /**
     * Sends path through the tracker's trackScreen only while RemoteConfig.isFeatureOff2() returns
     * true.
     */
    public static void logDebugEvent(String path) {
        if (!RemoteConfig.isFeatureOff2()) {
            return;
        }
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.trackScreen(path);
        }
    }

    public static void trackEvent(String category, String action) {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.trackEvent(category, action);
        }
    }

    /**
     * Counts successful captures per calendar day. Example: the stored time is yesterday and the
     * count is 3, so 3 goes to setSessionTimeout, the count resets to 0, a success raises it to 1,
     * and today's time is stored. A stored time of -1 means nothing was saved yet, so nothing is
     * reported.
     */
    public static void recordScreenCapture(boolean success) {
        SettingsPrefs preferences = new SettingsPrefs(ScreenLockUtils.getAppContext(), "GaTracker");
        long lastTime = preferences.getLong("ScreenCaptureLastTime", -1);
        int count = preferences.getInt("ScreenCaptureCount", 0);
        if (!DateUtils.isToday(lastTime)) {
            if (lastTime != -1 && count > 0) {
                AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
                if (tracker != null) {
                    tracker.setSessionTimeout(count);
                }
            }
            count = 0;
        }
        if (success) {
            count++;
        }
        // The timestamp is rewritten on every call, even when success is false, which marks today
        // as the counter's day.
        preferences.putLong("ScreenCaptureLastTime", System.currentTimeMillis());
        preferences.putInt("ScreenCaptureCount", count);
    }

    public static void trackUserProperty(String name, String value) {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.setUserProperty(name, value);
        }
    }

    public static void trackIcon(IconInfo icon) {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.trackIcon(icon);
        }
    }

    public static void trackOverlayWindow(int overlayId) {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            // Page name follows OW_<id>_Google Play, so overlay 3 gives "OW_3_Google Play".
            tracker.trackPage("OW_" + overlayId + "_Google Play");
        }
    }

    /** Records, as a user property, whether the capture result gallery has been shown. */
    public static void setResultScreenShown(boolean shown) {
        trackUserProperty("ResultScreenShown", String.valueOf(shown));
    }

    /**
     * Starts the tracker; endSession is the matching stop.
     */
    public static void trackAppOpen() {
        AnalyticsTracker tracker = AnalyticsManager.getInstance().getTracker();
        if (tracker != null) {
            tracker.start();
        }
    }
}
