/*
 * Turns proximity changes into air gestures and flip-cover actions, using delayed runnables on one
 * main-looper handler. Sensor callbacks registered without a handler also arrive on the main
 * thread, so all state is touched from one thread. start registers the proximity sensor, and the
 * light sensor for the light-checked cover mode. onSensorChanged stores the last lux or reduces
 * proximity readings to near/far edges. Near edges may schedule the held-gesture check and the
 * cover lock; far edges cancel both and may schedule the wake.
 */
package com.welsaro.screenlock.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Watches the proximity sensor for the air gestures and the flip cover; ProximityService runs it
 * while one of them is on.
 * Air gesture: a hand moved in, out and in again over the sensor within 1.5 s and then held there
 * for a second wakes the screen while it is off (AirGestureEnabled) or locks it while it is on
 * (AirGestureLockEnabled).
 * Flip cover (FlipCoverType 1): the cover closing (near) locks the screen after FlipCoverLockDelay
 * ms and opening it (far) wakes the screen after FlipCoverWakeUpDelay ms; a negative delay turns
 * that half off. With FlipCoverLightSensor a close counts only while the light sensor reads dark,
 * and while the phone charges the cover is ignored unless FlipCoverRunningCharging is set.
 */
public class ProximitySensorController implements SensorEventListener {
    /**
     * Longest gap, in ms, between two near edges for them to count as in-out-in.
     */
    private static final long GESTURE_WINDOW_MS = 1500;
    /**
     * How long the hand must stay near after the second edge; a far edge before then cancels the
     * gesture.
     */
    private static final long GESTURE_HOLD_MS = 1000;
    private static final float DARK_LUX = 10f;
    private static final long WAKE_LOCK_MS = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable gestureHeld = this::onAirGesture;
    private final Runnable coverClosed = this::lockScreen;
    private final Runnable coverOpened = this::wakeUpScreen;
    private SensorManager sensorManager;
    private boolean near;
    /**
     * Times of the two latest near edges, in ms since the epoch; 0 means none since start, stop or
     * a completed gesture.
     */
    private long lastNearTime;
    private long previousNearTime;
    /** The last light reading in lux; -1 before the first one. */
    private float lightLevel = -1;

    public ProximitySensorController() {
        this.context = ScreenLockUtils.getAppContext();
    }

    public static boolean isProximitySensorSupported() {
        SensorManager sm = (SensorManager) ScreenLockUtils.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    }

    /**
     * Registers the sensors afresh, so settings changed since the last start take effect.
     */
    public void start() {
        // Unregisters whatever an earlier start registered, so a second start never leaves this
        // listener registered twice.
        stop();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity == null) {
            return;
        }
        sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);

        AppSettings settings = AppSettings.getInstance();
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (settings.getFlipCoverType() == 1 && settings.isFlipCoverLightSensor() && light != null) {
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        near = false;
        lastNearTime = 0;
        previousNearTime = 0;
        lightLevel = -1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightLevel = event.values[0];
            return;
        }

        // Most sensors only report 0 (near) or their maximum range (far).
        boolean isNear = event.values[0] < event.sensor.getMaximumRange();
        // Only edges count, so a repeated near or far reading changes nothing. Example: with a
        // range of 5, a reading of 0 is near and 5 is far.
        if (isNear == near) {
            return;
        }
        near = isNear;
        if (near) {
            onNear();
        } else {
            onFar();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void onNear() {
        AppSettings settings = AppSettings.getInstance();
        previousNearTime = lastNearTime;
        lastNearTime = System.currentTimeMillis();
        // The second "in" of in-out-in: the gesture is complete when the hand stays.
        if (previousNearTime > 0 && lastNearTime - previousNearTime <= GESTURE_WINDOW_MS) {
            // Example: near at t=0, then far, then near at t=1200 gives a gap of 1200, which is
            // within 1500, so the check runs at t=2200 unless a far edge comes first; a gap of
            // 2000 schedules nothing.
            handler.postDelayed(gestureHeld, GESTURE_HOLD_MS);
        }

        // Covering the sensor again cancels a wake scheduled by the last far edge.
        handler.removeCallbacks(coverOpened);
        // The lock is only scheduled while the screen is on; a delay of 0 runs it on the handler's
        // next turn.
        if (isFlipCoverActive() && settings.getFlipCoverLockDelay() >= 0 && isScreenOn()) {
            handler.postDelayed(coverClosed, settings.getFlipCoverLockDelay());
        }
    }

    private void onFar() {
        AppSettings settings = AppSettings.getInstance();
        handler.removeCallbacks(gestureHeld);

        handler.removeCallbacks(coverClosed);
        if (isFlipCoverActive() && settings.getFlipCoverWakeUpDelay() >= 0 && !isScreenOn()) {
            handler.postDelayed(coverOpened, settings.getFlipCoverWakeUpDelay());
        }
    }

    private void onAirGesture() {
        // Clearing the times means the next gesture needs a fresh in-out-in instead of chaining
        // off this one.
        previousNearTime = 0;
        lastNearTime = 0;
        AppSettings settings = AppSettings.getInstance();
        if (isScreenOn()) {
            if (settings.isAirGestureLockEnabled()) {
                ScreenLockUtils.lockScreen(context);
            }
        } else if (settings.isAirGestureEnabled()) {
            wakeUpScreen();
        }
    }

    private void lockScreen() {
        // A bright reading means a hand or a pocket, not the cover.
        if (AppSettings.getInstance().isFlipCoverLightSensor() && lightLevel > DARK_LUX) {
            return;
        }
        // Also reached before the first light reading: -1 is not above DARK_LUX, so the lock goes
        // ahead.
        ScreenLockUtils.lockScreen(context);
    }

    @SuppressWarnings("deprecation")
    private void wakeUpScreen() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ScreenLock:ProximityWakeUp");
        // The timeout releases the lock after one second; ON_AFTER_RELEASE resets the
        // user-activity timer on release, so the screen then stays on for its normal timeout.
        wakeLock.acquire(WAKE_LOCK_MS);
    }

    private boolean isFlipCoverActive() {
        AppSettings settings = AppSettings.getInstance();
        // Example: with type 1 while charging, the cover counts only when FlipCoverRunningCharging
        // is set; any other type never counts.
        return settings.getFlipCoverType() == 1 && (settings.isFlipCoverRunningCharging() || !isCharging());
    }

    private boolean isCharging() {
        // A null receiver returns the sticky battery broadcast without registering anything;
        // EXTRA_PLUGGED is 0 while on battery.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
}
