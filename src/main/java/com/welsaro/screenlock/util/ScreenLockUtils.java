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
