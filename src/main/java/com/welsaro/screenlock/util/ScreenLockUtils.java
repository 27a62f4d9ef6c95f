package com.welsaro.screenlock.util;

import android.content.Context;

/**
 * The app's shared static helpers.
 */
public class ScreenLockUtils {

    private static Context appContext;

    // region app context and identity

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    // endregion

    // region widgets and dialogs

    /**
     * The string resource in upper case, by the rules of the context's locale.
     */
    public static String getUpperCaseString(Context context, int resId) {
        return context.getString(resId).toUpperCase(context.getResources().getConfiguration().locale);
    }

    /**
     * A tablet is a device whose smallest screen width is at least 600dp.
     */
    public static boolean isTabletDevice() {
        return getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // endregion

    // region lock (screen lock, shortcuts, widget, accessibility, device admin)
    // endregion

    // region icon chooser and icons
    // endregion

    // region floating button and notification shortcut
    // endregion

    // region boom menu and actions
    // endregion

    // region block screen and fake power-off
    // endregion

    // region screen capture and recording
    // endregion

    // region settings, sensors and permissions
    // endregion

    // region system hooks
    // endregion
}
