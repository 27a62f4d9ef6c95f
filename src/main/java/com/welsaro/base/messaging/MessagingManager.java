/*
 * Singleton front for push messaging. init loads one MessagingProxy implementation by reflection
 * for a numeric type and stores the caller's listener. registerToken forwards a token to the
 * proxy. dispatchMessage hands incoming data maps to the listener along with the stored Context.
 * dispatchMessage depends only on the stored listener, while registerToken needs a successfully
 * created proxy.
 */
package com.welsaro.base.messaging;

import android.content.Context;

import com.welsaro.base.log.Logger;

import java.util.Map;

public class MessagingManager {
    private static final String TAG = "a";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    private static volatile MessagingManager instance;

    private MessagingProxy proxy;
    /**
     * True only after a proxy was created. It blocks repeated init calls and gates registerToken.
     */
    private boolean initialized = false;

    /**
     * Stored as passed in, not converted to the application context, and handed back to the
     * listener on each dispatch.
     */
    private Context context;
    private MessagingListener listener;

    public static MessagingManager getInstance() {
        if (instance == null) {
            synchronized (MessagingManager.class) {
                if (instance == null) {
                    instance = new MessagingManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context, int type, MessagingListener listener) {
        // Both context and listener are required; if either is missing, init does nothing.
        if (context == null || listener == null) {
            return;
        }
        if (initialized) {
            return;
        }

        MessagingProxy proxy = null;
        try {
            // The proxy implementation for the given type is loaded by reflection.
            Class<?> proxyClass = null;
            if (type == 1) {
                proxyClass = Class.forName("com.welsaro.messaging.firebase.FirebaseInitializer");
            } else if (type == 2) {
                proxyClass = Class.forName("com.welsaro.messaging.mi.MiCloudMessagingProxy");
            } else {
                throw new IllegalArgumentException("not support proxy type");
            }
            proxy = (MessagingProxy) proxyClass.newInstance();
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

        // Context and listener are stored even when proxy creation failed with a caught exception.
        // In that state dispatchMessage still works, registerToken stays disabled, and a repeat
        // init replaces the stored pair.
        this.context = context;
        this.listener = listener;

    }

    /**
     * Null or empty maps are ignored, and so is any call while no listener is stored. The listener
     * runs on the calling thread.
     */
    public void dispatchMessage(Map<String, String> data) {
        if (data != null && data.size() > 0 && listener != null) {
            listener.onMessageReceived(context, data);
        }
    }

    /**
     * Tokens given before a successful init are dropped, not queued.
     */
    public void registerToken(Context context, String token) {
        if (!initialized) {
            return;
        }
        this.proxy.subscribe(context, token);
    }

}
