/*
 * Guides the user through a dialog that leads into system settings, to enable or reset the app's
 * accessibility service. onCreate reads the extras and either shows the dialog at once, or first
 * shows a vendor permission prompt or gets device-admin rights. The admin grant comes back through
 * onActivityResult, which then shows the dialog. Each dialog button opens settings, opens the FAQ
 * or dismisses, and each of these finishes the activity.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.util.Locale;

public class AccessibilitySetupActivity extends BaseActivity {
    private static final String TAG2 = AccessibilitySetupActivity.class.getSimpleName();

    /**
     * Read from the launching intent's extras in onCreate. serviceName fills the dialog text,
     * serviceClassName picks the service's entry in settings, and resetTip switches to reset
     * wording and adds an FAQ button. Without an intent they stay null and false.
     */
    private String serviceName;
    private String serviceClassName;
    private boolean resetTip;

    /**
     * Builds the message from the enable or reset string. When the vendor helper gives an
     * accessibility screen title, it appends a blank line and a route, e.g. title "Installed
     * services" and serviceName "Lock" give "Installed services → Lock".
     */
    private void showSetupDialog() {
        final CustomDialogFragment dialogFragment = new CustomDialogFragment();
        String dialogMsg;

        if (resetTip) {
            dialogMsg = getString(R.string.reset_accessibility_service_description, serviceName);
        } else {
            dialogMsg = getString(R.string.enable_accessibility_service_description, serviceName);
        }

        String titleName = VendorSettingsHelper.getAccessibilityServiceTitle(this);
        if (!TextUtils.isEmpty(titleName)) {
            final String routeMessage = String.format(Locale.getDefault(),
                    "%1$s → %2$s", titleName, serviceName);
            dialogMsg += "\n\n" + routeMessage;
        }

        dialogFragment.setMessage(dialogMsg);
        dialogFragment.setCancelable(false);
        if (resetTip) {
            dialogFragment.setNegativeButton(R.string.faq, this::onFaqRequested);
        }
        dialogFragment.setPositiveButton(R.string.dlg_nv_btn_go_to_setting, this::openAccessibilitySettings);
        dialogFragment.setCancelCallback(this::onDismissed);
        dialogFragment.show(getFragmentManager(), "acc dialog");
    }

    /**
     * Sets the licensed flag, opens the system add-device-admin screen for
     * DeviceAdministratorReceiver and shows a toast. If no activity handles that action, it falls
     * back to ScreenLockUtils' own request and closes this activity.
     */
    private void requestDeviceAdmin() {
        ScreenLockApplication.setLicensedFlag(true);
        try {
            final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            final ComponentName componentName = new ComponentName(this, DeviceAdministratorReceiver.class);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            // Request code 1 must match the check in onActivityResult, or the grant never leads
            // back to the setup dialog.
            startActivityForResult(intent, 1);
            ScreenLockUtils.showToastMessage(getString(R.string.msg_request_permission));
        } catch (ActivityNotFoundException e) {
            Logger.logDebug(TAG2, e.getMessage());
            ScreenLockUtils.requestDeviceAdminPermission();
            finish();
        }
    }

    private void onFaqRequested() {
        ScreenLockUtils.openFaq(9);
        finish();
    }

    /**
     * Sets the licensed flag and opens the vendor's accessibility settings intent. When that
     * intent is null or no activity resolves it, general settings are tried instead, and a failure
     * there is ignored. The activity finishes in every case.
     */
    private void openAccessibilitySettings() {
        ScreenLockApplication.setLicensedFlag(true);
        final Intent intent = VendorSettingsHelper.getAccessibilitySettingIntent(this);
        if (intent != null) {
            try {
                // When a class name is known, its "package/class" string, e.g.
                // "pkg/com.example.LockService", goes into the settings fragment-args bundle so
                // the settings screen can point at this service. Otherwise the plain screen opens.
                if (!TextUtils.isEmpty(serviceClassName)) {
                    final Bundle bundle = new Bundle();
                    final String key = ":settings:fragment_args_key";
                    final String cn = getPackageName() + "/" + serviceClassName;
                    bundle.putString(key, cn);
                    intent.putExtra(":settings:show_fragment_args", bundle);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    VendorSettingsHelper.launchGeneralSettings(this);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        } else {
            try {
                VendorSettingsHelper.launchGeneralSettings(this);
            } catch (ActivityNotFoundException ignored) {
            }
        }
        finish();
    }

    private void onDismissed() {
        finish();
    }

    /**
     * Opens the enable flow. A null context makes this a no-op, and NEW_TASK lets it start from a
     * non-Activity context such as a service.
     */
    public static void startAccessibilitySetup(Context context, String serviceName, String serviceClassName) {
        if (context == null) {
            return;
        }

        final Intent intent = new Intent(context, AccessibilitySetupActivity.class);
        intent.putExtra("service_name", serviceName);
        intent.putExtra("service_class_name", serviceClassName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the reset flow with reset_service_tip set and fires it through a one-shot
     * PendingIntent under request code 1000. If no PendingIntent comes back or sending throws, it
     * starts the intent directly.
     */
    public static void startResetSetup(Context context, String serviceName, String serviceClassName) {
        if (context == null) {
            return;
        }

        final Intent in = new Intent(context, AccessibilitySetupActivity.class);
        in.putExtra("service_name", serviceName);
        in.putExtra("service_class_name", serviceClassName);
        in.putExtra("reset_service_tip", true);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pi = PendingIntent.getActivity(context, 1000, in, PendingIntent.FLAG_ONE_SHOT);
        if (pi != null) {
            try {
                pi.send();
            } catch (Exception e) {
                context.startActivity(in);
            }
        } else {
            context.startActivity(in);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the device-admin request is handled. A granted result shows the setup dialog, and
        // any other result closes the activity.
        if (requestCode == 1) {
            Logger.logError(TAG2, "onActivityResult() REQUEST_CODE_ENABLE_ADMIN");
            if (resultCode == Activity.RESULT_OK) {
                showSetupDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            serviceName = intent.getStringExtra("service_name");
            serviceClassName = intent.getStringExtra("service_class_name");
            resetTip = intent.getBooleanExtra("reset_service_tip", false);
        }

        // An already-flagged service gets the dialog at once. Otherwise a Xiaomi device that needs
        // permission 4 gets the permission prompt first. Elsewhere device admin comes first and is
        // requested when not yet active.
        if (AppAccessibilityService.isNormalDisabled(this)) {
            showSetupDialog();
        } else {
            if (VendorSettingsHelper.isXiaomi(this) && PermissionRequestDialog.needsPermission(4)) {
                PermissionRequestDialog.newInstance(getFragmentManager(), 4, false);
            } else {
                if (ScreenLockUtils.isDeviceAdminActive()) {
                    showSetupDialog();
                } else {
                    requestDeviceAdmin();
                }
            }
            // The flag is set after the first pass, so the next launch skips the permission and
            // admin steps and goes straight to the dialog.
            AppAccessibilityService.setNormalDisabled(this, true);
        }
        setContentView(R.layout.activity_device_policy_launcher);
    }
}
