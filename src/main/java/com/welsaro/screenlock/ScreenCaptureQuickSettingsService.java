/*
 * Quick Settings tile for Android N and later. Tapping it gives haptic feedback, then opens the
 * screen-capture countdown activity and collapses the panel.
 */
package com.welsaro.screenlock;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.welsaro.screenlock.util.ScreenLockUtils;

@TargetApi(Build.VERSION_CODES.N)
public class ScreenCaptureQuickSettingsService extends QuickSettingsTileBase {

    private static final String TAG = ScreenCaptureQuickSettingsService.class.getSimpleName();

    @Override
    public void onClick() {
        super.onClick();

        // The returned value is not used here.
        ScreenLockUtils.isBackgroundStartAllowed();
        HapticFeedback.perform();

        Intent intent = ScreenCaptureHelperActivity.createCountDownIntent(this);
        // When no countdown intent is produced, the tap only gives the haptic feedback.
        if (intent != null) {
            // setFlags replaces any flags already on the intent. NEW_TASK is needed because the
            // activity is launched from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityAndCollapse(intent);
        }
    }
}
