/*
 * Quick Settings tile (API 24+) whose tap launches the screen recorder activity and collapses the
 * notification shade.
 */
package com.welsaro.screenlock.screenrecorder;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.welsaro.screenlock.BoostManager;
import com.welsaro.screenlock.QuickSettingsTileBase;
import com.welsaro.screenlock.util.ScreenLockUtils;

@TargetApi(Build.VERSION_CODES.N)
public class ScreenRecorderQuickSettingsService extends QuickSettingsTileBase {
    private static final String TAG = ScreenRecorderQuickSettingsService.class.getSimpleName();

    @Override
    public void onClick() {
        super.onClick();
        ScreenLockUtils.isBackgroundStartAllowed();
        BoostManager.boost();
        Intent intent = ScreenRecorderActivity.createIntent(this);
        if (intent != null) {
            // setFlags replaces the flags from createIntent, so FLAG_ACTIVITY_NO_ANIMATION is not
            // kept here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityAndCollapse(intent);
        }
    }
}
