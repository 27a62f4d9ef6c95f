/*
 * Singleton front for crash reporting. It loads one CrashProxy implementation by reflection,
 * according to a numeric type, and forwards custom key-value pairs to it. init must run first;
 * setCustomKey drops values while no proxy exists.
 */
package com.welsaro.base.crash;

import android.content.Context;

import com.welsaro.base.log.Logger;

public class CrashManager {
    private static final String TAG = "a";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    private static volatile CrashManager instance;

    private CrashProxy proxy;
    /**
     * Set only when init created a proxy, which makes later init calls return early.
     */
    private boolean initialized = false;

    private Context context;

    public static CrashManager getInstance() {
        if (instance == null) {
            synchronized (CrashManager.class) {
                if (instance == null) {
                    instance = new CrashManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null context is ignored. After one successful init, later calls return immediately; a
     * failed attempt leaves initialized false, so init can be tried again. Types other than 1 and
     * 2 throw IllegalArgumentException to the caller, because only the reflection exceptions are
     * caught.
     */
    public void init(Context context, int type) {
        if (context == null) {
            return;
        }
        if (initialized) {
            return;
        }

        CrashProxy proxy = null;
        try {
            // The proxy implementation for the given type is loaded by reflection.
            Class<?> proxyClass = null;
            if (type == 1) {
                proxyClass = Class.forName("com.welsaro.crash.firebase.FirebaseCrashMgrProxy");
            } else if (type == 2) {
                proxyClass = Class.forName("c.b.a.a.a");
            } else {
                throw new IllegalArgumentException("not support proxy type");
            }
            proxy = (CrashProxy) proxyClass.newInstance();
            proxy.init(context);
        } catch (InstantiationException e) {
            Logger.getInstance().log(TAG, "init InstantiationException " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.getInstance().log(TAG, "init ClassNotFoundException " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.getInstance().log(TAG, "init IllegalAccessException " + e.getMessage());
        }
        this.proxy = proxy;
        if (proxy != null) {
            this.initialized = true;
        }

        // Keeps the application context rather than the Context passed in, so the long-lived
        // singleton holds no shorter-lived one.
        this.context = context.getApplicationContext();

    }

    public void setCustomKey(String key, String value) {
        // Checks proxy rather than initialized; the two agree, because init sets initialized
        // exactly when proxy is non-null.
        if (proxy != null) {
            proxy.setCustomKey(key, value);
        }
    }
}
