package com.welsaro.screenlock;

import android.os.Bundle;

import com.welsaro.screenlock.util.ScreenLockUtils;

public class ScreenLockActivity extends BaseActivity {

  private static final String TAG = ScreenLockActivity.class.getSimpleName();

  public static boolean isStarted = true;

  /**
   * Shows no UI. It sets the flag, gives haptic feedback, locks the screen (or opens the setup that
   * allows it), and closes the whole task.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isStarted = true;

    HapticFeedback.perform();
    ScreenLockUtils.lockScreen(this);
    finishAffinity();
  }
}
