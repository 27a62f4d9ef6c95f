/*
 * Static shortcuts that pass tagged debug and error messages to the shared base Logger instance.
 */
package com.welsaro.screenlock.util;

public class Logger {

    public static boolean debugEnabled = false;

    public static void logDebug(String tag, String message) {
        com.welsaro.base.log.Logger.getInstance().debug(tag, message);
    }

    public static void logError(String tag, String message) {
        com.welsaro.base.log.Logger.getInstance().error(tag, message);
    }
}
