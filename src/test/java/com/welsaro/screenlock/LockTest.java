/*
 * Checks each way the app locks the screen or switches the torch: the device admin lock, the
 * accessibility global action with its setup guide when neither is enabled, the flashlight
 * shortcut and the launcher lock icon. Each test sets the platform state through Robolectric
 * shadows and starts the activity with the intent a real caller would send. It then checks the
 * keyguard, the started intents, the torch mode or whether the activity finished.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;

import com.welsaro.screenlock.util.ScreenLockUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses the intent from createLockScreenIntent, the one a lock shortcut carries, and setup runs
     * the activity to resumed.
     */
    private Activity startLockShortcut() {
        ActivityController<ScreenLockActivity> controller =
                Robolectric.buildActivity(ScreenLockActivity.class, ScreenLockUtils.createLockScreenIntent(app));
        return controller.setup().get();
    }

    @Test
    public void lockShortcutLocksThroughDeviceAdminAndFinishes() {
        // With the app's receiver set as active admin, the lock goes through DevicePolicyManager,
        // and the shadow then reports the keyguard locked.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdministratorReceiver.class));

        Activity activity = startLockShortcut();

        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockGoesThroughTheAccessibilityServiceElseOpensItsSetup() {
        // Neither permission: the setup guide leads to the accessibility settings, nothing locks.
        AppAccessibilityService.setNormalDisabled(app, true);
        // Registers a settings page that answers ACTION_ACCESSIBILITY_SETTINGS in the default
        // category, so the guide's intent has an activity to resolve to.
        ComponentName settingsPage = new ComponentName("com.android.settings", "com.android.settings.AccessibilitySettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settingsPage);
        IntentFilter filter = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settingsPage, filter);
        startLockShortcut();
        // The lock activity only starts the setup activity; the test builds it from that intent so
        // that its dialog appears.
        Activity setup = Robolectric.buildActivity(AccessibilitySetupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((android.app.DialogFragment) setup.getFragmentManager().findFragmentByTag("acc dialog")).getDialog()
                .findViewById(com.welsaro.screenlockpaid.R.id.positive_btn).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        // The service is switched on and connected: the lock is its global action.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AppAccessibilityService.class).flattenToString());
        // setupService creates the service, but nothing binds it, so onServiceConnected is called
        // by hand before the lock is tried.
        AppAccessibilityService service = Robolectric.setupService(AppAccessibilityService.class);
        service.onServiceConnected();
        Activity activity = startLockShortcut();

        // The first recorded global action must be the lock.
        assertEquals(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
                (int) shadowOf(service).getGlobalActionsPerformed().get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashlightShortcutSwitchesTheTorch() throws Exception {
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // A camera with a flash unit under id 0 gives the torch helper a torch to switch.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("0", characteristics);

        // The launcher's shortcut picker finds the activity through CREATE_SHORTCUT.
        Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.getPackageName());
        // Resolving within the app's own package shows that the manifest exposes the shortcut
        // adder to launchers.
        ResolveInfo picker = app.getPackageManager().resolveActivity(pick, 0);
        assertEquals(AddFlashLightShortcutActivity.class.getName(), picker.activityInfo.name);
        Activity adder = Robolectric.buildActivity(AddFlashLightShortcutActivity.class, pick).setup().get();
        // The adder sets its result during setup with no user step.
        assertEquals(Activity.RESULT_OK, shadowOf(adder).getResultCode());
        Intent result = shadowOf(adder).getResultIntent();
        assertEquals("Flashlight", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The shortcut's intent names only an action; the manifest resolves it to the torch switch.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        ResolveInfo handler = app.getPackageManager().resolveActivity(shortcut, 0);
        assertEquals(FlashlightHelper.class.getName(), handler.activityInfo.name);
        // create alone is enough, since the helper switches the torch and finishes during
        // onCreate.
        Activity torch = Robolectric.buildActivity(FlashlightHelper.class, shortcut).create().get();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertTrue(torch.isFinishing());

        // A second start switches the torch back off, so each start flips the current mode.
        Robolectric.buildActivity(FlashlightHelper.class, shortcut).create();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void launcherLockIconLocks() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdministratorReceiver.class));
        // The launcher component starts disabled, and setLauncherLockScreenEnabled turns it on.
        assertFalse(ScreenLockUtils.isLauncherComponentEnabled());
        ScreenLockUtils.setLauncherLockScreenEnabled(true);
        assertTrue(ScreenLockUtils.isLauncherComponentEnabled());

        // Started from the launcher, it locks, keeps its icon and closes.
        Activity activity = Robolectric.buildActivity(LauncherLockScreenActivity.class).setup().get();
        // Built with no intent, as a launcher tap would be, it locks through the admin set above.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(ScreenLockUtils.isLauncherComponentEnabled());
        assertTrue(activity.isFinishing());
    }
}
