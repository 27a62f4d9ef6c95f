/*
 * Checks, under Robolectric, that the overlay permission check follows the shadowed Settings
 * value, and that opening the overlay settings page starts an activity only when one resolves. It
 * first launches with no matching activity. It then registers a fake settings activity and expects
 * an intent for the manage-overlay action carrying the app's package uri and the new-task flag.
 */
package com.welsaro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class VendorSettingsHelperTest {

    @Test
    public void overlayPermissionAndItsSettingsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(VendorSettingsHelper.canDrawOverlays(app));

        // No settings page resolves: nothing is started.
        VendorSettingsHelper.launchDrawOverlaysSetting(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName page = new ComponentName("com.android.settings", "com.android.settings.OverlayPage");
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // Implicit activity resolution only matches filters with the default category, and the
        // package scheme lets the "package:" data uri match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(page, filter);

        VendorSettingsHelper.launchDrawOverlaysSetting(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
        // The launch is made from the Application rather than an Activity, and that requires the
        // new-task flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(VendorSettingsHelper.canDrawOverlays(app));
    }
}
