/*
 * Shows a dialog with a seek bar for choosing a vibration level, stored in the "Settings"
 * preferences. onCreate gets the vibrator and the preferences before setupSeekBar, which reads the
 * stored "VibrateDuration" (default 1) into the bar and attaches progressListener. Each move of
 * the bar replays the vibration pattern for the new level as a preview. OK stores the level,
 * switches vibration on, refreshes the host activity's row when the host is
 * AdvancedSettingActivity, and dismisses. Cancel dismisses without writing anything.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

public class VibrateDurationDialog extends CustomDialogFragment {
    private static final String TAG = VibrateDurationDialog.class.getSimpleName();

    /**
     * Current level shown on the bar; the default of 1 is replaced by the stored value in
     * setupSeekBar.
     */
    private int vibrateDuration = 1;
    private SeekBar vibrateDurationBar;

    private View dialogView;
    private SettingsPrefs settings;
    private Vibrator vibrator;

    private void setupSeekBar() {
        vibrateDuration = settings.getInt("VibrateDuration",
                1);
        vibrateDurationBar = (SeekBar) dialogView.findViewById(R.id.vibrate_duration);
        Drawable thumb = vibrateDurationBar.getThumb();
        thumb.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        Drawable progress = vibrateDurationBar.getProgressDrawable();
        progress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);

        // The listener is attached after setProgress, so opening the dialog does not trigger a
        // preview vibration.
        vibrateDurationBar.setProgress(vibrateDuration);
        vibrateDurationBar.setOnSeekBarChangeListener(progressListener);
    }

    final SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The level is held only in this field until OK; dismissing any other way discards it.
            vibrateDuration = progress;
            ScreenLockUtils.vibratePattern(vibrator,
                    ScreenLockUtils.getVibrationPatternForLevel(vibrateDuration), -1);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void saveAndClose() {
        // Saving always turns vibration on, even if it was off before the dialog opened.
        settings.putBoolean("VibrateEnabled", true);
        settings.putInt("VibrateDuration", vibrateDuration);
        Activity activity = getActivity();
        // Other host activities get no refresh call, so their display may show the old level until
        // they reload it.
        if (activity instanceof AdvancedSettingActivity) {
            ((AdvancedSettingActivity) activity).refreshVibrateRow();
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logError(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The vibrator and settings must be set before setupSeekBar, which reads settings and
        // whose listener uses the vibrator.
        vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.vibrate_setting, null);
        settings = new SettingsPrefs(getActivity(), "Settings");

        setContentView(dialogView);
        setNegativeButton(
                android.R.string.cancel,
                () -> dismiss());
        setPositiveButton(
                android.R.string.ok,
                () -> saveAndClose());
        setupSeekBar();
    }

    @Override
    public void onDestroy() {
        Logger.logError(TAG, "onDestroy()");
        super.onDestroy();
    }
}
