/*
 * Drives ProximitySensorController with synthetic proximity and light readings and advances main
 * looper time to see when it locks the device and when it wakes the screen. Before each test a
 * proximity sensor with maximum range 5 is registered and the app's admin receiver is made the
 * active device admin. The helpers send a near (0) or far (5) reading and then idle for a given
 * number of milliseconds, set whether the screen is interactive, and take the keyguard's locked
 * state as the result of a lock. A wake shows as a wake lock having been taken.
 */
package com.welsaro.screenlock.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.welsaro.screenlock.DeviceAdministratorReceiver;
import com.welsaro.screenlock.ProximityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

/** What ProximityService runs while the air gestures or the flip cover are on. */
@RunWith(RobolectricTestRunner.class)
public class ProximitySensorControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private final AppSettings settings = AppSettings.getInstance();

    @Before
    public void setUp() {
        // With a maximum range of 5, the helper's value 5 reads as far and 0 as near.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(proximity);
        // Making DeviceAdministratorReceiver the active admin lets the controller lock the device.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdministratorReceiver.class));
    }

    @Test
    public void closingTheCoverLocksAfterTheDelayAndOpeningItWakes() {
        settings.setFlipCoverType(1); // both delays 500 ms
        new ProximitySensorController().start();
        screenOn(true);

        // 400 ms after the cover closes is still below the 500 ms delay of type 1, so nothing is
        // locked yet; the next 100 ms reach 500 ms and the lock follows.
        hand(true, 400);
        assertFalse(locked());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(locked());

        screenOn(false);
        // With the screen off, a far reading held for the 500 ms open delay must take a wake lock.
        hand(false, 500);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void inOutInAndHoldWakesTheScreenButNotWithoutTheHold() {
        settings.setAirGestureEnabled(true);
        new ProximitySensorController().start();
        screenOn(false);

        // The first round holds the last near for 500 ms and does not wake, while the second holds
        // it for 1000 ms and does, so the required hold lies above 500 ms and at most 1000 ms.
        hand(true, 200);
        hand(false, 200);
        hand(true, 500);
        hand(false, 2000); // the hand left before the hold
        assertNull(ShadowPowerManager.getLatestWakeLock());

        hand(true, 200);
        hand(false, 200);
        hand(true, 1000);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void aBrightCloseAndChargingDoNotLockUnlessAllowed() {
        settings.setFlipCoverType(1);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(light);
        new ProximitySensorController().start();
        screenOn(true);

        // A light reading of 300 arrives before the cover closes, and even 600 ms later, past the
        // 500 ms delay, the device is not locked.
        send(light, 300f);
        hand(true, 600);
        assertFalse(locked());

        // A far reading with no wait resets the state, so the next near reading starts a new
        // close.
        hand(false, 0);
        send(light, 0f);
        // A sticky battery broadcast with AC plugged in reports charging; even with the light back
        // at 0 the close does not lock until setFlipCoverRunningCharging allows it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        hand(true, 600);
        assertFalse(locked());

        settings.setFlipCoverRunningCharging(true);
        hand(false, 0);
        hand(true, 600);
        assertTrue(locked());
    }

    @Test
    public void theServiceReleasesTheSensorWhenAResetFindsNoFeatureOn() {
        settings.setAirGestureEnabled(true);
        ProximityService.enableService(app);
        // The service is built from the intent that enableService queued and receives start id 1;
        // a registered sensor listener shows it took the sensor.
        ServiceController<ProximityService> service = Robolectric.buildService(ProximityService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());

        settings.setAirGestureEnabled(false);
        // The reset action arrives as start id 2 after air gestures were turned off; with no
        // feature left on, every sensor listener must be removed.
        service.withIntent(new Intent(app, ProximityService.class)
                .setAction("com.welsaro.screenlockpaidProximityService.action.RESET_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    private void hand(boolean near, long thenMs) {
        send(proximity, near ? 0f : 5f);
        // Idling advances the looper's fake clock by thenMs, running every task posted with a
        // delay up to that point.
        ShadowLooper.idleMainLooper(thenMs, TimeUnit.MILLISECONDS);
    }

    private void send(Sensor sensor, float value) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {value}).build());
    }

    private void screenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    private boolean locked() {
        // The keyguard's locked state is the only thing the tests take as proof of a lock.
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
