/*
 * Stores block-screen options in a SettingsPrefs file named "BSSettings", reached through one
 * lazily created shared instance. Each getter reads a fixed key with its own default, and the
 * matching setter writes the same key, so a key spelled differently in a getter and its setter
 * would split one option into two. The instance is built with the context returned by
 * ScreenLockUtils.getAppContext, so that must already return a context before the first
 * getInstance call.
 */
package com.welsaro.screenlock.util;

import android.annotation.SuppressLint;
import android.graphics.Point;

import com.welsaro.base.SettingsPrefs;

public class BlockScreenSettings {
    private final SettingsPrefs prefs;
    /**
     * The field is volatile so the double-checked locking in getInstance hands other threads a
     * fully constructed object; the lint suppression covers the context held inside prefs.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BlockScreenSettings instance;
    private static final Object lock = new Object();

    /**
     * Checks once without the lock for speed and again inside it, so two threads that both pass
     * the first check still create only one instance.
     */
    public static BlockScreenSettings getInstance() {
        if (instance == null)
            synchronized (lock) {
                if (instance == null)
                    instance = new BlockScreenSettings();
            }
        return instance;
    }

    private BlockScreenSettings() {
        prefs = new SettingsPrefs(ScreenLockUtils.getAppContext(), "BSSettings");
    }

    public void setIncomingCall(boolean receiving) {
        prefs.putBoolean("IncomingCall", receiving);
    }

    public int getCountdownDuration() {
        // Defaults to 5 when no duration has been saved.
        return prefs.getInt("CountdownDuration", 5);
    }

    /**
     * Returns a new Point on each call, built from two separately stored ints; both default to 0,
     * so an unsaved position reads as (0, 0).
     */
    public Point getUnBlockButtonPosition() {
        Point btnPos = new Point();
        btnPos.x = prefs.getInt("UnBlockBtnX", 0);
        btnPos.y = prefs.getInt("UnBlockBtnY", 0);
        return btnPos;
    }

    public boolean getBlockHardwareButtons() {
        return prefs.getBoolean("BlockHardwareButtons", false);
    }

    public boolean getKeepScreenOn() {
        return prefs.getBoolean("KeepScreenOn", false);
    }

    public boolean getKeyBack() {
        return prefs.getBoolean("KeyBack", false);
    }

    public boolean getKeyCamera() {
        return prefs.getBoolean("KeyCamera", false);
    }

    public boolean getKeyAppHome() {
        return prefs.getBoolean("KeyAppHome", false);
    }

    public boolean getKeyAppSwitch() {
        return prefs.getBoolean("KeyAppSwitch", false);
    }

    public boolean getKeyVolumeKey() {
        return prefs.getBoolean("KeyVolumeKey", false);
    }

    public boolean getNetflix() {
        return prefs.getBoolean("Netflix", false);
    }

    /**
     * When RemoteConfig.isFeatureOff1() is true this returns true whatever setShowResult stored;
     * otherwise it returns the stored value, which defaults to true.
     */
    public boolean getShowResult() {
        if (RemoteConfig.isFeatureOff1())
            return true;
        return prefs.getBoolean("ShowResult", true);
    }

    public boolean getTips() {
        return prefs.getBoolean("Tips", true);
    }

    /**
     * Unlike the key flags, this defaults to true, so before setIncomingCall is ever called the
     * getter reports true.
     */
    public boolean getIncomingCall() {
        return prefs.getBoolean("IncomingCall", true);
    }

    public void setBlockHardwareButtons(boolean enable) {
        prefs.putBoolean("BlockHardwareButtons", enable);
    }

    public void setCountdownDuration(int duration) {
        prefs.putInt("CountdownDuration", duration);
    }

    public void setKeepScreenOn(boolean keepOn) {
        prefs.putBoolean("KeepScreenOn", keepOn);
    }

    public void setKeyBack(boolean keyBack) {
        prefs.putBoolean("KeyBack", keyBack);
    }

    public void setKeyCamera(boolean keyCamera) {
        prefs.putBoolean("KeyCamera", keyCamera);
    }

    public void setKeyAppHome(boolean keyAppHome) {
        prefs.putBoolean("KeyAppHome", keyAppHome);
    }

    public void setKeyAppSwitch(boolean keyAppSwitch) {
        prefs.putBoolean("KeyAppSwitch", keyAppSwitch);
    }

    public void setKeyVolumeKey(boolean volumeKey) {
        prefs.putBoolean("KeyVolumeKey", volumeKey);
    }

    public void setNetflix(boolean netflix) {
        prefs.putBoolean("Netflix", netflix);
    }

    public void setShowResult(boolean showResult) {
        prefs.putBoolean("ShowResult", showResult);
    }

    public void setTips(boolean tips) {
        prefs.putBoolean("Tips", tips);
    }

    /**
     * Uses the keys UnBlockBtnX and UnBlockBtnY, which getUnBlockButtonPosition reads back into
     * one Point.
     */
    public void setUnBlockButtonPosition(int x, int y) {
        prefs.putInt("UnBlockBtnX", x);
        prefs.putInt("UnBlockBtnY", y);
    }
}
