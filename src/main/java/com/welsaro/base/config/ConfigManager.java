/*
 * Process-wide access point for remote configuration values. The values come from one ConfigProxy
 * implementation, chosen by a numeric type and loaded by reflection in init. Callers must call
 * init first: until it has created a proxy, listener calls do nothing and the getters log and
 * return the caller's default. Reads, listener changes, init and release are synchronized on the
 * single instance. Release drops the proxy, so init must run again before values are served.
 */
package com.welsaro.base.config;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.welsaro.base.log.Logger;

public class ConfigManager {
    private static final String TAG = "a";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ConfigManager instance;

    private ConfigProxy proxy;
    /**
     * True only after init has produced a proxy, and reset by release. It guards the proxy calls
     * in the listener, getter and fetch-interval methods; release checks proxy itself.
     */
    private boolean initialized = false;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private ConfigManager() {

    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public synchronized void addListener(ConfigListener listener) {
        // A listener passed before a successful init is dropped, not queued, so callers must
        // register after init.
        if (listener == null || !initialized) {
            return;
        }
        this.proxy.addListener(listener);
    }


    public synchronized void release() {
        // The null check lets release run before init, or twice, without error. Clearing
        // initialized afterwards makes the getters fall back to their defaults.
        if (proxy != null) {
            proxy.release();
            proxy = null;
        }
        initialized = false;
    }

    /**
     * Returns the proxy value when it is non-null. A null or empty key, an uninitialised manager,
     * a null value or an exception from the proxy all yield defaultValue. Example:
     * getConfigLong("k", 5) before init logs and returns 5.
     */
    public synchronized long getConfigLong(String key, long defaultValue) {
        if (TextUtils.isEmpty(key)) {
            Logger.getInstance().log(TAG, "getConfigLong key is empty");
            return defaultValue;
        }

        if (!initialized) {
            Logger.getInstance().log(TAG, "getConfigLong ConfigMgr is not init");
            return defaultValue;
        }
        try {
            Long value = proxy.getLong(key);
            if (value != null) {
                return value;
            }
        } catch (Exception e) {
            Logger.getInstance().log(TAG, "getConfigLong exception " + e.getMessage());
        }
        return defaultValue;
    }

    public synchronized String getConfigString(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            Logger.getInstance().log(TAG, "getConfigString key is empty");
            return defaultValue;
        }
        if (!initialized) {
            Logger.getInstance().log(TAG, "getConfigString ConfigMgr is not init");
            return defaultValue;
        }
        try {
            // Unlike getConfigLong, a null from the proxy is returned as is. defaultValue is used
            // only for an empty key, a missing init or an exception.
            return proxy.getString(key);
        } catch (Exception e) {
            Logger.getInstance().log(TAG, "getConfigString exception " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * Type 1 and type 2 each select one proxy class. Any other type throws
     * IllegalArgumentException out of this method, because only the three reflection exceptions
     * are caught; a class that is not a ConfigProxy also fails with a ClassCastException. The
     * channel and configUrl reach the proxy in a Bundle under the keys "channel" and
     * "china_config".
     */
    public synchronized void init(Context context, int type, String channel, String configUrl) {
        ConfigProxy proxy = null;
        try {
            // The proxy implementation for the given type is loaded by reflection.
            Class<?> proxyClass = null;
            if (type == 1) {
                proxyClass = Class.forName("com.welsaro.config.firebase.FirebaseConfigProxy");
            } else if (type == 2) {
                proxyClass = Class.forName("com.welsaro.config.china.ChinaConfigProxy");
            } else {
                throw new IllegalArgumentException("not support proxy type");
            }
            // newInstance needs an accessible no-argument constructor on the loaded class,
            // otherwise one of the caught exceptions is raised.
            proxy = (ConfigProxy) proxyClass.newInstance();

            Bundle extras = new Bundle();
            extras.putString("channel", channel);
            extras.putString("china_config", configUrl);
            proxy.init(context, extras);
        } catch (InstantiationException e) {
            Logger.getInstance().log(TAG, "init InstantiationException " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.getInstance().log(TAG, "init ClassNotFoundException " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.getInstance().log(TAG, "init IllegalAccessException " + e.getMessage());
        }
        // After a caught reflection failure, the local proxy is still null. this.proxy is then
        // cleared and initialized is not set here.
        this.proxy = proxy;
        if (proxy != null) {
            this.initialized = true;
        }
    }

    public synchronized void removeListener(ConfigListener listener) {
        if (listener == null || !initialized) {
            return;
        }
        this.proxy.removeListener(listener);
    }

    /**
     * Passes both intervals to the proxy unchanged; does nothing before init.
     */
    public void setFetchInterval(long foregroundInterval, long backgroundInterval) {
        if (!initialized) {
            return;
        }
        proxy.setFetchInterval(foregroundInterval, backgroundInterval);
    }
}
