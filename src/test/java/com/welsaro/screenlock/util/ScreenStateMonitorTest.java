/*
 * Feeds synthetic accelerometer bursts to ScreenStateMonitor and records which listener callbacks
 * fire. Each burst is four samples of 20 on the z axis, 100 ms apart in sensor time. The first
 * burst must report "on" once, a second burst one second later must be dropped, and a burst sent
 * after stop() must reach no listener.
 */
package com.welsaro.screenlock.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateMonitorTest {

    @Test
    public void aShakeIsReportedOnceWithinHalfASecond() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer has to be registered with the sensor manager before start(), so that
        // the monitor has a sensor to listen to.
        shadowOf(sensorManager).addSensor(accelerometer);
        List<String> reports = new ArrayList<>();
        ScreenStateMonitor monitor = new ScreenStateMonitor();
        monitor.start(new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onScreenOff() {
                reports.add("off");
            }

            @Override
            public void onScreenOn() {
                reports.add("on");
            }
        }, 1);

        // Sensor timestamps are in nanoseconds, so the bursts begin at 0 s, 1 s and 2 s.
        shake(sensorManager, accelerometer, 0L);
        shake(sensorManager, accelerometer, 1_000_000_000L); // at once again: dropped
        // After stop(), the third burst must produce no report.
        monitor.stop();
        shake(sensorManager, accelerometer, 2_000_000_000L);

        // The lists are compared whole, so a second "on" or any "off" fails the test.
        assertEquals(Arrays.asList("on"), reports);
    }

    /** Four strong samples over 300 ms (sensor time in ns). */
    private static void shake(SensorManager sensorManager, Sensor sensor, long startNs) {
        for (int i = 0; i < 4; i++) {
            // Sample i is stamped startNs + i × 100 ms; for the first burst that gives 0, 100, 200
            // and 300 ms.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setTimestamp(startNs + i * 100_000_000L)
                    .setValues(new float[] {0f, 0f, 20f}).build());
        }
    }
}
