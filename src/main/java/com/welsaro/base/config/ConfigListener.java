/*
 * Callback interface for configuration changes; ConfigManager passes registered listeners to its
 * proxy.
 */
package com.welsaro.base.config;

public interface ConfigListener {
    void onConfigChanged();
}
