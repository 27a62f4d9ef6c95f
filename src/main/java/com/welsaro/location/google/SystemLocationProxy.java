/*
 * Shares one platform registration among many listeners: the first addListener starts updates on
 * both providers with this object as the platform callback, and removing the last listener, or
 * release, stops them. The updating flag records whether any provider accepted the request, so
 * removeUpdates is called only when something was registered. init must run first; without it
 * every call finds no LocationManager and does nothing, except that a new listener still gets a
 * null fix.
 */
package com.welsaro.location.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.welsaro.base.location.LocationListener;
import com.welsaro.base.location.LocationProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The location proxy LocationManager2 loads for type 1. Google's fused provider is not served, so
 * this one runs on the platform's LocationManager: while any listener is registered it listens to
 * the GPS and network providers and hands every fix to all listeners. A new listener gets the
 * last known fix at once, or null when there is none or the location permission is missing.
 */
public class SystemLocationProxy implements LocationProxy, android.location.LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /**
     * Each provider is asked for fixes at most about once a minute and only after a move of 100
     * metres.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    /**
     * Copy-on-write, so onLocationChanged can loop over the listeners while one of them adds or
     * removes a listener.
     */
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationManager locationManager;
    /**
     * True once at least one provider accepted the update request; it keeps startUpdates from
     * registering twice.
     */
    private boolean updating;

    @Override
    public void init(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void addListener(LocationListener listener) {
        // A duplicate add is ignored, so the listener neither appears twice nor gets a second
        // initial fix.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        startUpdates();
        // Delivered right after updates start, on the caller's thread, so a listener may see null
        // before the first real fix.
        listener.onLocationChanged(getLastKnownLocation());
    }

    @Override
    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
        // Removing an unknown listener still stops updates when the list is empty.
        if (listeners.isEmpty()) {
            stopUpdates();
        }
    }

    @Override
    public void release() {
        listeners.clear();
        stopUpdates();
    }

    /** True while the GPS or the network provider is switched on. */
    @Override
    public boolean isAvailable() {
        if (locationManager == null) {
            return false;
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** The newest last known fix of the two providers. */
    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        Location best = null;
        if (locationManager == null) {
            return null;
        }
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newer fix has the larger time: for example, a GPS fix at time 1000 and a
                // network fix at 2000 gives the network fix. Equal times keep the GPS fix, because
                // GPS is checked first.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
        return best;
    }

    @SuppressLint("MissingPermission")
    private void startUpdates() {
        if (updating || locationManager == null) {
            return;
        }
        for (String provider : PROVIDERS) {
            try {
                // Fixes are delivered on the main looper, whichever thread called addListener.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                // Set per provider, so when one provider fails (no such provider on the device),
                // updates still run on the other.
                updating = true;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
    }

    private void stopUpdates() {
        if (updating && locationManager != null) {
            // One removeUpdates call drops this callback from every provider it was registered
            // with.
            locationManager.removeUpdates(this);
        }
        // Cleared even without a LocationManager, so a later startUpdates tries again.
        updating = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    /** With both providers off, listeners get a null fix, which they read as location off. */
    @Override
    public void onProviderDisabled(String provider) {
        // Disabling one provider while the other is still on sends nothing.
        if (!isAvailable()) {
            onLocationChanged((Location) null);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
