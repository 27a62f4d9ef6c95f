/*
 * Decides whether ads may show, based on subscription, network, trial state and a
 * remote-configured pause after an ad click.
 */
package com.welsaro.screenlock.util;

import com.welsaro.screenlock.weather.NetworkChangeReceiver;

public class UtilsKeep {
    public static boolean isAdEnabled() {
        if (AppSettings.getInstance().isSubStateActive() || !NetworkChangeReceiver.isNetworkAvailable(ScreenLockUtils.getAppContext()) || !ScreenLockUtils.isTrialExpired())
            return false;
        long disableDays = RemoteConfig.getAdClickNotify();
        if (disableDays <= 0)
            return true;
        long clickTime = QuickSettingsStore.getInstance().getAdClickTime();
        long now = System.currentTimeMillis();
        // With a 3-day pause, a click 2 days ago gives false and a click 4 days ago gives true; a
        // click time in the future also gives true.
        return clickTime >= now || now >= clickTime + 86400000L * disableDays;
    }
}
