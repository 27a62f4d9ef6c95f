package com.welsaro.screenlock;

import android.os.Bundle;

import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;

/**
 * Has no UI of its own: locks the screen and closes this task's activities.
 */
public class LauncherLockScreenActivity extends BaseActivity {

    private final static String TAG = LauncherLockScreenActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate()");
        ScreenLockUtils.lockScreen(this);
        finishAffinity();
    }
}
