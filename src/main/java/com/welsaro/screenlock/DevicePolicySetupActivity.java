/*
 * Opens the system's add-device-admin screen for DeviceAdministratorReceiver over a plain layout,
 * and finishes as soon as that screen answers.
 */
package com.welsaro.screenlock;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlockpaid.R;

/**
 * Asks the system to make the app a device admin, which is how the screen locks before Android 9,
 * and closes with the user's answer.
 */
public class DevicePolicySetupActivity extends BaseActivity {
    private static final String TAG = DevicePolicySetupActivity.class.getSimpleName();
    private static final int REQUEST_CODE_ENABLE_ADMIN = 1;

    public static void start(Context context) {
        final Intent intent = new Intent(context, DevicePolicySetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_policy_launcher);
        // After a recreation the request is already pending, so it is not sent a second time; its
        // result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        ScreenLockApplication.setLicensedFlag(true);
        try {
            final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(this, DeviceAdministratorReceiver.class));
            startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
            ScreenLockUtils.showToastMessage(getString(R.string.msg_request_permission));
        } catch (ActivityNotFoundException e) {
            Logger.logDebug(TAG, e.getMessage());
            ScreenLockUtils.requestDeviceAdminPermission();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes on any result code, granted or refused; whether the app became an admin is not
        // checked here.
        if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
            finish();
        }
    }
}
