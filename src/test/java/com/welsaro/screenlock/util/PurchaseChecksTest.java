/*
 * Writes values straight into the "Settings" shared preferences and checks how the purchase checks
 * in ScreenLockUtils read them back: SubState for the always-allowed check, AdFreeExpiredTime
 * against the current time for the ad-free check, and AppInstallTime for the trial.
 */
package com.welsaro.screenlock.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The subscription and trial checks read the stored state and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseChecksTest {

    /**
     * commit() writes synchronously, so each check that follows already sees the value just
     * stored.
     */
    private final SharedPreferences settings = RuntimeEnvironment.getApplication()
            .getSharedPreferences("Settings", Context.MODE_PRIVATE);

    @Test
    public void subscriptionAndAdFreeTime() {
        // With empty preferences neither check passes.
        assertFalse(ScreenLockUtils.isAlwaysAllowed());
        assertFalse(ScreenLockUtils.isAdFree());

        // Of the values tried, only SubState 1 passes; 2 is rejected the same as the empty
        // default.
        settings.edit().putInt("SubState", 2).commit();
        assertFalse(ScreenLockUtils.isAlwaysAllowed());
        settings.edit().putInt("SubState", 1).commit();
        assertTrue(ScreenLockUtils.isAlwaysAllowed());

        // An expiry one second in the past is not ad free, while one an hour ahead is.
        settings.edit().putInt("SubState", 0)
                .putLong("AdFreeExpiredTime", System.currentTimeMillis() - 1000).commit();
        assertFalse(ScreenLockUtils.isAdFree());
        settings.edit().putLong("AdFreeExpiredTime", System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS).commit();
        assertTrue(ScreenLockUtils.isAdFree());
    }

    @Test
    public void trialRunsOutAWeekAfterTheInstall() {
        long now = System.currentTimeMillis();
        // An install 6 days ago is still in the trial and one 8 days ago is not; the exact
        // seven-day edge is not tested.
        settings.edit().putLong("AppInstallTime", now - 6 * DateUtils.DAY_IN_MILLIS).commit();
        assertFalse(ScreenLockUtils.isTrialExpired());
        settings.edit().putLong("AppInstallTime", now - 8 * DateUtils.DAY_IN_MILLIS).commit();
        assertTrue(ScreenLockUtils.isTrialExpired());
    }
}
