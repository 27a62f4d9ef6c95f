/*
 * Tests the fake power-off screen. start() launches it through launchFakePowerOff and builds the
 * fingerprint variant from the started intent. It then checks that the screen-off timeout is now 1
 * ms and the window brightness 0. assertExited checks the reverse: the activity is finishing and
 * setUp's 30000 ms timeout is back. Before each start, the tests set AppSettings to pick the clock
 * and enable or disable each exit.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.widget.Clock5Fragment;
import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Fake power-off: the 1 ms screen-off timeout, the chosen clock, and every way out. */
@RunWith(RobolectricTestRunner.class)
public class FakePowerOffActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A known value far from the 1 ms the screen sets, so restoring it can be told apart from
        // never changing it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    }

    private int timeout() {
        // The default of -1 marks a missing setting and fails both the 1 and the 30000 checks.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private FakePowerOffActivity start() {
        FakePowerOffActivity.launchFakePowerOff(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        FakePowerOffActivity activity = Robolectric.buildActivity(FingerprintFakePowerOffVariantActivity.class, intent).setup().get();
        assertEquals(1, timeout());
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        return activity;
    }

    private void assertExited(FakePowerOffActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(30000, timeout());
    }

    @Test
    public void showsTheClockChosenInTheChooserAndExitsByVolumeKey() {
        ListView clocks = Robolectric.buildActivity(ClockViewChooserActivity.class).setup().get().findViewById(R.id.listview);
        // Clicking list position 4 stores clock type 5, and the screen then shows Clock5Fragment.
        clocks.performItemClick(null, 4, 0);
        assertEquals(5L, AppSettings.getInstance().getFakePowerOffClockType());

        FakePowerOffActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.time_group) instanceof Clock5Fragment);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertExited(activity);
    }

    @Test
    public void warnsAfterTwentySecondsAndLeavesForTheSecuritySettings() {
        FakePowerOffActivity activity = start();
        // Twenty seconds of main-looper time bring up the warning text.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_txt).getVisibility());
        activity.findViewById(R.id.setting_btn).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertExited(activity);
    }

    @Test
    public void exitsByDoubleTapScreenOffAndFinishBroadcastButNotByADisabledVolumeKey() {
        // Volume-key exit is off and double tap is on, so the volume-up press must be ignored
        // while two taps close the screen.
        AppSettings.getInstance().setVolumeKeyUnlockWhenLocking(false);
        AppSettings.getInstance().setDoubleTapUnlockWhenLocking(true);
        FakePowerOffActivity activity = start();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        View root = activity.findViewById(R.id.root_view);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point, 100 ms apart and each held 20 ms, form the double
        // tap.
        for (long at : new long[]{t, t + 100}) {
            root.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertExited(activity);

        // A new screen is started for each remaining exit. Each start re-asserts the 1 ms timeout,
        // so each exit must have restored 30000 for the next start to be meaningful.
        activity = start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertExited(activity);

        // From here on, fingerprint support is enabled for the remaining starts.
        AppSettings.getInstance().setFingerprintSupportEnabled(true);
        activity = start();
        FakePowerOffActivity.sendFinishBroadcast(app);
        ShadowLooper.idleMainLooper();
        assertExited(activity);

        // The hardware is reported present with one enrolled fingerprint, and fingerprint unlock
        // is on. The successful authentication below then closes the screen with no looper idling.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        AppSettings.getInstance().setFingerprintUnlockWhenLocking(true);
        activity = start();
        fingerprints.authenticationSucceeds();
        assertExited(activity);
    }
}
