/*
 * On the boot-completed broadcast, sets the shared application context if none is set and hands
 * off to JobMgr.scheduleBootComplete. Null arguments and any other action return without doing
 * anything.
 */
package com.welsaro.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsaro.screenlock.util.JobMgr;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
	private static final String TAG = BootCompletedIntentReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}
		// Only the application context is stored, not the receiver's short-lived context.
		if (ScreenLockUtils.getAppContext() == null) {
			ScreenLockUtils.setAppContext(context.getApplicationContext());
		}
		String action = intent.getAction();
		if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			return;
		}

		Logger.logError(TAG, "ACTION_BOOT_COMPLETED");
        JobMgr.scheduleBootComplete(context);
	}
}
