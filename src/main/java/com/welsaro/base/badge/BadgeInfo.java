/*
 * Keeps badge state in the "Badges" preferences. A key that was never stored reads as not viewed,
 * so every new key shows its badge until viewBadge writes true for it, and nothing here sets a key
 * back.
 */
package com.welsaro.base.badge;

import android.content.Context;

import com.welsaro.base.SettingsPrefs;

/**
 * "New" badges: a badge shows until it has been viewed once. Each badge key keeps its own viewed
 * flag in the preferences.
 */
public class BadgeInfo {
    private static final String PREFS_NAME = "Badges";

    public static boolean isShowBadge(Context context, String key) {
        return !new SettingsPrefs(context, PREFS_NAME).getBoolean(key, false);
    }

    public static void viewBadge(Context context, String key) {
        new SettingsPrefs(context, PREFS_NAME).putBoolean(key, true);
    }
}
