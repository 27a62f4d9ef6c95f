/*
 * Checks two system hooks under Robolectric: asking for and reporting notification listener
 * access, and what the application's backup agent records after a restore. The agent class is
 * looked up from the manifest's backupAgentName, so the test follows whichever class the manifest
 * names.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgent;
import android.provider.Settings;

import com.welsaro.screenlock.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerAndBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listenerAccessIsAskedForAndReported() {
        assertFalse(SimiNLService.isListenerEnabled());
        SimiNLService.requestListenerAccess();
        // The request is posted to the main looper, so the settings screen and the toast appear
        // only after the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("[Screen Lock]"));

        // Writing the package/class pair into this secure setting is the state that
        // isListenerEnabled must then report as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + SimiNLService.class.getName());
        assertTrue(SimiNLService.isListenerEnabled());
    }

    @Test
    public void afterARestoreTheBackupAgentMarksAutoBackupAndTheAccessibilityFirstRun() throws Exception {
        // The agent the manifest names for the application.
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        // The agent is loaded by reflection and built through Robolectric, so its onCreate runs
        // before onRestoreFinished is called.
        BackupAgent agent = Robolectric.buildBackupAgent(Class.forName(name).asSubclass(BackupAgent.class)).create().get();
        assertFalse(AppSettings.getInstance().isAppAutoBackup());
        agent.onRestoreFinished();
        assertTrue(AppSettings.getInstance().isAppAutoBackup());
        assertTrue(AppAccessibilityService.isNormalDisabled(app));
    }
}
