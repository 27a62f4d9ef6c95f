/*
 * Singleton front for location updates. It loads one LocationProxy implementation by reflection
 * for a numeric type, and forwards listener registration, availability checks and release to it.
 * The proxy reference itself marks the manager as initialised. Every method checks it for null, so
 * calls before a successful init do nothing and isAvailable reports false.
 */
package com.welsaro.base.location;

import android.content.Context;

import com.welsaro.base.log.Logger;

public class LocationManager2 {
    private static final String TAG = "c";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    private static volatile LocationManager2 instance;

    /**
     * Null until init succeeds; once non-null, it blocks further init calls.
     */
    private LocationProxy proxy;

    public static LocationManager2 getInstance() {
        if (instance == null) {
            synchronized (LocationManager2.class) {
                if (instance == null) {
                    instance = new LocationManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Forwards to the proxy but keeps the reference, so a later init still sees the manager as
     * initialised.
     */
    public void release() {
        if (proxy != null) {
            proxy.release();
        }
    }

    public void addListener(LocationListener listener) {
        if (proxy != null) {
            proxy.addListener(listener);
        }
    }

    public void removeListener(LocationListener listener) {
        if (proxy != null) {
            proxy.removeListener(listener);
        }
    }

    /**
     * Once a proxy exists, a second call logs and returns. A failed reflection attempt leaves
     * proxy null, so init can be tried again. Types other than 1 and 2 throw
     * IllegalArgumentException to the caller.
     */
    public void init(Context context, int type) {
        if (proxy != null) {
            Logger.getInstance().log(TAG, "init already inited");
            return;
        }

        LocationProxy proxy = null;
        try {
            // The proxy implementation for the given type is loaded by reflection.
            Class<?> proxyClass = null;
            if (type == 1) {
                proxyClass = Class.forName("com.welsaro.location.google.SystemLocationProxy");
            } else if (type == 2) {
                proxyClass = Class.forName("com.welsaro.location.baidu.BaiduLocation");
            } else {
                throw new IllegalArgumentException("not support proxy type");
            }
            proxy = (LocationProxy) proxyClass.newInstance();
            // The field is assigned only after proxy.init returns. If init throws an unchecked
            // exception, the manager stays uninitialised.
            proxy.init(context);
        } catch (InstantiationException e) {
            Logger.getInstance().log(TAG, "init InstantiationException " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.getInstance().log(TAG, "init ClassNotFoundException " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.getInstance().log(TAG, "init IllegalAccessException " + e.getMessage());
        }
        this.proxy = proxy;
    }

    /**
     * Returns false both when the manager is not initialised and when the proxy reports that
     * location is unavailable.
     */
    public boolean isAvailable() {
        if (proxy != null) {
            return proxy.isAvailable();
        }
        return false;
    }


}
