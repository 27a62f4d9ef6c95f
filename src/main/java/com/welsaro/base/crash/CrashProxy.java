/*
 * Crash-reporting backend contract: CrashManager calls init, then forwards custom keys.
 */
package com.welsaro.base.crash;

import android.content.Context;

public interface CrashProxy {
    void init(Context context);

    void setCustomKey(String key, String value);
}
