/*
 * Keeps the app's persistent preferences in one process-wide object backed by a SettingsPrefs
 * store named "Settings". Each typed getter reads one key and supplies a fixed or computed default
 * when the key is absent, and each setter writes that key straight back, so every caller of
 * getInstance shares the same values. Some defaults come from platform, vendor, remote-config or
 * icon-repository state, and the floating-shortcut coordinates fall back to older keys.
 * saveIconInfo flattens an IconInfo for the floating shortcut or the notification icon into
 * separate keys, and getIconInfo rebuilds it, filling artwork fields from IconRepository by key.
 */
package com.welsaro.screenlock.util;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.IconRepository;

public class AppSettings {

    /**
     * Computed once, when the class is loaded, from the external storage paths.
     * ScreenshotPicturesDir is also the default custom screenshot path, which matches the default
     * folder type TYPE_DIRECTORY_PICTURES.
     */
    public static final String ScreenshotDir = Environment.getExternalStorageDirectory().toString() + "/Screenshots";
    public static final String ScreenshotPicturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/Screenshots";
    public static final String ScreenshotDcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Screenshots";

    /**
     * Taken only while the first instance is being built in getInstance; later reads take no lock.
     */
    private static final Object lock = new Object();

    /**
     * volatile so that a thread which sees a non-null instance without taking the lock also sees
     * its fully built settings field.
     */
    private static volatile AppSettings instance = null;

    private final SettingsPrefs settings;

    private AppSettings() {
        // Runs on the first getInstance call, so the application context must already be available
        // from ScreenLockUtils by then.
        settings = new SettingsPrefs(
                ScreenLockUtils.getAppContext(),
                "Settings");
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the object exists, and the
     * inner test stops two threads that both saw null from building two stores.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public String getAnimationTag() {
        return settings.getString("AnimationTag", "zoom_out");
    }

    public void setAnimationTag(String tag) {
        settings.putString("AnimationTag", tag);
    }

    public boolean isAppAutoBackup() {
        return settings.getBoolean("AppAutoBackup", false);
    }

    public void setAppAutoBackup(boolean autoBackup) {
        settings.putBoolean("AppAutoBackup", autoBackup);
    }

    public long getAppInstallTime() {
        return settings.getLong("AppInstallTime", -1);
    }

    public void setAppInstallTime(long value) {
        settings.putLong("AppInstallTime", value);
    }

    public boolean isAppUpdated() {
        return settings.getBoolean("AppUpdated", false);
    }

    public void setAppUpdated(boolean updated) {
        settings.putBoolean("AppUpdated", updated);
    }

    public String getAppVersion() {
        return settings.getString("AppVersion", "9.5");
    }

    public void setAppVersion(String value) {
        settings.putString("AppVersion", value);
    }

    public String getAppVersionOld() {
        return settings.getString("AppVersionOld", "9.5");
    }

    public void setAppVersionOld(String value) {
        settings.putString("AppVersionOld", value);
    }

    /**
     * Reads the HomeWidgetIconScale key with a default of 100. This key is separate from
     * FloatingShortcutIconScale, which saveIconInfo writes from IconInfo.scale with a default of
     * 1.
     */
    public float getFloatingShortcutIconScale() {
        return settings.getFloat("HomeWidgetIconScale", 100f);
    }

    public void setFloatingShortcutIconScale(float value) {
        settings.putFloat("HomeWidgetIconScale", value);
    }

    // Falls back to the older integer key when the float key is not set
    public float getFloatingShortcutIconX(float defaultValue) {
        // -1 marks the float key as unset, so a stored value of exactly -1 is also treated as
        // unset. Example: with the float key absent and the integer key holding 240, the result is
        // 240.0; with both absent, the result is defaultValue.
        float r = settings.getFloat("FloatingShortcutIconX2", -1F);
        if (r == -1F) {
            r = settings.getInt("FloatingShortcutIconX", -1);
            if (r == -1) {
                r = defaultValue;
            }
        }
        return r;
    }

    /**
     * Writes only the float key. Once this has run, the integer key is never consulted again by
     * the X getter.
     */
    public void setFloatingShortcutIconX2(float value) {
        settings.putFloat("FloatingShortcutIconX2", value);
    }

    // Falls back to the older integer key when the float key is not set
    public float getFloatingShortcutIconY(float defaultValue) {
        // Same sentinel and fallback order as the X getter: the float key first, then the integer
        // key, then defaultValue.
        float r = settings.getFloat("FloatingShortcutIconY2", -1F);
        if (r == -1F) {
            r = settings.getInt("FloatingShortcutIconY", -1);
            if (r == -1) {
                r = defaultValue;
            }
        }
        return r;
    }

    public void setFloatingShortcutIconY2(float value) {
        settings.putFloat("FloatingShortcutIconY2", value);
    }

    public int getFloatingShortcutIdleAlpha() {
        return settings.getInt("FloatingShortcutIdleAlpha", 25);
    }

    public void setFloatingShortcutIdleAlpha(int value) {
        settings.putInt("FloatingShortcutIdleAlpha", value);
    }

    public boolean isFloatingShortcutIdleEnabled() {
        return settings.getBoolean("FloatingShortcutIdleEnabled", false);
    }

    public void setFloatingShortcutIdleEnabled(boolean enabled) {
        settings.putBoolean("FloatingShortcutIdleEnabled", enabled);
    }

    public long getFloatingShortcutIdleTime() {
        return settings.getLong("FloatingShortcutIdleTime", 5000L);
    }

    public void setFloatingShortcutIdleTime(long value) {
        settings.putLong("FloatingShortcutIdleTime", value);
    }

    public long getFloatingShortcutMoveBackIdleTime() {
        return settings.getLong("FloatingShortcutMoveBackIdleTime", 2200L);
    }

    public void setFloatingShortcutMoveBackIdleTime(long value) {
        settings.putLong("FloatingShortcutMoveBackIdleTime", value);
    }

    public boolean isFloatingShortcutEnabled() {
        return settings.getBoolean("FloatingShortcutEnabled", false);
    }

    public void setFloatingShortcutEnabled(boolean enabled) {
        settings.putBoolean("FloatingShortcutEnabled", enabled);
    }

    public int getFloatingShortcutPos() {
        // -1 means no position has been chosen yet, so the position is then derived from the
        // floating shortcut's icon info.
        int pos = settings.getInt("FloatingShortcutPos", -1);

        if (pos == -1) {
            IconInfo iconInfo = IconRepository.getIconInfo(2);
            if (iconInfo != null) {
                // A saved icon with isAutoReturnDisabled false gives position 0; otherwise the
                // position is 1. Either result is stored, so later calls read it directly.
                if (!iconInfo.isAutoReturnDisabled) {
                    pos = 0;
                    setFloatingShortcutPos(pos);
                } else {
                    pos = 1;
                    setFloatingShortcutPos(pos);
                }
            } else {
                // With no icon info, 1 is returned without being stored, so the derivation repeats
                // on every call until an icon exists or a position is set.
                pos = 1;
            }
        }
        return pos;
    }

    public void setFloatingShortcutPos(int pos) {
        settings.putInt("FloatingShortcutPos", pos);
    }

    public boolean isNewVersionNotification() {
        // The default is the negation of ScreenLockUtils.isAlwaysAllowed(), and any stored value
        // overrides it.
        boolean defaultValue = !ScreenLockUtils.isAlwaysAllowed();
        return settings.getBoolean("NewVersionNotification", defaultValue);
    }

    public void setNewVersionNotification(boolean newVersionNotification) {
        settings.putBoolean("NewVersionNotification", newVersionNotification);
    }

    public boolean isScreenCaptureResult() {
        // While RemoteConfig.isFeatureOff4() is true, the stored value is ignored and true is
        // returned. The setter still writes, so the stored choice takes effect again once that
        // check returns false.
        if (RemoteConfig.isFeatureOff4()) {
            return true;
        }
        return settings.getBoolean("ScreenCaptureResult", true);
    }

    public void setScreenCaptureResult(boolean value) {
        settings.putBoolean("ScreenCaptureResult", value);
    }

    public boolean isNotificationEnabled() {
        return settings.getBoolean("NotificationEnabled", false);
    }

    public void setNotificationEnabled(boolean enabled) {
        settings.putBoolean("NotificationEnabled", enabled);
    }

    public boolean isAirGestureEnabled() {
        return settings.getBoolean("AirGestureEnabled", false);
    }

    public void setAirGestureEnabled(boolean enabled) {
        settings.putBoolean("AirGestureEnabled", enabled);
    }

    public boolean isAirGestureLockEnabled() {
        return settings.getBoolean("AirGestureLockEnabled", false);
    }

    public void setAirGestureLockEnabled(boolean enabled) {
        settings.putBoolean("AirGestureLockEnabled", enabled);
    }

    public boolean isShakePhoneEnabled() {
        return settings.getBoolean("ShakePhoneEnabled", false);
    }

    public void setShakePhoneEnabled(boolean shakePhoneEnabled) {
        settings.putBoolean("ShakePhoneEnabled", shakePhoneEnabled);
    }

    public int getShakePhoneSensitivity() {
        return settings.getInt("ShakePhoneSensitivity", 1);
    }

    public void setShakePhoneSensitivity(int value) {
        settings.putInt("ShakePhoneSensitivity", value);
    }

    public String getIconSet() {
        // Returns null rather than a default set when no icon set has been stored, so callers must
        // handle null.
        return settings.getString("IconSet", null);
    }

    public void setIconSet(String iconSet) {
        settings.putString("IconSet", iconSet);
    }

    public int getFlipCoverType() {
        return settings.getInt("FlipCoverType", -1);
    }

    public void setFlipCoverType(int flipCoverType) {
        settings.putInt("FlipCoverType", flipCoverType);
    }

    public boolean isFlipCoverLightSensor() {
        return settings.getBoolean("FlipCoverLightSensor", true);
    }

    public void setFlipCoverLightSensor(boolean enabled) {
        settings.putBoolean("FlipCoverLightSensor", enabled);
    }

    public boolean isFlipCoverRunningCharging() {
        return settings.getBoolean("FlipCoverRunningCharging", false);
    }

    public void setFlipCoverRunningCharging(boolean value) {
        settings.putBoolean("FlipCoverRunningCharging", value);
    }

    public boolean isFingerprintSupportEnabled() {
        // API 28 and later use their own key, so a value saved under one SDK range is not seen
        // under the other, and each key starts from false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return settings.getBoolean("FingerprintSupportEnabledP", false);
        } else {
            return settings.getBoolean("FingerprintSupportEnabled", false);
        }
    }

    public void setFingerprintSupportEnabled(boolean enabled) {
        // Picks the key with the same SDK test as the getter; otherwise a write would land on the
        // key the getter does not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            settings.putBoolean("FingerprintSupportEnabledP", enabled);
        } else {
            settings.putBoolean("FingerprintSupportEnabled", enabled);
        }
    }

    public int getFlipCoverLockDelay() {
        return settings.getInt("FlipCoverLockDelay", 500);
    }

    public void setFlipCoverLockDelay(int value) {
        settings.putInt("FlipCoverLockDelay", value);
    }

    public int getFlipCoverWakeUpDelay() {
        return settings.getInt("FlipCoverWakeUpDelay", 500);
    }

    public void setFlipCoverWakeUpDelay(int value) {
        settings.putInt("FlipCoverWakeUpDelay", value);
    }

    /** Set when the user chose to go on without the lock permission (accessibility or device admin). */
    public boolean isLockPermissionBypassed() {
        return settings.getBoolean("LockPermissionBypassed", false);
    }

    public void setHomeShortcutCustomId(int customId) {
        settings.putInt("HomeShortcutCustomId", customId);
    }

    public int getHomeShortcutCustomId() {
        return settings.getInt("HomeShortcutCustomId", -1);
    }

    public int getScreenCaptureCountdown() {
        return settings.getInt("ScreenCaptureCountdown", 3000);
    }

    public void setScreenCaptureCountdown(int value) {
        settings.putInt("ScreenCaptureCountdown", value);
    }

    public String getScreenCaptureCustomPath() {
        // Falls back to the Pictures/Screenshots path computed at class load until a custom path
        // is stored.
        return settings.getString("ScreenCaptureCustomPath", AppSettings.ScreenshotPicturesDir);
    }

    public void setScreenCaptureCustomPath(String path) {
        settings.putString("ScreenCaptureCustomPath", path);
    }

    public String getScreenCaptureFolderType() {
        return settings.getString("ScreenCaptureFolderType", "TYPE_DIRECTORY_PICTURES");
    }

    public void setScreenCaptureFolderType(String value) {
        settings.putString("ScreenCaptureFolderType", value);
    }

    public boolean isScreenCaptureWarning() {
        return settings.getBoolean("ScreenCaptureWarning", true);
    }

    public void setScreenCaptureWarning(boolean value) {
        settings.putBoolean("ScreenCaptureWarning", value);
    }

    public int getScreenshotExtension() {
        return settings.getInt("ScreenshotExtension", 0);
    }

    public void setScreenshotExtension(int extension) {
        settings.putInt("ScreenshotExtension", extension);
    }

    public boolean isUpdateFloatingButtonPositionDlg() {
        return settings.getBoolean("UpdateFloatingButtonPositionDlg", true);
    }

    public void setUpdateFloatingButtonPositionDlg(boolean updated) {
        settings.putBoolean("UpdateFloatingButtonPositionDlg", updated);
    }

    public long getAdFreeExpiredTime() {
        return settings.getLong("AdFreeExpiredTime", 0);
    }

    public void setBlackInstaller(boolean value) {
        settings.putBoolean("IsBlackInstaller", value);
    }

    public boolean isBoomMenuSettingsForAll() {
        return settings.getBoolean("BoomMenuSettingsForAll", false);
    }

    public void setBoomMenuSettingsForAll(boolean value) {
        settings.putBoolean("BoomMenuSettingsForAll", value);
    }

    public long nextBoomMenuIncrementKey() {
        // Pre-increments and then stores the result. The first call returns 10001 and the next
        // returns 10002.
        long key = settings.getLong("BoomMenuIncrementKey", 10000L) + 1L;
        settings.putLong("BoomMenuIncrementKey", key);
        return key;
    }

    public boolean isBtnSlowResponseEnabled() {
        return settings.getBoolean("BtnSlowResponseEnabled", true);
    }

    public void setBtnSlowResponseEnabled(boolean value) {
        settings.putBoolean("BtnSlowResponseEnabled", value);
    }

    public boolean isCheckVersionReportedToday() {
        // The default 0 is the epoch, which is never today, so this returns false until
        // updateCheckVersionReportTime has run on the current local day.
        return DateUtils.isToday(settings.getLong("CheckVersionReportTime", 0));
    }

    public void updateCheckVersionReportTime() {
        settings.putLong("CheckVersionReportTime", System.currentTimeMillis());
    }

    public boolean isDoubleTapUnlockWhenLocking() {
        return settings.getBoolean("DoubleTapUnlockWhenLocking", false);
    }

    public void setDoubleTapUnlockWhenLocking(boolean enabled) {
        settings.putBoolean("DoubleTapUnlockWhenLocking", enabled);
    }

    public boolean isFingerprintUnlockWhenLocking() {
        // The default is false only on Samsung devices at API 28 or later, and true everywhere
        // else. The non-short-circuit & means isSamsung is evaluated even on older SDKs.
        boolean defaultValue = !((Build.VERSION.SDK_INT >= 28) & VendorSettingsHelper.isSamsung(ScreenLockUtils.getAppContext()));
        return settings.getBoolean("FingerprintUnlockWhenLocking", defaultValue);
    }

    public void setFingerprintUnlockWhenLocking(boolean enabled) {
        settings.putBoolean("FingerprintUnlockWhenLocking", enabled);
    }

    public boolean isVolumeKeyUnlockWhenLocking() {
        return settings.getBoolean("VolumeKeyUnlockWhenLocking", true);
    }

    public void setVolumeKeyUnlockWhenLocking(boolean enabled) {
        settings.putBoolean("VolumeKeyUnlockWhenLocking", enabled);
    }

    public boolean isFakePowerOffClock() {
        return settings.getBoolean("FakePowerOffClock", true);
    }

    public void setFakePowerOffClock(boolean enabled) {
        settings.putBoolean("FakePowerOffClock", enabled);
    }

    public long getFakePowerOffClockType() {
        return settings.getLong("FakePowerOffClockType", 0L);
    }

    public void setFakePowerOffClockType(long type) {
        settings.putLong("FakePowerOffClockType", type);
    }

    public int nextIncrementKey() {
        // Counts downward: the first call returns -10001 and the next -10002. Results therefore
        // stay below -10000, while nextBoomMenuIncrementKey's results start above 10000.
        int key = settings.getInt("IncrementKey", -10000) - 1;
        settings.putInt("IncrementKey", key);
        return key;
    }

    public boolean isUiFirstLaunch() {
        return settings.getBoolean("UiFirstLaunch", true);
    }

    public void setUiFirstLaunch(boolean value) {
        settings.putBoolean("UiFirstLaunch", value);
    }

    public boolean isFBTrack() {
        return settings.getBoolean("FBTrack", true);
    }

    public void setFBTrack(boolean value) {
        settings.putBoolean("FBTrack", value);
    }

    public boolean isFBAutoMove() {
        return settings.getBoolean("FBAutoMove", false);
    }

    public void setFBAutoMove(boolean value) {
        settings.putBoolean("FBAutoMove", value);
    }

    public long getFinishSettingCount() {
        return settings.getLong("FinishSettingCount", 0);
    }

    public void incrementFinishSettingCount() {
        // Reads through the getter so that an absent count starts from 0; the first call stores 1.
        settings.putLong("FinishSettingCount", getFinishSettingCount() + 1);
    }

    public long getFBClockTheme() {
        return settings.getLong("FBClockTheme", 6);
    }

    public void setFBClockTheme(long theme) {
        settings.putLong("FBClockTheme", theme);
    }

    public boolean isFlashlightShowTip() {
        return settings.getBoolean("FlashlightShowTip", true);
    }

    public void setFlashlightShowTip(boolean value) {
        settings.putBoolean("FlashlightShowTip", value);
    }

    public boolean isSubStateActive() {
        // True only when SubState is exactly 1; the default 0 and any other value count as
        // inactive. It goes through getInstance, which returns this same object once it has been
        // built.
        return getInstance().getSubState() == 1;
    }

    public int getSubState() {
        return settings.getInt("SubState", 0);
    }

    public void setSubState(int state) {
        settings.putInt("SubState", state);
    }

    /**
     * Only shortcut types 2 and 3 write anything; any other type leaves the store unchanged. The
     * method returns true in every case.
     */
    public boolean saveIconInfo(IconInfo info) {
        // 2: floating shortcut, 3: notification icon
        if (info.shortcutType == 2) {
            // 3: weather icon
            if (info.sourceType == 3) {
                // Weather fields are written only for weather icons. After switching to another
                // source, the last weather values stay in the store.
                settings.putBoolean("WeatherIsCelsius", info.isCentigrade);
                settings.putString("WeatherCurrentTempC", info.currentTempC);
                settings.putString("WeatherMinTempC", info.minTempC);
                settings.putString("WeatherMaxTempC", info.maxTempC);
                settings.putString("WeatherCode", info.weatherCode);
                settings.putString("WeatherArea", info.area);
                settings.putString("WeatherCondition", info.conditionDescription);
            }
            // 4: custom icon file
            if (info.sourceType == 4) {
                // The path is written only for custom-file icons. For other sources the earlier
                // path stays stored, and getIconInfo ignores it.
                settings.putString("FloatingShortcutIconPath", info.iconPath);
            }

            // Several IconInfo fields are stored under keys with different names: isVisible under
            // ShowInApps, isAutoReturnDisabled under LockPosition, and autoHideOnLock under
            // FloatingBoomMenu. getIconInfo reads them back through the same pairs.
            settings.putInt("FloatingShortcutLockMethod", info.lockMethod);
            // getIconInfo checks this source type first. A stored 0 makes it return null, so a
            // nonzero value here is what makes the saved icon readable.
            settings.putInt("FloatingShortcutIconType", info.sourceType);
            settings.putInt("FloatingShortcutIconAlpha", info.alpha);
            settings.putFloat("FloatingShortcutIconScale", info.scale);
            settings.putBoolean("FloatingShortcutIconHideInFullscreen", info.autoHideInFullscreenMode);
            settings.putBoolean("FloatingShortcutIconHideInApps", info.autoHideInApps);
            settings.putBoolean("FloatingShortcutIconShowInApps", info.isVisible);
            settings.putBoolean("FloatingShortcutIconLockPosition", info.isAutoReturnDisabled);
            settings.putBoolean("FloatingShortcutIconForeground", info.foregroundService);
            // A key of -1 makes getIconInfo return null even when a source type is stored.
            settings.putInt("FloatingShortcutIconKey", info.key);
            settings.putBoolean("FloatingBoomMenu", info.autoHideOnLock);
        } else if (info.shortcutType == 3) {
            // As in the floating branch, the file path is replaced only for custom-file icons.
            if (info.sourceType == 4) {
                settings.putString("NotificationIconPath", info.iconPath);
            }
            settings.putInt("NotificationIconKey", info.key);
            settings.putInt("NotificationIconType", info.sourceType);
            settings.putBoolean("NotificationBoomMenu", info.autoHideOnLock);
            // The action fields (customId, customType, pkgName, actName) are stored only for the
            // notification icon.
            settings.putInt("NotificationIconActionId", info.customId);
            settings.putInt("NotificationIconActionType", info.customType);
            settings.putString("NotificationIconPkgName", info.pkgName);
            settings.putString("NotificationIconActName", info.actName);
        }

        return true;
    }

    /**
     * Rebuilds what saveIconInfo stored for shortcutType 2 or 3, or a minimal entry for type 1. It
     * returns null for any other shortcut type, when no source type or key is stored, and for
     * source types that its branch does not handle.
     */
    public IconInfo getIconInfo(int shortcutType) {
        IconInfo info;
        if (shortcutType == 2) {
            int iconType = settings.getInt("FloatingShortcutIconType", 0);
            // 0 is the default when nothing has been saved, meaning no floating icon has been
            // configured.
            if (iconType == 0) {
                return null;
            }

            int key = settings.getInt("FloatingShortcutIconKey", -1);
            if (key == -1) {
                return null;
            }

            info = new IconInfo(key);
            // These defaults apply only when an individual key is missing: for example alpha 152,
            // scale 1, position locked and foreground service on.
            info.alpha = settings.getInt("FloatingShortcutIconAlpha", 152);
            info.scale = settings.getFloat("FloatingShortcutIconScale", 1f);
            info.autoHideInFullscreenMode = settings.getBoolean("FloatingShortcutIconHideInFullscreen", false);
            info.autoHideInApps = settings.getBoolean("FloatingShortcutIconHideInApps", false);
            info.isVisible = settings.getBoolean("FloatingShortcutIconShowInApps", false);
            info.isAutoReturnDisabled = settings.getBoolean("FloatingShortcutIconLockPosition", true);
            info.foregroundService = settings.getBoolean("FloatingShortcutIconForeground", true);
            info.lockMethod = settings.getInt("FloatingShortcutLockMethod", 0);
            info.autoHideOnLock = settings.getBoolean("FloatingBoomMenu", true);

            info.shortcutType = shortcutType;
            info.sourceType = iconType;

            if (iconType == 5) {
                // Source type 5 takes its artwork fields, including firebasePath and the extras,
                // from the repository entry with the same key. The stored keys supply only
                // placement and behaviour.
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);

                info.firebasePath = p.firebasePath;
                info.iconResId = p.iconResId;
                info.isAnimatable = p.isAnimatable;
                info.isReward = p.isReward;
                info.isNew = p.isNew;
                info.extraIds = p.extraIds;
                info.extraValues = p.extraValues;

                return info;
            }
            // Types 6 and 8 copy only the resource id and the new flag from the repository entry.
            if (iconType == 6) {
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);

                info.iconResId = p.iconResId;
                info.isNew = p.isNew;

                return info;
            }
            if (iconType == 8) {
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);

                info.iconResId = p.iconResId;
                info.isNew = p.isNew;

                return info;
            }
            if (iconType == 1) {
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);
                // Bundled resource is gone; use the downloadable icon instead
                if (!isResourceValid(p.iconResId)) {
                    // Example: the entry's iconResId no longer resolves and its firebasePath is
                    // non-empty, so the info is returned as type 5 with that path. With an empty
                    // path it stays type 1.
                    if (!TextUtils.isEmpty(p.firebasePath)) {
                        iconType = 5;
                        info.sourceType = iconType;
                        info.firebasePath = p.firebasePath;
                    }
                }

                // The resource id is copied even after a switch to type 5, so sourceType, not
                // iconResId, shows which source was chosen.
                info.iconResId = p.iconResId;
                info.isAnimatable = p.isAnimatable;
                info.isReward = p.isReward;
                info.isNew = p.isNew;
                info.extraIds = p.extraIds;
                info.extraValues = p.extraValues;

                return info;
            }
            if (iconType == 4) {
                // An empty string is used when the path key is missing.
                info.iconPath = settings.getString("FloatingShortcutIconPath", "");

                return info;
            }
            if (iconType == 3) {
                // Weather values default to Celsius and empty strings. Otherwise they hold
                // whatever the last saved weather icon wrote.
                info.isCentigrade = settings.getBoolean("WeatherIsCelsius", true);
                info.currentTempC = settings.getString("WeatherCurrentTempC", "");
                info.minTempC = settings.getString("WeatherMinTempC", "");
                info.maxTempC = settings.getString("WeatherMaxTempC", "");
                info.weatherCode = settings.getString("WeatherCode", "");
                info.area = settings.getString("WeatherArea", "");
                info.conditionDescription = settings.getString("WeatherCondition", "");

                return info;
            }
        } else if (shortcutType == 3) {
            // The notification icon also depends on the separate NotificationEnabled flag. When
            // that flag is off, null is returned even if an icon is stored.
            boolean enabled = settings.getBoolean("NotificationEnabled", false);
            if (!enabled) {
                return null;
            }

            int iconType = settings.getInt("NotificationIconType", 0);
            if (iconType == 0) {
                return null;
            }

            int key = settings.getInt("NotificationIconKey", -1);
            if (key == -1) {
                return null;
            }

            info = new IconInfo(key);
            info.shortcutType = shortcutType;
            info.sourceType = iconType;
            // Unlike the floating branch, missing keys here default to false, -1 or an empty
            // string.
            info.autoHideOnLock = settings.getBoolean("NotificationBoomMenu", false);
            info.customId = settings.getInt("NotificationIconActionId", -1);
            info.customType = settings.getInt("NotificationIconActionType", -1);
            info.pkgName = settings.getString("NotificationIconPkgName", "");
            info.actName = settings.getString("NotificationIconActName", "");

            // Source types 5, 6, 8, 1 and 4 are handled the same way as in the floating branch.
            // Source type 3 has no branch here, so it reaches the final null.
            if (iconType == 5) {
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);

                info.firebasePath = p.firebasePath;
                info.iconResId = p.iconResId;
                info.isAnimatable = p.isAnimatable;
                info.isReward = p.isReward;
                info.isNew = p.isNew;
                info.extraIds = p.extraIds;
                info.extraValues = p.extraValues;

                return info;
            }
            if (iconType == 6) {
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);

                info.iconResId = p.iconResId;
                info.isNew = p.isNew;

                return info;
            }
            if (iconType == 8) {
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);

                info.iconResId = p.iconResId;
                info.isNew = p.isNew;

                return info;
            }
            if (iconType == 1) {
                IconInfo p = IconRepository.getInstance().queryIcon(ScreenLockUtils.getAppContext(), key);
                // Bundled resource is gone; use the downloadable icon instead
                if (!isResourceValid(p.iconResId)) {
                    if (!TextUtils.isEmpty(p.firebasePath)) {
                        iconType = 5;
                        info.sourceType = iconType;
                        info.firebasePath = p.firebasePath;
                    }
                }

                info.iconResId = p.iconResId;
                info.isAnimatable = p.isAnimatable;
                info.isReward = p.isReward;
                info.isNew = p.isNew;
                info.extraIds = p.extraIds;
                info.extraValues = p.extraValues;

                return info;
            }
            if (iconType == 4) {
                info.iconPath = settings.getString("NotificationIconPath", "");

                return info;
            }
        } else if (shortcutType == 1) {
            // Type 1 keeps no stored icon: it gets key -1 and only the HomeBoomMenu flag, which
            // saveIconInfo does not write.
            info = new IconInfo(-1);
            info.autoHideOnLock = settings.getBoolean("HomeBoomMenu", false);
            return info;
        }

        // Reached for unknown shortcut types and for source types that no branch handles.
        return null;
    }

    /**
     * Looks the id up in the app's resources. getResourceName throws NotFoundException for an id
     * that doesn't resolve, and that exception is turned into false rather than propagated.
     */
    public static boolean isResourceValid(int resourceId) {
        try {
            ScreenLockUtils.getAppContext().getResources().getResourceName(resourceId);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

}
