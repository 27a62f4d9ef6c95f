package com.welsaro.screenlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin (res/xml/device_admin.xml: force-lock only). Once the user makes the app
 * an admin, the screen can be locked through DevicePolicyManager.lockNow.
 */
public class DeviceAdministratorReceiver extends DeviceAdminReceiver {
}
