/*
 * Lazily creates one shared instance with double-checked locking and maps its four methods onto
 * the platform log's verbose, info, debug and error levels.
 */
package com.welsaro.base.log;

import android.util.Log;

/**
 * Process-wide logger of the base library, writing to the platform log.
 */
public class Logger {
    private static volatile Logger instance;

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so every call writes a line.
        Log.v(tag, String.valueOf(msg));
    }

    public void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
