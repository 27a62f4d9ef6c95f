/*
 * Tracks network connectivity and passes each change on to registered listeners. A listener is
 * keyed by its toString value. The receiver registers itself for the connectivity broadcast when
 * the first listener is added, and unregisters, using the Context passed at that removal, when the
 * last one is removed. Each matching broadcast re-checks availability through isNetworkAvailable
 * and passes the result to every listener while holding a lock shared by all instances.
 */
package com.welsaro.screenlock.weather;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private final static String TAG = NetworkChangeReceiver.class.getSimpleName();
    private final static IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    public interface NetworkListener {
        void onConnectivityChanged(boolean isConnected);
    }

    /**
     * Static, so one lock serializes registration and dispatch across every instance, while each
     * instance has its own map.
     */
    private final static ReentrantLock lock = new ReentrantLock();
    ConcurrentHashMap<String, NetworkListener> listeners = new ConcurrentHashMap<>();

    public NetworkChangeReceiver() {
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            Context l_c = context.getApplicationContext();
            ConnectivityManager connectivityManager = (ConnectivityManager) l_c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From Q on, a network counts if any known network has Wi-Fi, cellular or Ethernet
            // transport, without checking whether it is connected. Earlier versions ask the active
            // network whether it is connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && (
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                        return true;
                    }
                }
                return false;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }

        }
    }

    public void registerListener(Context l_cxt, NetworkListener l_listener) {
        if (l_cxt == null || l_listener == null) {
            return;
        }
        // Two listeners with equal toString values share a key, so the second one is ignored as a
        // duplicate.
        String l_key = l_listener.toString();
        NetworkChangeReceiver.lock.lock();
        try {
            if (listeners.containsKey(l_key)) {
                return;
            }
            // The broadcast is registered only on the change from empty to non-empty, and this
            // runs under the lock.
            if (listeners.size() <= 0) {
                l_cxt.registerReceiver(this, connectivityFilter);
            }
            listeners.put(l_key, l_listener);
        } finally {
            NetworkChangeReceiver.lock.unlock();
        }
    }

    public void unregisterListener(Context l_cxt, NetworkListener l_listener) {
        if (l_cxt == null || l_listener == null) {
            return;
        }
        String l_key = l_listener.toString();
        NetworkChangeReceiver.lock.lock();
        try {
            if (!listeners.containsKey(l_key)) {
                return;
            }
            listeners.remove(l_key);
            // Unregistering when the map becomes empty pairs with the registration made in
            // registerListener.
            if (listeners.size() <= 0) {
                l_cxt.unregisterReceiver(this);
            }
        } finally {
            NetworkChangeReceiver.lock.unlock();
        }
    }

    @Override
    public void onReceive(Context l_cxt, Intent l_intent) {
        if (l_intent == null || l_cxt == null) {
            return;
        }
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(l_intent.getAction())) {
            return;
        }
        // Availability is computed before the lock is taken, so the system query does not hold up
        // registration.
        boolean is_connected = isNetworkAvailable(l_cxt);

        lock.lock();
        try {
            if (listeners.size() <= 0) {
                return;
            }

            for (Map.Entry<String, NetworkListener> entry : listeners.entrySet()) {
                if (entry != null) {
                    // Listeners are called while the lock is held; because the lock is reentrant,
                    // a listener can register or unregister from inside this callback on the same
                    // thread.
                    entry.getValue().onConnectivityChanged(is_connected);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
