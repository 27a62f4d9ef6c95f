/*
 * Static helpers shared across the app. Nearly all of them read the application context that
 * ScreenLockApplication stores through setAppContext, so that call must come first. They cover
 * toasts and dialogs, notifications whose channels are created on first use, system pages that
 * raise ScreenLockApplication's flag, and the lock path through the fingerprint screen, the
 * accessibility service or device admin. Also here: shortcut notifications, the floating button,
 * shaped bitmaps, menu geometry and screenshot files. Two pieces of static state live here: the
 * block screen's display mode and the rolling secondary notification id.
 */
package com.welsaro.screenlock.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.welsaro.base.AndroidUtils;
import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.AccessibilitySetupActivity;
import com.welsaro.screenlock.AppAccessibilityService;
import com.welsaro.screenlock.BlockScreenService;
import com.welsaro.screenlock.BoomMenuActivity;
import com.welsaro.screenlock.DeviceAdministratorReceiver;
import com.welsaro.screenlock.DevicePolicySetupActivity;
import com.welsaro.screenlock.FakePowerOffActivity;
import com.welsaro.screenlock.FloatingActionActivity;
import com.welsaro.screenlock.FloatingShortcutService;
import com.welsaro.screenlock.IconRepository;
import com.welsaro.screenlock.LauncherLockScreenActivity;
import com.welsaro.screenlock.MainSettingActivity;
import com.welsaro.screenlock.ScreenLockActivity;
import com.welsaro.screenlock.ScreenLockApplication;
import com.welsaro.screenlock.SimiNLService;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared static helpers.
 */
public class ScreenLockUtils {

    /**
     * Holds the application context, never an activity, so keeping it statically keeps no screen
     * alive; null until setAppContext runs.
     */
    private static Context appContext;

    /** Trial length, counted from the app's install time. */
    private static final long TRIAL_PERIOD_MS = 7 * DateUtils.DAY_IN_MILLIS;
    private static final int FADE_DURATION_MS = 300;
    private static final int FIRST_SECONDARY_NOTIFICATION_ID = 1000;
    /**
     * Ids cycle through 1000 to 1100, clear of the fixed shortcut ids 300 and 301 further down.
     */
    private static int secondaryNotificationId = FIRST_SECONDARY_NOTIFICATION_ID;
    /**
     * The block screen's state between setDisplayMode and getDisplayMode; 0 until first set.
     */
    private static int displayMode = 0;
    private static final String ACCESSIBILITY_SERVICE_CLASS = "com.welsaro.screenlock.AppAccessibilityService";

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        // Storing getApplicationContext() means an activity passed in is not retained; null clears
        // the context.
        appContext = context == null ? null : context.getApplicationContext();
    }

    public static String getAppName() {
        return appContext.getString(R.string.app_name);
    }

    /** The installed versionName, or "" when the package can't be read. */
    public static String getAppVersion() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The device's country as an upper-case ISO code: the SIM's, else the network's, else the locale's. */
    public static String getAppUserId() {
        String country = null;
        TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = telephony.getNetworkCountryIso();
            }
        }
        // Each source is tried only when the one before gave null or empty; the locale's country
        // can itself be empty, and then the result is empty.
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the user's language.
        return country.toUpperCase(Locale.US);
    }

    public static void showLongToast(String message) {
        showToast(message, Toast.LENGTH_LONG, false);
    }

    public static void showShortToast(String message) {
        showToast(message, Toast.LENGTH_SHORT, false);
    }

    public static void showToast(String message) {
        showShortToast(message);
    }

    public static void showToastMessage(String message) {
        showLongToast(message);
    }

    /** A long toast near the top of the screen, where it does not cover the settings page it explains. */
    public static void showHintToast(String message) {
        showToast(message, Toast.LENGTH_LONG, true);
    }

    private static void showToast(final String message, final int duration, final boolean top) {
        // Nothing is shown before setAppContext, or for a null or empty message.
        if (appContext == null || TextUtils.isEmpty(message)) {
            return;
        }
        // Posting to the main looper lets any thread call the toast methods.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Built on the application context, so toasts also show when called from services.
            Toast toast = Toast.makeText(appContext, message, duration);
            if (top) {
                // Offset by the status bar height, so the toast sits just below the status bar.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getStatusBarHeight());
            }
            toast.show();
        });
    }

    /** An alert with a title, a message and OK, all from resources. */
    public static void showResourceAlertDialog(Activity activity, String tag, int titleRes, int messageRes) {
        // Dropped for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setTitleRes(titleRes);
        dialog.setMessageRes(messageRes);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show(activity.getFragmentManager(), tag);
    }

    /** The channel with the given id, named and ranked for what it carries. */
    public static NotificationChannel buildNotificationChannel(String channelId) {
        int nameRes;
        // The three named ids get low importance, which plays no sound; any other id becomes the
        // default-importance information channel.
        int importance = NotificationManager.IMPORTANCE_LOW;
        switch (channelId) {
            case "notification_background":
                nameRes = R.string.notification_channel_background;
                break;
            case "notification_capture_countdown":
                nameRes = R.string.notification_channel_capture_countdown;
                break;
            case "notification_show_floating_button":
                nameRes = R.string.notification_channel_show_floating_button;
                break;
            default:
                nameRes = R.string.notification_channel_information;
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }
        NotificationChannel channel = new NotificationChannel(channelId, appContext.getString(nameRes), importance);
        // No launcher badges on any of the app's channels.
        channel.setShowBadge(false);
        return channel;
    }

    /** The notification a foreground service of the app shows while it runs; SimiNLService hides it. */
    public static Notification buildForegroundNotification(Context context) {
        // The channel is created on first use; before Android O, ensureChannel only returns the
        // id.
        String channelId = ensureChannel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                "notification_background");
        Bundle extras = new Bundle();
        // The flag under SimiNLService's key is what marks this notification for that service.
        extras.putBoolean(SimiNLService.getHideNotificationKey(), true);
        // Ongoing stops the user from swiping it away while the service runs; setShowWhen(false)
        // drops the timestamp.
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(getAppName())
                .setContentText(context.getString(R.string.background_service_notification_title,
                        context.getString(R.string.floating_shortcut)))
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(false)
                .setOngoing(true)
                .addExtras(extras)
                .build();
    }

    /** A notification carrying the given message; a tap opens the app. */
    public static void showInformationNotification(String message) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = ensureChannel(manager, "notification_information");
        // Started from outside any activity, so the intent needs a task of its own.
        Intent intent = new Intent(appContext, MainSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new NotificationCompat.Builder(appContext, channelId)
                .setContentTitle(getAppName())
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        // A fresh id for each message keeps earlier information notifications from being replaced.
        manager.notify(nextSecondaryNotificationId(), notification);
    }

    /** The id in use for the app's secondary notifications. */
    public static int getSecondaryNotificationId() {
        return secondaryNotificationId;
    }

    /** Moves on to a new id, so a notification under the old one can be cancelled after. */
    public static int nextSecondaryNotificationId() {
        // Example: 1099 gives 1100, and 1100 wraps to 1000; the cycle holds 101 ids, so the 102nd
        // call reuses the first id handed out.
        secondaryNotificationId = secondaryNotificationId >= FIRST_SECONDARY_NOTIFICATION_ID + 100
                ? FIRST_SECONDARY_NOTIFICATION_ID : secondaryNotificationId + 1;
        return secondaryNotificationId;
    }

    public static boolean isNotificationChannelDisabled(String channelId) {
        // Channels exist only from Android O, so older systems report the channel as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A channel not yet created counts as enabled.
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    public static void openNotificationChannelSettings(String channelId) {
        // Opens the system page for one of this app's channels; startSettingsPage shows the
        // unsupported warning if nothing opens it.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        startSettingsPage(intent);
    }

    public static int getStatusBarHeight() {
        return getDimensionPixelSize("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getDimensionPixelSize("navigation_bar_height");
    }

    private static int getDimensionPixelSize(String frameworkDimen) {
        // Reads the framework's own dimension by name; getIdentifier returns 0 when the system has
        // none, and the result is then 0 px.
        int id = appContext.getResources().getIdentifier(frameworkDimen, "dimen", "android");
        return id > 0 ? appContext.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    public static int getOrientationType() {
        return appContext.getResources().getConfiguration().orientation;
    }

    public static void hideSystemUi(Activity activity) {
        // FLAG_FULLSCREEN hides the status bar on the window; the flags below also hide the
        // navigation bar, and IMMERSIVE_STICKY brings the bars back only briefly after an edge
        // swipe.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** The block screen's state, kept here so that other parts of the app can read it. */
    public static int getDisplayMode() {
        return displayMode;
    }

    public static void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public static void fadeInView(View view, int delayMs) {
        fadeInViewWithListener(view, delayMs, null);
    }

    public static void fadeOutView(View view, int delayMs) {
        fadeOutViewWithListener(view, delayMs, null);
    }

    public static void fadeInViewWithListener(View view, int delayMs, Animation.AnimationListener listener) {
        fade(view, 0f, 1f, delayMs, View.VISIBLE, listener);
    }

    public static void fadeOutViewWithListener(View view, int delayMs, Animation.AnimationListener listener) {
        fade(view, 1f, 0f, delayMs, View.GONE, listener);
    }

    private static void fade(final View view, float from, float to, int delayMs, final int endVisibility,
                             final Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(from, to);
        // Each fade takes 300 ms, after an optional start offset of delayMs.
        animation.setDuration(FADE_DURATION_MS);
        animation.setStartOffset(delayMs);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (listener != null) {
                    listener.onAnimationStart(a);
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // The final visibility is set before the caller's listener runs, so its
                // onAnimationEnd sees VISIBLE after a fade-in and GONE after a fade-out.
                view.setVisibility(endVisibility);
                if (listener != null) {
                    listener.onAnimationEnd(a);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                if (listener != null) {
                    listener.onAnimationRepeat(a);
                }
            }
        });
        // Made visible first, so that a GONE view can fade in and a fade-out shows until it ends.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static String getInvalidAppMessage() {
        return appContext.getString(R.string.invalid_app);
    }

    public static Drawable getQuestionDrawable() {
        return ContextCompat.getDrawable(appContext, R.drawable.question);
    }

    /** The drawable tinted in the swatch colour of the menu editor's buttons. */
    public static Drawable getSwatchDrawable(int drawableRes) {
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same resource.
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableRes).mutate();
        // SRC_IN keeps the drawable's shape and replaces its colours with the swatch colour.
        drawable.setColorFilter(ContextCompat.getColor(appContext, R.color.swatch), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /** The three-letter code of the app's current language, e.g. "eng". */
    public static String getLanguageCodeIso3() {
        return LocaleUtil.getSavedLocale(appContext, LocaleUtil.getSystemLocale()).getISO3Language();
    }

    /** "m:ss", or "h:mm:ss" from one hour. */
    public static String formatElapsedTime(long elapsedMillis) {
        // Example: 3725000 ms is 3725 s, shown as 1:02:05; leftover milliseconds are dropped.
        return DateUtils.formatElapsedTime(elapsedMillis / 1000);
    }

    /** A service of the given class runs in this app's process. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Same lookup as isServiceForeground, without regard to whether the service is in the
        // foreground.
        return getRunningService(context, serviceClass) != null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceForeground(Context context, Class<?> serviceClass) {
        ActivityManager.RunningServiceInfo info = getRunningService(context, serviceClass);
        // The foreground field is true once the service has called startForeground.
        return info != null && info.foreground;
    }

    @SuppressWarnings("deprecation")
    private static ActivityManager.RunningServiceInfo getRunningService(Context context, Class<?> serviceClass) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android O, getRunningServices lists only the caller's own services, which is enough
        // because only this app's classes are looked up.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Matched by class name only.
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return info;
                }
            }
        }
        return null;
    }

    /** The service's component is enabled (not switched off in the package manager). */
    public static boolean isServiceEnabled(Context context, Class<?> serviceClass) {
        int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, serviceClass));
        // Only COMPONENT_ENABLED_STATE_DISABLED counts as off; the default state counts as
        // enabled.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Whether the app may start a screen while it is in the background: always before Android 10,
     * from then on with the overlay permission.
     */
    public static boolean isBackgroundStartAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || VendorSettingsHelper.canDrawOverlays(appContext);
    }

    /** The Do Not Disturb access page, which ringer changes need. */
    public static void openNotificationPolicySettings() {
        startSettingsPage(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }

    /** The page that grants the app the right to change system settings. */
    public static void requestPermissionSettings(Context context) {
        // Raised before leaving, so the app is not counted as in the background while the user is
        // on that page.
        ScreenLockApplication.setLicensedFlag(true);
        VendorSettingsHelper.launchWriteSettings(context);
    }

    /** The FAQ page on the given topic, in the browser. */
    public static void openFaq(int topic) {
        // faq_url is a format string with the topic number filled in.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appContext.getString(R.string.faq_url, topic)));
        startSettingsPage(intent);
    }

    private static void startSettingsPage(Intent intent) {
        // NEW_TASK is needed to start an activity from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Set before the start is tried, so it stays raised even if no activity answers.
        ScreenLockApplication.setLicensedFlag(true);
        try {
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showLongToast(appContext.getString(R.string.warning_not_support));
        }
    }

    /** The app's accessibility service is switched on in the system settings. */
    public static boolean isAppAccessibilityEnabledForContext(Context context) {
        return isAccessibilityServiceOn(context, ACCESSIBILITY_SERVICE_CLASS);
    }

    /** The app's accessibility service of the given class is switched on in the system settings. */
    private static boolean isAccessibilityServiceOn(Context context, String serviceClass) {
        // The setting is a colon-separated list of flattened component names; comparing
        // ComponentName objects accepts both the full form and the short .Class form.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(context.getPackageName(), serviceClass);
        // An unset value means no service is listed.
        if (enabled != null) {
            for (String name : enabled.split(":")) {
                if (service.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAccessibilityServiceEnabled() {
        return isAppAccessibilityEnabledForContext(appContext);
    }

    /** The system's accessibility settings page. */
    public static void openAccessibilitySettings(Context context, boolean showHint) {
        ScreenLockApplication.setLicensedFlag(true);
        Intent intent = VendorSettingsHelper.getAccessibilitySettingIntent(context);
        if (intent == null) {
            showLongToast(context.getString(R.string.warning_not_support));
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            // The hint is shown only after the page has actually started.
            if (showHint) {
                showHintToast(context.getString(R.string.find_and_enable, getAppName()));
            }
        } catch (ActivityNotFoundException e) {
            showLongToast(context.getString(R.string.warning_not_support));
        }
    }

    /** The user has an active subscription, or ad-free time that has not run out. */
    public static boolean isAlwaysAllowed() {
        AppSettings settings = AppSettings.getInstance();
        // Example: with no subscription but ad-free time ending one minute from now, the user is
        // allowed; once that time passes, not.
        return settings.isSubStateActive() || settings.getAdFreeExpiredTime() > System.currentTimeMillis();
    }

    public static boolean isAdFree() {
        return isAlwaysAllowed();
    }

    /** More than the trial period has passed since the app was installed. */
    public static boolean isTrialExpired() {
        long installTime = AppSettings.getInstance().getAppInstallTime();
        // A negative saved time means none is stored, so the package's first install time is used
        // instead.
        if (installTime < 0) {
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                installTime = info.firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                // An unreadable package counts as expired.
                return true;
            }
        }
        // Example: an install 8 days ago is more than 7 × 86400000 ms back, so expired; exactly 7
        // days is not.
        return System.currentTimeMillis() - installTime > TRIAL_PERIOD_MS;
    }

    public static void vibratePattern(Vibrator vibrator, long[] pattern, int repeat) {
        // Skipped when there is no vibrator; repeat is the pattern index to loop from, or -1 to
        // play once.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, repeat);
        }
    }

    /** A single pulse that grows 10 ms with each level: level 0 gives 10 ms. */
    public static long[] getVibrationPatternForLevel(int level) {
        // The first entry is the wait before the pulse: level 2 gives {0, 30}, a 30 ms pulse at
        // once.
        return new long[]{0, 10L * (level + 1)};
    }

    /**
     * The string resource in upper case, by the rules of the context's locale.
     */
    public static String getUpperCaseString(Context context, int resId) {
        // Locale-aware upper-casing matters for letters such as the Turkish dotted i.
        return context.getString(resId).toUpperCase(context.getResources().getConfiguration().locale);
    }

    /**
     * A tablet is a device whose smallest screen width is at least 600dp.
     */
    public static boolean isTabletDevice() {
        return getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private static final String HARDWARE_BUTTON_SERVICE_CLASS = "com.welsaro.screenlock.HardwareButtonAccessibilityService";

    /**
     * Locks the screen: from Android 9 through the accessibility service when it is on, otherwise
     * through device admin when the app is an active admin. Without either, the setup that grants
     * one opens. With fingerprint support on, the fake power-off screen starts instead, so the
     * fingerprint can wake the device. Returns whether the lock was sent.
     */
    public static boolean lockScreen(Context context) {
        // The fingerprint setting is checked first; with it on, neither accessibility nor admin
        // locking is tried.
        if (AppSettings.getInstance().isFingerprintSupportEnabled()) {
            // An activity can start the fake screen directly; other contexts take the background
            // launch path.
            if (context instanceof Activity) {
                FakePowerOffActivity.launchFakePowerOff(context);
            } else {
                FakePowerOffActivity.launchFromBackground(context);
            }
            return true;
        }
        if (isAccessibilityLockAvailable(context)) {
            // Its result is passed through, so a failed accessibility lock returns false without
            // trying admin.
            return AppAccessibilityService.lockScreen(context);
        }
        if (isDeviceAdminActive()) {
            DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // lockNow needs the app to be an active admin, which the check just above ensures.
            dpm.lockNow();
            return true;
        }
        // Setup leads to accessibility from Android 9, where the service can lock, and to device
        // admin before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            openAccessibilitySetup(context, false);
        } else {
            DevicePolicySetupActivity.start(context);
        }
        return false;
    }

    /** What the lock shortcut and the lock widget start: ScreenLockActivity, which locks at once. */
    public static Intent createLockScreenIntent(Context context) {
        Intent intent = new Intent(context, ScreenLockActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK allows the start from a shortcut or widget outside any activity; NO_ANIMATION
        // skips the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /** Shows or hides the lock icon in the launcher (LauncherLockScreenActivity). */
    public static void setLauncherLockScreenEnabled(boolean enabled) {
        // DONT_KILL_APP keeps the process running while the launcher entry changes.
        appContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(appContext, LauncherLockScreenActivity.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** The launcher lock icon is switched on (the manifest leaves it off). */
    public static boolean isLauncherComponentEnabled() {
        return appContext.getPackageManager().getComponentEnabledSetting(
                new ComponentName(appContext, LauncherLockScreenActivity.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /** The accessibility service can lock the screen: it is on, and the system is Android 9 or later. */
    public static boolean isAccessibilityLockAvailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isAppAccessibilityEnabledForContext(context);
    }

    public static boolean isDeviceAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Checks DeviceAdministratorReceiver's component; a null manager counts as inactive.
        return dpm != null && dpm.isAdminActive(new ComponentName(appContext, DeviceAdministratorReceiver.class));
    }

    /** The security settings, which list the device admin apps, for when the add-admin screen can't open. */
    public static void requestDeviceAdminPermission() {
        startSettingsPage(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /** The device has a fingerprint sensor with at least one fingerprint enrolled. */
    @SuppressWarnings("deprecation")
    public static boolean hasFingerprintEnrolled(Context context) {
        // FingerprintManager exists only from Android M, so earlier systems report no fingerprint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public static boolean isHardwareButtonAccessibilityEnabled() {
        return isAccessibilityServiceOn(appContext, HARDWARE_BUTTON_SERVICE_CLASS);
    }

    /**
     * Leads the user to switch the app's accessibility service on (AccessibilitySetupActivity's
     * guide to the settings page), and closes the calling screen when finishActivity is set.
     */
    public static void openAccessibilitySetup(Context context, boolean finishActivity) {
        AccessibilitySetupActivity.startAccessibilitySetup(context, getAppName(), ACCESSIBILITY_SERVICE_CLASS);
        // finish applies only to an activity; any other context is left as it is.
        if (finishActivity && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** The same for the service that blocks the hardware keys while the block screen runs. */
    public static void openHardwareButtonAccessibilitySetup(Context context, boolean finishActivity) {
        AccessibilitySetupActivity.startAccessibilitySetup(context,
                context.getString(R.string.block_hardware_button), HARDWARE_BUTTON_SERVICE_CLASS);
        if (finishActivity && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** The PNG of the user icon (a cropped or generated one) with this key, in the app's files. */
    public static String getUserIconPath(Context context, int key) {
        // Example: key 5 gives user_icon_5.png in the app's private files directory.
        return new File(context.getFilesDir(), "user_icon_" + key + ".png").getPath();
    }

    /** Where older versions kept the user icon with this key: the cache, which the system may clear. */
    public static String getUserIconCachePath(Context context, int key) {
        // Same file name as in getUserIconPath but in the cache directory, so one key finds its
        // file in either place.
        return new File(context.getCacheDir(), "user_icon_" + key + ".png").getPath();
    }

    /**
     * The image at path scaled to width x height and cut to a shape: 1 square, 2 circle, 3 heart.
     * Null when the file can't be decoded.
     */
    public static Bitmap createShapedBitmap(int width, int height, String path, int shape) {
        // Decoded at full size, then scaled to the target rectangle when drawn.
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return null;
        }
        // ARGB_8888 keeps an alpha channel, which the transparent corners of the circle and heart
        // need.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Anti-aliasing smooths the mask's edge; the same paint later draws the image with the
        // transfer mode set.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect dst = new Rect(0, 0, width, height);
        // Shapes other than 2 and 3, square included, get no mask and only the scaled image.
        if (shape == 2 || shape == 3) {
            Path mask = new Path();
            if (shape == 2) {
                mask.addOval(new RectF(dst), Path.Direction.CW);
            } else {
                // a heart: two lobes at the top meeting in a point at the bottom
                mask.moveTo(width / 2f, height * 0.25f);
                mask.cubicTo(width * 0.15f, -height * 0.1f, -width * 0.25f, height * 0.45f, width / 2f, height);
                mask.moveTo(width / 2f, height * 0.25f);
                // The second curve mirrors the first about the vertical centre: control x values
                // of 0.15 and -0.25 of the width become 0.85 and 1.25.
                mask.cubicTo(width * 0.85f, -height * 0.1f, width * 1.25f, height * 0.45f, width / 2f, height);
            }
            // The mask is drawn opaque first; SRC_IN then keeps the image only where the mask has
            // pixels and leaves the rest transparent.
            canvas.drawPath(mask, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(source, null, dst, paint);
        // The decoded source is freed once drawn; only the new bitmap is returned.
        source.recycle();
        return result;
    }

    /**
     * The floating button's position mode for a row of the position chooser, whose rows are
     * unfixed (mode 0), fixed (3), smart up-and-down (1) and edge (2).
     */
    public static int convertPositionToSetting(int position) {
        // Any row outside 1 to 3 falls back to mode 0, unfixed.
        switch (position) {
            case 1:
                return 3;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    /** The position chooser's row for a position mode; the inverse of convertPositionToSetting. */
    public static int convertSettingToPosition(int setting) {
        // Example: mode 1 maps back to row 2, and mode 0 or an unknown mode maps to row 0.
        switch (setting) {
            case 3:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * An installed app picks images from the gallery. When none does, an activity offers to
     * install one.
     */
    public static boolean isPhotoPickerAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The dialog needs an activity; with any other context the caller only gets false.
        boolean available = AndroidUtils.canResolveIntent(context, intent);
        if (!available && context instanceof Activity) {
            showInstallPhotoPickerDialog((Activity) context);
        }
        return available;
    }

    /**
     * Fixed ids, so each shortcut notification replaces its own earlier version and can be
     * cancelled by id.
     */
    private static final int NOTIFICATION_SHORTCUT_ID = 300;
    private static final int SHOW_FLOATING_BUTTON_NOTIFICATION_ID = 301;

    /**
     * Turns the floating button (shortcut type 2) on with this icon, or off. On, the icon is stored
     * and FloatingShortcutService started; the service draws the button, or stops and stays off
     * without the overlay permission. Off (or without an icon), the setting is cleared and the
     * service stopped.
     */
    public static void updateFloatingShortcut(Context context, boolean enabled, IconInfo iconInfo) {
        if (context == null) {
            return;
        }
        // Enabling without an icon is treated as turning the button off.
        if (enabled && iconInfo != null) {
            IconRepository.saveIconInfo(context, iconInfo);
            FloatingShortcutService.sendEnableService(context);
        } else {
            AppSettings.getInstance().setFloatingShortcutEnabled(false);
            // stopService on a service that is not running does nothing.
            context.stopService(new Intent(context, FloatingShortcutService.class));
        }
    }

    /**
     * The notification shortcut (shortcut type 3). With an icon, it is stored and turned on and its
     * notification posted (ongoing or not) showing the icon; a tap runs the icon's action. Without
     * one, it is turned off and its notification removed. With floatingButton, the notification
     * that brings back a floating button hidden to the notification bar is posted or removed too.
     */
    public static void displayNotification2(Context context, boolean ongoing, IconInfo iconInfo, boolean floatingButton) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (iconInfo == null) {
            AppSettings.getInstance().setNotificationEnabled(false);
            // Cancelling the fixed id removes the notification whether or not it was showing.
            manager.cancel(NOTIFICATION_SHORTCUT_ID);
        } else {
            IconRepository.saveIconInfo(context, iconInfo);
            AppSettings.getInstance().setNotificationEnabled(true);
            // A custom action (customType not -1) gets the action text; otherwise autoHideOnLock
            // picks the menu text over the lock text, matching what the tap starts.
            int textRes = iconInfo.customType != -1 ? R.string.notification_shortcut_action
                    : iconInfo.autoHideOnLock ? R.string.notification_shortcut_menu : R.string.notification_shortcut_lock;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ensureChannel(manager, "notification_background"))
                    .setContentTitle(getAppName())
                    .setContentText(context.getString(textRes))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setShowWhen(false)
                    .setOngoing(ongoing)
                    .setContentIntent(createNotificationShortcutIntent(context, iconInfo));
            // The large icon is optional: remote or missing icons leave only the small one.
            Bitmap icon = loadShortcutIcon(context, iconInfo);
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            // Posting under the fixed id replaces any earlier shortcut notification, for example
            // after an icon change.
            manager.notify(NOTIFICATION_SHORTCUT_ID, builder.build());
        }
        if (!floatingButton) {
            return;
        }
        // The show notification is needed only while the floating button is on and hidden to the
        // notification bar, as read from the shared Settings preferences.
        boolean hidden = AppSettings.getInstance().isFloatingShortcutEnabled()
                && new SettingsPrefs(context, "Settings").getBoolean("FloatingShortcutHideToNotification", false);
        if (!hidden) {
            manager.cancel(SHOW_FLOATING_BUTTON_NOTIFICATION_ID);
            return;
        }
        // Request code 301 keeps this PendingIntent apart from the shortcut's, which uses 300.
        PendingIntent showPending = servicePendingIntent(context, SHOW_FLOATING_BUTTON_NOTIFICATION_ID,
                FloatingShortcutService.forceShowIntent());
        // Ongoing keeps it from being swiped away; auto-cancel removes it on the tap that brings
        // the button back.
        manager.notify(SHOW_FLOATING_BUTTON_NOTIFICATION_ID,
                new NotificationCompat.Builder(context, ensureChannel(manager, "notification_show_floating_button"))
                        .setContentTitle(context.getString(R.string.floating_shortcut))
                        .setContentText(context.getString(R.string.floating_button_hidden))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setShowWhen(false)
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentIntent(showPending)
                        .build());
    }

    /** A service start from a notification; from Android O on, as a foreground service. */
    private static PendingIntent servicePendingIntent(Context context, int requestCode, Intent intent) {
        // From Android O a service can't be started from the background, so the tap must start it
        // as a foreground service.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String ensureChannel(NotificationManager manager, String channelId) {
        // Channels are needed only from Android O; an existing channel is not rebuilt, so its name
        // and importance stay as they were when it was first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(buildNotificationChannel(channelId));
        }
        return channelId;
    }

    /**
     * What a tap on the notification shortcut starts, as the home-screen widget does it: the lock
     * or, with the boom-menu option, the boom menu (from the top, fromType 3); the block screen
     * (action 22); any other action through FloatingActionActivity.
     */
    private static PendingIntent createNotificationShortcutIntent(Context context, IconInfo iconInfo) {
        Intent intent;
        // customType -1 marks the app's own lock shortcut rather than a chosen action.
        if (iconInfo.customType == -1) {
            intent = iconInfo.autoHideOnLock
                    ? BoomMenuActivity.createIntent(context, 3, 0L, context.getString(R.string.notification_shortcut))
                    : createLockScreenIntent(context);
        } else if (iconInfo.customId == 22) {
            // The block screen is a service, so it gets a service PendingIntent instead of an
            // activity one.
            return servicePendingIntent(context, NOTIFICATION_SHORTCUT_ID, BlockScreenService.createBlockIntent());
        } else {
            intent = FloatingActionActivity.createIntent(context, 2008, iconInfo, 0L, "");
        }
        // Request code 300 with FLAG_UPDATE_CURRENT: reposting with the same target refreshes the
        // extras of the earlier PendingIntent.
        return PendingIntent.getActivity(context, NOTIFICATION_SHORTCUT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The icon as a bitmap: a bundled drawable or the user's image file; null for a remote icon. */
    private static Bitmap loadShortcutIcon(Context context, IconInfo iconInfo) {
        // Type 4 reads the file at iconPath, giving null if it can't be decoded.
        if (iconInfo.sourceType == 4) {
            return BitmapFactory.decodeFile(iconInfo.iconPath);
        }
        if (iconInfo.sourceType == 5 || iconInfo.iconResId == -1) {
            // A remote icon has no local image to draw, and -1 means there is no bundled resource.
            return null;
        }
        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(context, iconInfo.iconResId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (drawable == null) {
            return null;
        }
        // Drawn into a square bitmap the size of a launcher icon, so vector drawables work as well
        // as bitmaps.
        int size = context.getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Whether a drag of the floating button keeps the boost ("clean") tooltip. The tooltip points
     * at the button's home, so it stays only when the drag pulls the button back there (position
     * mode 1).
     */
    public static boolean shouldKeepCleanTooltip() {
        return AppSettings.getInstance().getFloatingShortcutPos() == 1;
    }

    private static int getBoomMenuItemWidth(boolean showNames) {
        return appContext.getResources().getDimensionPixelSize(showNames ? R.dimen.boom_menu_item_width : R.dimen.boom_menu_item_width_no_name);
    }

    /** Width of a menu page: columns slots side by side, inside the page's side padding. */
    public static float computeBoomMenuWidth(int columns, boolean showNames) {
        // Example: 3 columns of 200 px with 16 px padding give 3 × 200 + 32 = 632 px.
        return columns * getBoomMenuItemWidth(showNames)
                + 2 * appContext.getResources().getDimensionPixelSize(R.dimen.boom_menu_padding);
    }

    /** Height of a menu page: the rows itemCount slots take in columns columns, plus its padding. */
    public static float computeBoomMenuHeight(int itemCount, int columns, boolean showNames) {
        Resources res = appContext.getResources();
        int itemHeight = res.getDimensionPixelSize(showNames ? R.dimen.boom_menu_item_height : R.dimen.boom_menu_item_height_no_name);
        // Example: 7 slots in 3 columns take 3 rows; the height is rows times slot height, plus
        // the top padding and the padding.
        return computePageCount(itemCount, columns) * itemHeight
                + res.getDimensionPixelSize(R.dimen.boom_menu_padding_top) + res.getDimensionPixelSize(R.dimen.boom_menu_padding);
    }

    /** The automatic column count: a square-ish grid (9 slots give 3), no wider than the screen allows. */
    public static int computeMenuColumns(int itemCount, boolean showNames) {
        // Example: 10 slots give ceil(3.16) = 4 columns, capped by how many fit on the screen.
        int columns = (int) Math.ceil(Math.sqrt(itemCount));
        // 100 percent means the whole screen width is available.
        return Math.min(columns, computeFittingColumnCount(100, showNames));
    }

    /** How many slot columns fit in the given percentage of the screen width (at least one). */
    public static int computeFittingColumnCount(int percent, boolean showNames) {
        Resources res = appContext.getResources();
        // Example: a screen 1080 px wide at 100 percent with 24 px padding leaves 1032 px, which
        // holds 5 slots of 200 px.
        int space = res.getDisplayMetrics().widthPixels * percent / 100
                - 2 * res.getDimensionPixelSize(R.dimen.boom_menu_padding);
        // At least one column, even when the padding alone fills the space.
        return Math.max(1, space / getBoomMenuItemWidth(showNames));
    }

    /** The number of rows itemCount slots fill in columns columns. */
    public static int computePageCount(int itemCount, int columns) {
        // Integer ceiling: 7 slots in 3 columns give (7 + 2) / 3 = 3 rows, and 0 slots give 0.
        return (itemCount + columns - 1) / columns;
    }

    /** Mobile data is switched on in the system settings. */
    public static boolean isMobileDataEnabled() {
        // Reads the global mobile_data value; a missing value counts as off.
        return Settings.Global.getInt(appContext.getContentResolver(), "mobile_data", 0) == 1;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static final String NETFLIX_PACKAGE = "com.netflix.mediaclient";

    public static boolean isNetflixInstalled() {
        try {
            // Only the package's presence is checked; a missing package throws, which means it is
            // not installed.
            appContext.getPackageManager().getPackageInfo(NETFLIX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The Netflix fix can reach its target: Netflix is installed and the app's accessibility
     * service, which watches the windows for it, is on.
     */
    public static boolean isTargetNetflix() {
        return isNetflixInstalled() && isAccessibilityServiceEnabled();
    }

    private static final String FILE_PROVIDER_AUTHORITY = "com.welsaro.screenlockpaid.file.provider";

    /**
     * A new file path for a screenshot in the folder the gallery lists, named by the time and
     * ending in the chosen format (extension setting 1 is PNG, else JPEG). The folder is made when
     * missing.
     */
    public static String getScreenshotFilePath() {
        File folder = new File(getResultSource());
        folder.mkdirs();
        // Millisecond precision keeps two captures in the same second from sharing a name;
        // Locale.US keeps the digits Western.
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
        String extension = AppSettings.getInstance().getScreenshotExtension() == 1 ? ".png" : ".jpg";
        return new File(folder, "Screenshot_" + time + extension).getPath();
    }

    /** The folder whose screenshots the result gallery lists: the one chosen in the capture settings. */
    public static String getResultSource() {
        return AppSettings.getInstance().getScreenCaptureCustomPath();
    }

    /** The temporary image (in the app's cache) that the icon cropper writes and the icon chooser reads. */
    public static Uri getScreenshotUri() {
        // A fixed name, so each crop overwrites the last one.
        return Uri.fromFile(new File(appContext.getCacheDir(), "screenshot_crop.png"));
    }

    /** The saved screenshot's notification: a tap views it; its buttons share, edit or delete it. */
    public static void showScreenshotNotification(Context context, Bitmap picture, String path) {
        showMediaNotification(context, R.string.screenshot_saved, R.string.screen_capture_click_to_view,
                picture, path, false);
    }

    /** The saved recording's notification, with the same taps and buttons as a screenshot's. */
    public static void showVideoRecordNotification(Context context, Bitmap picture, String path) {
        showMediaNotification(context, R.string.recording_saved, R.string.click_to_see_recording,
                picture, path, true);
    }

    /** The text resource is the notification's id too, which the redirect screen cancels. */
    private static void showMediaNotification(Context context, int titleRes, int textRes,
                                              Bitmap picture, String path, boolean video) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = ensureChannel(manager, "notification_information");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(picture)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture))
                .setAutoCancel(true)
                .setContentIntent(getRedirectIntent(context, "VIEW", 0, path, video))
                .addAction(0, context.getString(R.string.capture_share), getRedirectIntent(context, "SHARE", 1, path, video));
        // Edit is offered only when some installed app handles ACTION_EDIT for the media type.
        if (video ? isVideoEditSupported() : isImageEditSupported()) {
            builder.addAction(0, context.getString(R.string.capture_edit), getRedirectIntent(context, "EDIT", 2, path, video));
        }
        builder.addAction(0, context.getString(R.string.capture_delete), getRedirectIntent(context, "DELETE", 3, path, video));
        // The id is the text resource, so a new screenshot replaces the earlier screenshot
        // notification, and a new recording replaces the earlier recording's.
        manager.notify(textRes, builder.build());
    }

    /** Opens the redirect screen with SCREEN_CAPTURE_{VIEW,SHARE,EDIT,DELETE}_REDIRECT for the file. */
    private static PendingIntent getRedirectIntent(Context context, String verb, int requestCode, String path,
                                                   boolean video) {
        // The action names a screen in this app, and setPackage keeps the intent inside the app.
        Intent intent = new Intent("com.welsaro.screenlock.action.SCREEN_CAPTURE_" + verb + "_REDIRECT")
                .setPackage(context.getPackageName())
                .putExtra("path", path)
                .putExtra("video", video)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 0 to 3 serve images and 4 to 7 videos, so an image and a video
        // notification with the same verb keep separate PendingIntents, each with its own path.
        return PendingIntent.getActivity(context, video ? requestCode + 4 : requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent getPhotoEditIntent(String path) {
        return getEditIntent(path, "image/*");
    }

    public static Intent getVideoEditIntent(String path) {
        return getEditIntent(path, "video/*");
    }

    /** ACTION_EDIT on the file's content uri, which the editor may read and write. */
    private static Intent getEditIntent(String path, String type) {
        // FileProvider turns the private path into a content uri under the app's authority, and
        // throws when the file lies outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(appContext, FILE_PROVIDER_AUTHORITY,
                new File(path));
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, type);
        // The grants let the chosen editor read and write that uri without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** An installed app edits images. */
    public static boolean isImageEditSupported() {
        return AndroidUtils.canResolveIntent(appContext,
                new Intent(Intent.ACTION_EDIT).setType("image/*"));
    }

    /** An installed app edits videos. */
    public static boolean isVideoEditSupported() {
        return AndroidUtils.canResolveIntent(appContext,
                new Intent(Intent.ACTION_EDIT).setType("video/*"));
    }

    /** Tells that no installed app can open or edit the picture, and that one is needed. */
    public static void showInstallPhotoPickerDialog(Activity activity) {
        showResourceAlertDialog(activity, "InstallPhotoPicker", R.string.no_photo_app_title,
                R.string.no_photo_app_message);
    }

    /**
     * The name a content provider shows for the file (its DISPLAY_NAME column), or the last path
     * segment when the provider gives none.
     */
    public static String getDisplayNameFromUri(Context context, Uri uri) {
        String name = null;
        // try-with-resources closes the cursor, and a null cursor from the resolver is allowed
        // there.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // Example: a uri ending in /images/42 with no name value gives 42.
        return TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name;
    }

    /** After an update to a new version: tells the user so; a tap opens the app. */
    public static void showWhatIsNewNotification() {
        // The message carries the app name and the installed versionName, which is empty if the
        // package can't be read.
        showInformationNotification(appContext.getString(R.string.msg_what_is_new, getAppName(), getAppVersion()));
    }
}
