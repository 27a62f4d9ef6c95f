/*
 * Quick-settings tile whose click gives haptic feedback, then opens BoostActivity and collapses
 * the panel.
 */
package com.welsaro.screenlock;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.welsaro.screenlock.util.ScreenLockUtils;

@TargetApi(Build.VERSION_CODES.N)
public class BoostQuickSettingsService extends QuickSettingsTileBase {
	private static final String TAG = BoostQuickSettingsService.class.getSimpleName();

	@Override
	public void onClick() {
		super.onClick();

		ScreenLockUtils.isBackgroundStartAllowed();

		HapticFeedback.perform();
		Intent intent = BoostActivity.createIntent(BoostQuickSettingsService.this,
				3, true);
		// NEW_TASK is needed to start an activity from the tile service's context; CLEAR_TOP
		// reuses an existing BoostActivity in that task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityAndCollapse(intent);
	}
}
