/*
 * Stand-in for the Firebase Crashlytics proxy (the crash-reporting service is not rebuilt): the
 * custom keys are written to the log.
 */
package com.welsaro.crash.firebase;

import android.content.Context;

import com.welsaro.base.crash.CrashProxy;
import com.welsaro.base.log.Logger;

public class FirebaseCrashMgrProxy implements CrashProxy {
    @Override
    public void init(Context context) {
        Logger.getInstance().debug("CrashReport", "init");
    }

    @Override
    public void setCustomKey(String key, String value) {
        Logger.getInstance().debug("CrashReport", key + "=" + value);
    }
}
