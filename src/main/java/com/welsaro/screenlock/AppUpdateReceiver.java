/*
 * Handles only the package-replaced broadcast and ignores every other action. It compares the
 * stored version with the running one to set the update flags, then moves user icons from the
 * cache directory to their permanent path and rewrites icon records that still point into the
 * cache. It then reapplies the floating shortcut, notification, proximity service and shake
 * service from settings. Finally it reports each widget icon key stored in the AppWidget
 * preferences through Analytics, or a default icon when nothing else is shown.
 */
package com.welsaro.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welsaro.base.AndroidUtils;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Runs when this app's own package is replaced by an update: records version change, moves cached
 * user icons, restores shortcuts, notification and services, and reports the icons in use.
 */
public class AppUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = AppUpdateReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		// The application context is stored only when none is set yet, so a context set earlier is
		// kept.
		if (ScreenLockUtils.getAppContext() == null) {
			ScreenLockUtils.setAppContext(context.getApplicationContext());
		}
		String action = intent.getAction();
		if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			return;
		}

		Logger.logDebug(TAG, "onReceive " + action);

		String appVersionOld = AppSettings.getInstance().getAppVersion();
		String appVersion = ScreenLockUtils.getAppVersion();
		// equalsIgnoreCase returns false for a null stored version, so a run with no stored
		// version also counts as an update.
		if (!appVersion.equalsIgnoreCase(appVersionOld)) {
			if (AppSettings.getInstance().isNewVersionNotification()) {
				ScreenLockUtils.showWhatIsNewNotification();
			}

			AppSettings.getInstance().setAppUpdated(true);
			AppSettings.getInstance().setAppVersionOld(appVersionOld);
		}
		// The current version is stored on every package replace, whether or not it changed.
		AppSettings.getInstance().setAppVersion(appVersion);

		List<Integer> itemIds = AndroidUtils.getIconSet(context);
		// Items without a cached file are skipped.
		for (int itemId: itemIds) {
			String iconPathCache = ScreenLockUtils.getUserIconCachePath(context, itemId);
			File fileCache = new File(iconPathCache);
			if (fileCache.exists()) {
				final String iconPathFiles = ScreenLockUtils.getUserIconPath(context, itemId);
				fileCache.renameTo(new File(iconPathFiles));
			}
		}

		boolean showInNotification = AppSettings.getInstance().isNotificationEnabled();
		boolean showAsFloatingButton = AppSettings.getInstance().isFloatingShortcutEnabled();

		if (showAsFloatingButton) {
            IconInfo iconInfo = IconRepository.getIconInfo(2);
			if (iconInfo != null) {
				// This runs after the file move above, so a user icon record (sourceType 4) whose
				// path is still inside the cache directory is rewritten to the permanent path for
				// its key and saved before the shortcut is rebuilt.
				if (iconInfo.sourceType == 4 && iconInfo.iconPath.contains(
				        context.getCacheDir().getAbsolutePath())) {
					iconInfo.iconPath = ScreenLockUtils.getUserIconPath(context, iconInfo.getKey());
					IconRepository.saveIconInfo(context, iconInfo);
				}
				ScreenLockUtils.updateFloatingShortcut(context, true, iconInfo);
			}
		}
		if (showInNotification) {
			IconInfo iconInfo = IconRepository.getIconInfo(3);
			if (iconInfo != null) {
				if (iconInfo.sourceType == 4 && iconInfo.iconPath.contains(
				        context.getCacheDir().getAbsolutePath())) {
					iconInfo.iconPath = ScreenLockUtils.getUserIconPath(context, iconInfo.getKey());
					IconRepository.saveIconInfo(context, iconInfo);
				}
				ScreenLockUtils.displayNotification2(context, true,
                        iconInfo, false);
			}
		}
		if (ProximityService.isMonitoringNeeded()) {
            ProximityService.enableService(context);
		}
		if (AppSettings.getInstance().isShakePhoneEnabled()) {
            ShakePhoneService.enableService(context);
		}
		boolean hasAppWidget = false;
		SharedPreferences prefs = context.getSharedPreferences(
				"AppWidget", android.content.Context.MODE_PRIVATE);
		Map<String,?> keys = prefs.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){
			Object v = entry.getValue();
			// Values of any other type are ignored; each Integer icon key counts as a widget and
			// is reported with shortcutType 11.
			if (v instanceof Integer) {
				IconInfo widgetIcon = new IconInfo((int)v);
				widgetIcon.shortcutType = 11;
				Analytics.trackIcon(widgetIcon);
				hasAppWidget = true;
			}
		}
		// When no notification, floating button or widget is active, a default icon with key 0 and
		// shortcutType 1 is reported instead.
		if (!showInNotification && !showAsFloatingButton && !hasAppWidget) {
            IconInfo defaultIcon = new IconInfo((int) 0);
            defaultIcon.shortcutType = 1;
            Analytics.trackIcon(defaultIcon);
		}
	}
}
