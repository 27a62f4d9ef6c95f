/*
 * Keeps app shortcut records as JSON strings in a named settings store, behind a lazily created
 * singleton. Callers take a new id from nextIncrementId and store JSON under that id's decimal
 * string with saveString. getShortcutInfo reads the JSON back and returns null for a missing,
 * empty or unparseable entry.
 */
package com.welsaro.screenlock.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.item.AppShortcutInfo;

public class AppShortcutStore {

    private static volatile AppShortcutStore instance;
    private final SettingsPrefs settings;
    private static final Object lock = new Object();

    private AppShortcutStore() {
        settings = new SettingsPrefs(ScreenLockUtils.getAppContext(), "App_Shortcuts_Settings");
    }

    public static AppShortcutStore getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppShortcutStore();
                }
            }
        }
        return instance;
    }

    public int nextIncrementId() {
        // The counter starts at 10000, so the first id handed out is 10001; the read and the write
        // are two separate settings calls.
        int incId = settings.getInt("IncrementId", 10000) + 1;
        settings.putInt("IncrementId", incId);
        return incId;
    }

    public AppShortcutInfo getShortcutInfo(long incId) {
        String val = settings.getString(String.valueOf(incId), "");
        if (TextUtils.isEmpty(val)) {
            return null;
        }
        AppShortcutInfo shortcutInfo = null;
        try {
            Gson gson = new Gson();
            shortcutInfo = gson.fromJson(val, AppShortcutInfo.class);
        } catch (Exception e) {
            // ignore
        }
        return shortcutInfo;
    }

    public void saveString(String key, String val) {
        settings.putString(key, val);
    }
}
