/*
 * Contract that each reflectively loaded config backend implements. ConfigManager calls init with
 * a Bundle, then reads values and manages listeners, fetch intervals and release.
 */
package com.welsaro.base.config;

import android.content.Context;
import android.os.Bundle;

public interface ConfigProxy {

    void init(Context context, Bundle extras);

    void addListener(ConfigListener listener);

    void removeListener(ConfigListener listener);

    Long getLong(String key);

    String getString(String key);

    void setFetchInterval(long foregroundInterval, long backgroundInterval);

    void release();

}
