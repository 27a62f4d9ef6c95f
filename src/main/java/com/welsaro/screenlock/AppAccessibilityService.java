/*
 * A static instance field links the static helpers to the running service. onServiceConnected sets
 * it, and onUnbind or onDestroy clear it, so every helper checks it and falls back when no service
 * is connected. The monitoring flag is static too, so it can be set before the service connects
 * and is applied when it does. updateEventTypes turns that flag into the event types the service
 * asks for.
 */
package com.welsaro.screenlock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.util.ScreenLockUtils;

/**
 * The app's accessibility service. While it runs, the app performs the system's global actions
 * through it (lock the screen, power menu, home, back, recents, notifications, screenshot),
 * starts screens from the background, and, while window state monitoring is on, follows which app
 * is in the foreground.
 */
public class AppAccessibilityService extends AccessibilityService {

    /** The connected service, or null while the system has not bound it. */
    private static AppAccessibilityService instance;

    /**
     * Kept across connections: onServiceConnected reapplies it, so monitoring asked for while the
     * service was down takes effect on the next connection.
     */
    private static boolean windowStateMonitoring = false;

    /** Pause between the two recents actions that switch back to the previous app. */
    private static final long LAST_APP_SWITCH_DELAY_MS = 300;

    /**
     * Runs the delayed second recents action on the main thread; onDestroy removes anything still
     * queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The service is switched on in the system's accessibility settings. */
    public static boolean isAccessibilityEnabled() {
        return ScreenLockUtils.isAccessibilityServiceEnabled();
    }

    /**
     * Whether the guided setup has already been through its first pass (the device-admin step);
     * after that, or after a backup restore, it shows the settings dialog at once.
     */
    public static boolean isNormalDisabled(Context context) {
        return new SettingsPrefs(context, "Settings").getBoolean("AccessibilityNormalDisabled", false);
    }

    public static void setNormalDisabled(Context context, boolean disabled) {
        new SettingsPrefs(context, "Settings").putBoolean("AccessibilityNormalDisabled", disabled);
    }

    /** Starts receiving window changes, to follow the foreground app. */
    public static void startWindowStateMonitoring() {
        // The flag is set first, so a service that connects later still picks it up.
        windowStateMonitoring = true;
        if (instance != null) {
            instance.updateEventTypes();
        }
    }

    public static void stopWindowStateMonitoring() {
        windowStateMonitoring = false;
        if (instance != null) {
            instance.updateEventTypes();
        }
    }

    /**
     * Starts a screen through the running service, which may start activities from the background;
     * without it, through the given context.
     */
    public static void launchActivity(Context context, Intent intent) {
        // The intent is passed on unchanged, so any flags it needs when started from a
        // non-activity context must be set by the caller.
        if (instance != null) {
            instance.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    public static void showPowerMenu(Context context) {
        performAction(context, GLOBAL_ACTION_POWER_DIALOG);
    }

    public static void goHome(Context context) {
        performAction(context, GLOBAL_ACTION_HOME);
    }

    public static void goBack(Context context) {
        performAction(context, GLOBAL_ACTION_BACK);
    }

    public static void showRecents(Context context) {
        performAction(context, GLOBAL_ACTION_RECENTS);
    }

    public static void showNotifications(Context context) {
        performAction(context, GLOBAL_ACTION_NOTIFICATIONS);
    }

    /** Recents twice in a row brings back the app used before the current one. */
    public static void switchToLastApp(Context context) {
        // The second press is queued only when the first was performed. With no connected service,
        // the first call opens the setup and returns false, so nothing is queued.
        if (performAction(context, GLOBAL_ACTION_RECENTS)) {
            instance.handler.postDelayed(() -> {
                // Checked again because the service may disconnect during the 300 ms wait.
                if (instance != null) {
                    instance.performGlobalAction(GLOBAL_ACTION_RECENTS);
                }
            }, LAST_APP_SWITCH_DELAY_MS);
        }
    }

    /** The system screenshot (Android 9 and later). */
    public static void takeScreenshot(Context context) {
        // On older releases the call does nothing at all, not even opening the setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performAction(context, GLOBAL_ACTION_TAKE_SCREENSHOT);
        }
    }

    /** Locks the screen (Android 9 and later); returns whether the lock was sent. */
    public static boolean lockScreen(Context context) {
        // Below Android 9 this returns false without touching the service or opening the setup.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && performAction(context, GLOBAL_ACTION_LOCK_SCREEN);
    }

    /**
     * Runs a global action through the running service. When the system has not connected it (the
     * service is off, or on but stopped), the accessibility setup opens instead.
     */
    private static boolean performAction(Context context, int action) {
        // The method returns false both when no service is connected and when the system does not
        // perform the action.
        if (instance == null) {
            ScreenLockUtils.openAccessibilitySetup(context, false);
            return false;
        }
        return instance.performGlobalAction(action);
    }

    private void updateEventTypes() {
        AccessibilityServiceInfo info = getServiceInfo();
        // With no service info there is nothing to update; onServiceConnected applies the flag
        // again on connection.
        if (info == null) {
            return;
        }
        // Asks for window-state events only while monitoring is on; 0 asks for no event types.
        info.eventTypes = windowStateMonitoring ? AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED : 0;
        setServiceInfo(info);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set before updateEventTypes, so the static helpers can reach the service from this point
        // on.
        instance = this;
        updateEventTypes();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared on unbind as well as on destroy, so the helpers fall back as soon as the system
        // lets go of the service.
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Drops a pending second recents action, so it never runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // While monitoring is on, each window change names the foreground app, which goes to the
        // floating button.
        if (windowStateMonitoring && event != null
                && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            FloatingShortcutService.sendForegroundApp(this, event.getPackageName().toString());
        }
    }

    @Override
    public void onInterrupt() {
    }
}
