/*
 * Static typed accessors over ConfigManager's values. Each getter names one key and its default,
 * flags are stored as longs where nonzero means true, and the string getters never return null.
 * fetchRemoteConfig registers a one-shot listener and then sets the fetch intervals to zero.
 */
package com.welsaro.screenlock.util;

import com.welsaro.base.config.ConfigListener;
import com.welsaro.base.config.ConfigManager;

/**
 * The app's remote settings, read through ConfigManager. Each getter falls back to its default
 * while the config is not initialised or holds no value for the key.
 */
public class RemoteConfig {

    public static boolean isFeatureOff1() {
        return getBoolean("feature_off_1", false);
    }

    public static boolean isFeatureOff2() {
        return getBoolean("feature_off_2", false);
    }

    public static boolean isFeatureOff3() {
        return getBoolean("feature_off_3", false);
    }

    public static boolean isFeatureOff4() {
        return getBoolean("feature_off_4", false);
    }

    public static boolean isFeatureOff5() {
        return getBoolean("feature_off_5", false);
    }

    public static boolean isVipRequired() {
        return getBoolean("vip_required", false);
    }

    public static boolean isShowResultEnabled() {
        return getBoolean("show_result_enabled", true);
    }

    public static boolean isScreenCaptureResultEnabled() {
        return getBoolean("screen_capture_result_enabled", true);
    }

    public static long getDailyCheckIntervalHours() {
        // Hours between daily checks; 24 when the key is unset.
        return ConfigManager.getInstance().getConfigLong("daily_check_interval_hours", 24);
    }

    /** Days after an ad click during which no ad is shown; 0 or less means none. */
    public static long getAdClickNotify() {
        return ConfigManager.getInstance().getConfigLong("ad_click_notify", 0);
    }

    /** Minutes between weather refreshes. */
    public static long getWeatherUpdateInterval() {
        return ConfigManager.getInstance().getConfigLong("weather_update_interval", 30);
    }

    public static String getWeatherKey() {
        String key = ConfigManager.getInstance().getConfigString("weather_key", "");
        // A null from the manager becomes empty, so callers can use the result without a null
        // check.
        return key == null ? "" : key;
    }

    /** Scheme, host and port of the forecast server; a run may point it at another machine. */
    public static String getWeatherHost() {
        String host = ConfigManager.getInstance().getConfigString("weather_host", null);
        return host == null ? "https://api.openweathermap.org" : host;
    }

    /**
     * Asks the config for fresh values; callback, when not null, runs once they have arrived.
     */
    public static void fetchRemoteConfig(final ConfigListener callback) {
        final ConfigManager manager = ConfigManager.getInstance();
        manager.addListener(new ConfigListener() {
            @Override
            public void onConfigChanged() {
                // Because the listener removes itself on the first change, the callback runs at
                // most once per call and is not kept afterwards.
                manager.removeListener(this);
                if (callback != null) {
                    callback.onConfigChanged();
                }
            }
        });
        // Called after the listener is added, so a change this call brings about is not missed.
        manager.setFetchInterval(0, 0);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        // Example: a stored 1, or any other nonzero value, is true and 0 is false; a missing key
        // yields the default as 1 or 0.
        return ConfigManager.getInstance().getConfigLong(key, defaultValue ? 1 : 0) != 0;
    }
}
