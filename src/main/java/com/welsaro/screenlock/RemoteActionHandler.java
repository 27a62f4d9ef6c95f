/*
 * Receives remote messages as string maps, copies their targeting and action fields into instance
 * fields, and runs the action only when the message passes all of its filters. The filters check
 * the fixed version 424 against the equal, greater and less bounds, then check the saved locale
 * and the user id returned by ScreenLockUtils.getAppUserId. The action then either logs icon,
 * menu, setting or assistant state to Analytics, shows a notification, or triggers a remote config
 * fetch. The fields are never reset, so if the same instance handles several messages, a key that
 * one message omits keeps the value from an earlier message.
 */
package com.welsaro.screenlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.messaging.MessagingListener;
import com.welsaro.screenlock.assist.SLAssistService;
import com.welsaro.screenlock.boommenu.BoomMenuStore;
import com.welsaro.screenlock.item.BoomMenuItem;
import com.welsaro.screenlock.util.Analytics;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.BoomMenuSettings;
import com.welsaro.screenlock.util.LocaleUtil;
import com.welsaro.screenlock.util.RemoteConfig;
import com.welsaro.screenlock.util.ScreenLockUtils;

import java.util.Iterator;
import java.util.Map;

public class RemoteActionHandler implements MessagingListener {
	/**
	 * -1 means no version filter; any other value is compared against the fixed version 424 after
	 * parsing.
	 */
	private int versionCodeEqual = -1;
	private int versionCodeGreat = -1;
	private int versionCodeLess = -1;
	private int latestVersionCode = -1;
	/**
	 * An empty string means no filter or no value; a key present with an empty value leaves the
	 * field as it was.
	 */
	private String message = "";
	private String language = "";
	private String action = "";
	private String countryIso = "";
	private String arg = "";
	private String arg2 = "";
	private String argType;

	@Override
	public void onMessageReceived(Context context, Map<String, String> data) {
        
        // An existing application context is kept; one is stored only when none is set yet.
        if (null == ScreenLockUtils.getAppContext()) {
            ScreenLockUtils.setAppContext(context.getApplicationContext());
        }
		
		// Locale string such as "en_US", matched case-insensitively against the Language field
		// below.
		String ret = LocaleUtil.getSavedLocale(context, LocaleUtil.getSystemLocale()).toString();

		// Keys are matched ignoring case, and unknown keys are skipped; a number that fails to
		// parse leaves its field unchanged instead of aborting the message.
		for (String key : data.keySet()) {
			if (key.equalsIgnoreCase("VersionCodeEqual")) {
				if (!TextUtils.isEmpty(data.get(key))) {
					try {
						String code = data.get(key);
						if (!TextUtils.isEmpty(code))
							versionCodeEqual = Integer.parseInt(code);
					} catch (NumberFormatException e) {
						// malformed values are ignored
					}
				}
			} else if (key.equalsIgnoreCase("VersionCodeGreat")) {
				if (!TextUtils.isEmpty(data.get(key))) {
					String code = data.get(key);
					if (!TextUtils.isEmpty(code))
						try {
							versionCodeGreat = Integer.parseInt(code);
						} catch (NumberFormatException e) {
							// malformed values are ignored
						}
				}
			} else if (key.equalsIgnoreCase("VersionCodeLess")) {
				if (!TextUtils.isEmpty(data.get(key))) {
					String code = data.get(key);
					if (!TextUtils.isEmpty(code))
						try {
							versionCodeLess = Integer.parseInt(code);
						} catch (NumberFormatException e) {
							// malformed values are ignored
						}
				}
			} else if (key.equalsIgnoreCase("Language")) {
				if (!TextUtils.isEmpty(data.get(key)))
					language = data.get(key);
			} else if (key.equalsIgnoreCase("Action")) {
				if (!TextUtils.isEmpty(data.get(key)))
					action = data.get(key);
			} else if (key.equalsIgnoreCase("LatestVersionCode")) {
				if (!TextUtils.isEmpty(data.get(key))) {
					String code = data.get(key);
					if (!TextUtils.isEmpty(code))
						try {
							latestVersionCode = Integer.parseInt(code);
						} catch (NumberFormatException e) {
							// malformed values are ignored
						}
				}
			} else if (key.equalsIgnoreCase("Message")) {
				if (!TextUtils.isEmpty(data.get(key)))
					message = data.get(key);
			} else if (key.equalsIgnoreCase("CountryIso")) {
				if (!TextUtils.isEmpty(data.get(key)))
					countryIso = data.get(key);
			} else if (key.equalsIgnoreCase("Arg")) {
				if (!TextUtils.isEmpty(data.get(key)))
					arg = data.get(key);
			} else if (key.equalsIgnoreCase("ArgType")) {
				if (!TextUtils.isEmpty(data.get(key)))
					argType = data.get(key);
			} else if (key.equalsIgnoreCase("Arg2")) {
				if (!TextUtils.isEmpty(data.get(key)))
					arg2 = data.get(key);
			}
		}

		// Example with version 424: VersionCodeEqual=423 returns here, while 424 passes.
		if (versionCodeEqual != -1 && 424 != versionCodeEqual) {
			return;
		}

		// VersionCodeGreat requires 424 to be strictly greater: a value of 420 passes, while 424
		// or 430 returns.
		if (versionCodeGreat != -1 && 424 <= versionCodeGreat) {
			return;
		}

		// VersionCodeLess requires 424 to be strictly smaller: a value of 430 passes, while 424
		// returns.
		if (versionCodeLess != -1 && 424 >= versionCodeLess) {
			return;
		}

		if (!TextUtils.isEmpty(language) && !language.equalsIgnoreCase(ret)) {
			return;
		}

		// only handle the message when the current country is targeted
		String userId = ScreenLockUtils.getAppUserId();
		// Matched by substring, so a CountryIso of "US,DE" passes for the id "DE"; an empty id is
		// contained in any string and always passes.
		if (!TextUtils.isEmpty(countryIso) && !countryIso.contains(userId)) {
			return;
		}

		if (TextUtils.isEmpty(action))
			return;
		
		// Tracks the notification shortcut (icon info 3) and the floating shortcut (icon info 2)
		// when each one is enabled, plus one icon per widget entry. When none of these applies, a
		// default icon with shortcut type 1 is tracked, so each run logs at least one icon.
		if (action.equalsIgnoreCase("log_icon_usage")) {
			boolean isNotificationShortcutEnabled = AppSettings.getInstance().isNotificationEnabled();
			IconInfo icon = IconRepository.getIconInfo(3);
			if (isNotificationShortcutEnabled)
				Analytics.trackIcon(icon);

			boolean isSecondShortcutEnabled = AppSettings.getInstance().isFloatingShortcutEnabled();
			icon = IconRepository.getIconInfo(2);
			if (isSecondShortcutEnabled)
				Analytics.trackIcon(icon);

			boolean hasWidget = false;
			SharedPreferences appWidgetPref = context.getSharedPreferences(
					"AppWidget", Context.MODE_PRIVATE);
			Map<String, ?> keys = appWidgetPref.getAll();
			Iterator<?> iterator = keys.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry objEntry = (Map.Entry) iterator.next();
				// Only Integer values in the "AppWidget" preferences count as widgets; values of
				// any other type are skipped.
				if (objEntry.getValue() instanceof Integer) {
					int iWidgetSetting = (Integer) objEntry.getValue();
					hasWidget = true;
					IconInfo widgetIcon = new IconInfo(iWidgetSetting);
					widgetIcon.shortcutType = 11;
					Analytics.trackIcon(widgetIcon);
				}
			}
			if (!isNotificationShortcutEnabled && !isSecondShortcutEnabled && hasWidget == false) {
				IconInfo defaultIcon = new IconInfo(0);
				defaultIcon.shortcutType = 1;
				Analytics.trackIcon(defaultIcon);
			}
		} else if (action.equalsIgnoreCase("log_boom_menu")) {
			// No boom menu event is logged while the menu under settings 102 has not been set up
			// yet, and nothing is logged for settings 0 either in that case.
			BoomMenuSettings boomMenuSettings = new BoomMenuSettings(102L);
			if (boomMenuSettings.isFirstLaunch())
				return;

			BoomMenuStore boomMenuStore = new BoomMenuStore(BoomMenuSettings.createSettings(102L), 1, 9);

			int menuItemCount = 6;
			int trackedCount = 0;
			// Scans the first six items and sends a lock event for each type-2 item whose custom
			// id is not 17, stopping once three events have been sent.
			for (int i = 0; i < menuItemCount; i++) {
				BoomMenuItem item = boomMenuStore.getItem(i);
				if (item.getType() == 2 && item.getCustomId() != 17) {
					Analytics.sendLockEvent(item.getCustomId());
					trackedCount++;
				}
				if (trackedCount >= 3)
					break;
			}

			// trackedCount carries over, so the two menus together send at most three events; for
			// example, two from the first menu leave room for one from the second.
			if (trackedCount < 3) {
				boomMenuSettings = new BoomMenuSettings(0L);
				if (boomMenuSettings.isFirstLaunch())
					return;

				boomMenuStore = new BoomMenuStore(BoomMenuSettings.createSettings(0L), 1, 9);
				for (int i = 0; i < menuItemCount; i++) {
					BoomMenuItem item = boomMenuStore.getItem(i);
					if (item.getType() == 2 && item.getCustomId() != 17) {
						Analytics.sendLockEvent(item.getCustomId());
						trackedCount++;
					}
					if (trackedCount >= 3)
						break;
				}
			}
		} else if (action.equalsIgnoreCase("show_new_version_notify")) {
		} else if (action.equalsIgnoreCase("show_new_icons_notify")) {
		} else if (action.equalsIgnoreCase("show_message")) {
			// show_message does nothing when no Message text came with this message or an earlier
			// one.
			if (!TextUtils.isEmpty(message)) {
				ScreenLockUtils.showInformationNotification(message);
			}
		} else if (action.equalsIgnoreCase("update_remote_config")) {
			RemoteConfig.fetchRemoteConfig(null);
		} else if (action.equalsIgnoreCase("show_promote_paid_version")) {
		} else if (action.equalsIgnoreCase("log_setting2")) {
			// Arg is the setting key, Arg2 the preferences name and ArgType the value type; all
			// three are required. An unknown ArgType logs nothing.
			if (TextUtils.isEmpty(arg) || TextUtils.isEmpty(arg2) || TextUtils.isEmpty(argType))
				return;
			SettingsPrefs settingPrefs = new SettingsPrefs(context, arg2);
			try {

				if ("BOOLEAN".equalsIgnoreCase(argType)) {
					// Each type uses its own default when the key is missing: false, "empty", -1
					// or -1.0.
					boolean isChecked = settingPrefs.getBoolean(arg, false);
					Analytics.trackEvent(arg, String.valueOf(isChecked));
				} else if ("STRING".equalsIgnoreCase(argType)) {
					String settingValue = settingPrefs.getString(arg, "empty");
					Analytics.trackEvent(arg, settingValue);
				} else if ("LONG".equalsIgnoreCase(argType)) {
					long settingValue = settingPrefs.getLong(arg, -1L);
					Analytics.trackEvent(arg, String.valueOf(settingValue));
				} else if ("INT".equalsIgnoreCase(argType)) {
					int settingValue = settingPrefs.getInt(arg, -1);
					Analytics.trackEvent(arg, String.valueOf(settingValue));
				} else if ("FLOAT".equalsIgnoreCase(argType)) {
					float settingValue = settingPrefs.getFloat(arg, -1.0F);
					Analytics.trackEvent(arg, String.valueOf(settingValue));
				}
			} catch (Exception exception) {
				// a setting stored with another type is skipped
			}
		} else if (action.equalsIgnoreCase("log_assistant") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			boolean bIsAssistantEnabled = SLAssistService.isAssistActive();
			if (bIsAssistantEnabled)
				Analytics.trackEvent("log_assistant", String.valueOf(true));
			else
				Analytics.trackEvent("log_assistant", String.valueOf(false));
		}
	}
}
