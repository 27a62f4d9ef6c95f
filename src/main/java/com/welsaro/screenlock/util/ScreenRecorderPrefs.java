/*
 * Holds the screen recorder's preferences in a process-wide singleton with its own SettingsPrefs
 * store, "ScreenRecorderSettings", separate from the main settings. Getters return a fixed default
 * for absent keys. getAudioSourceName turns the audio setting into a localized label,
 * isCountdownEnabled is derived from the countdown, and isShowResult can be forced to true by
 * remote config.
 */
package com.welsaro.screenlock.util;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderConfig;
import com.welsaro.screenlockpaid.R;

public class ScreenRecorderPrefs {

    private static final Object lock = new Object();
    private static volatile ScreenRecorderPrefs instance;

    private final SettingsPrefs settings;

    private ScreenRecorderPrefs() {
        settings = new SettingsPrefs(
                ScreenLockUtils.getAppContext(),
                "ScreenRecorderSettings");
    }

    /**
     * Uses the same double-checked locking as AppSettings: a volatile field, with the lock taken
     * only while no instance exists.
     */
    public static ScreenRecorderPrefs getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ScreenRecorderPrefs();
                }
            }
        }
        return instance;
    }

    public int getAudioSource() {
        return settings.getInt("AudioSource", 1);
    }

    public void setAudioSource(int value) {
        settings.putInt("AudioSource", value);
    }

    public String getAudioSourceName() {
        // Uses the same default of 1 as getAudioSource, so an unset source is labelled as the
        // microphone.
        int source = settings.getInt("AudioSource", 1);
        // 1 is the microphone, anything else records without sound
        if (source != 1) {
            return ScreenLockUtils.getAppContext().getResources().getString(R.string.audio_source_no_sound);
        }
        return ScreenLockUtils.getAppContext().getResources().getString(R.string.audio_source_mic);
    }

    public int getCountdown() {
        return settings.getInt("Countdown", 3000);
    }

    public void setCountdown(int value) {
        settings.putInt("Countdown", value);
    }

    public boolean isCountdownEnabled() {
        // The default of 3000 makes this true; a stored 0 or any negative value turns the
        // countdown off.
        return getCountdown() > 0;
    }

    public String getCustomPath() {
        // The default is read from ScreenRecorderConfig.outputDirectory on each call and applies
        // until a custom path is stored.
        return settings.getString("CustomPath", ScreenRecorderConfig.outputDirectory);
    }

    public void setCustomPath(String path) {
        settings.putString("CustomPath", path);
    }

    public String getFolderType() {
        return settings.getString("FolderType", "TYPE_DIRECTORY_DCIM");
    }

    public void setFolderType(String folderType) {
        settings.putString("FolderType", folderType);
    }

    public int getResolution() {
        // Returns -1000 when no resolution has been stored.
        return settings.getInt("Resolution", -1000);
    }

    public void setResolution(int value) {
        settings.putInt("Resolution", value);
    }

    public boolean isScreenOffStop() {
        return settings.getBoolean("ScreenOffStop", false);
    }

    public void setScreenOffStop(boolean value) {
        settings.putBoolean("ScreenOffStop", value);
    }

    public boolean isShakeStop() {
        return settings.getBoolean("ShakeStop", false);
    }

    public void setShakeStop(boolean value) {
        settings.putBoolean("ShakeStop", value);
    }

    public int getShakeStopSensitivity() {
        return settings.getInt("ShakeStopSensitivity", 1);
    }

    public void setShakeStopSensitivity(int value) {
        settings.putInt("ShakeStopSensitivity", value);
    }

    public boolean isShowResult() {
        // While RemoteConfig.isFeatureOff5() is true, the stored value is ignored and true is
        // returned. setShowResult still writes, so the stored choice applies again once that check
        // returns false.
        if (RemoteConfig.isFeatureOff5()) {
            return true;
        }
        return settings.getBoolean("ShowResult", true);
    }

    public void setShowResult(boolean value) {
        settings.putBoolean("ShowResult", value);
    }

}
