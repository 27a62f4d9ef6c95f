/*
 * Reads the vibrate settings from the "Settings" prefs on every call and plays the pattern for the
 * stored level once.
 */
package com.welsaro.screenlock;

import android.content.Context;
import android.os.Vibrator;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.util.ScreenLockUtils;

/**
 * The short vibration that confirms an action, as set in the vibrate dialog ("VibrateEnabled",
 * "VibrateDuration").
 */
public class HapticFeedback {

    public static void perform() {
        Context context = ScreenLockUtils.getAppContext();
        SettingsPrefs settings = new SettingsPrefs(context, "Settings");
        // An unset switch counts as on, and an unset level as 1.
        if (!settings.getBoolean("VibrateEnabled", true)) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        ScreenLockUtils.vibratePattern(vibrator,
                ScreenLockUtils.getVibrationPatternForLevel(settings.getInt("VibrateDuration", 1)), -1);
    }

    /**
     * A second entry point with exactly the effect of perform.
     */
    public static void trigger() {
        perform();
    }
}
