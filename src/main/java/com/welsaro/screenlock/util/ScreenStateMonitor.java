/*
 * Uses shake detection from the seismic library as a trigger. After start, each detected shake
 * more than 500 ms after the last reported one tells the listener whether the screen is
 * interactive, through onScreenOn or onScreenOff. start builds a fresh detector with a sensitivity
 * chosen by mode and wires up the listener and PowerManager; stop detaches them again.
 */
package com.welsaro.screenlock.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import com.squareup.seismic.ShakeDetector;

public class ScreenStateMonitor {
    private final Context context;
    /**
     * Created once with the object, so every detector built by start reports to the same method.
     */
    private final ShakeDetector.Listener sensorCallback = this::onSensorChanged;
    private boolean running;
    private ShakeDetector shakeDetector;
    private PowerManager powerManager;
    private ScreenStateListener listener;
    private long lastNotifyTime;

    public ScreenStateMonitor() {
        this.context = ScreenLockUtils.getAppContext();
    }

    private boolean isScreenInteractive() {
        // powerManager is null before start and after stop, and false is returned then.
        if (powerManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    private void onSensorChanged() {
        if (listener == null) {
            return;
        }

        // Ignore events that follow within 500 ms of the last one
        if (System.currentTimeMillis() - lastNotifyTime <= 500) {
            return;
        }
        // Stamped before the listener is called, so the 500 ms window starts from this event.
        lastNotifyTime = System.currentTimeMillis();

        if (isScreenInteractive()) {
            listener.onScreenOn();
        } else {
            listener.onScreenOff();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void start(ScreenStateListener screenStateListener, int mode) {
        if (running) {
            // A second start replaces the previous detector and listener instead of running two.
            stop();
        }
        listener = screenStateListener;
        powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // Reset to 0 so that the first shake after start is always reported.
        lastNotifyTime = 0L;

        SensorManager systemService = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(sensorCallback);
        // Mode 0 sets 16, mode 1 sets 13 and any other value sets 10. In seismic a higher value
        // needs a harder shake, so mode 0 is the least sensitive.
        if (mode == 0) {
            shakeDetector.setSensitivity(16);
        } else if (mode == 1) {
            shakeDetector.setSensitivity(13);
        } else {
            shakeDetector.setSensitivity(10);
        }

        shakeDetector.start(systemService);
        running = true;
    }

    public void stop() {
        // The listener is cleared before the running check, so even a monitor that was never
        // started drops its listener.
        listener = null;
        if (!running) {
            return;
        }

        ShakeDetector detector = shakeDetector;
        if (detector != null) {
            detector.stop();
            shakeDetector = null;
        }

        powerManager = null;
        running = false;
    }

    public interface ScreenStateListener {
        void onScreenOff();

        void onScreenOn();
    }

}
