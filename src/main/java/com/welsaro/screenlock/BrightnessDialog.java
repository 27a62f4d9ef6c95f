/*
 * Edits the system screen brightness and brightness mode directly through Settings.System.
 * onCreateDialog inflates the layout and calls initViews before the base dialog is built;
 * initViews reads the device range and the current values into a seek bar and a checkbox. Seek bar
 * changes are written back as absolute brightness, offset by the device minimum, and tapping the
 * checkbox row switches between manual and automatic mode. When the fragment is destroyed, the
 * registered DismissListener, if any, is notified.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

public class BrightnessDialog extends CustomDialogFragment {
    private final static String TAG = BrightnessDialog.class.getSimpleName();
    private SeekBar brightnessSeekBar;
    private SLCheckBox autoCheckBox;
    private View rootView;
    private DismissListener dismissListener;
    /**
     * The defaults 0 and 255 are replaced in initViews by the device range; setBrightness relies
     * on those values.
     */
    private int minBrightness = 0;
    private int maxBrightness = 255;
    public interface DismissListener {
        void onDismiss();
    }
    /**
     * Example: with min 10 and max 255, progress 100 is written as 110. A value that falls outside
     * min..max after the offset is not written.
     */
    private void setBrightness(Context context, int brightness) {
        if (context == null) {
            return;
        }
        // The seek bar starts at zero, the system value at the device minimum
        brightness += minBrightness;
        if (brightness >= minBrightness && brightness <= maxBrightness) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
    }

    private void initViews() {
        Activity activity = getActivity();
        minBrightness = VendorSettingsHelper.getScreenBrightnessMin(activity);
        maxBrightness = VendorSettingsHelper.getScreenBrightnessMax(activity);

        // Mode falls back to manual when the setting is missing. Brightness falls back to 0, which
        // gives a negative progress that the seek bar clamps to its minimum.
        int mode = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Example: system brightness 128 with min 10 gives progress 118.
        int current = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0) - minBrightness;

        brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.brightness_value);
        // Max is set before progress, so a current value above the default max of 100 is not
        // clipped.
        brightnessSeekBar.setMax(maxBrightness - minBrightness);
        brightnessSeekBar.setProgress(current);
        brightnessSeekBar.getThumb().setColorFilter(ContextCompat.getColor(activity, R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        brightnessSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        // The listener is attached after setProgress, so the starting value is not written back to
        // the system.
        brightnessSeekBar.setOnSeekBarChangeListener(progressListener);

        autoCheckBox = (SLCheckBox) rootView.findViewById(R.id.checkbox);
        // Uses the no-animation setter so the dialog opens already showing the current mode.
        autoCheckBox.setCheckedNoAnimation(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        // The activity captured here is the one from dialog creation; toggleAutoBrightness uses it
        // for the content resolver.
        rootView.findViewById(R.id.checkbox_group).setOnClickListener(v -> toggleAutoBrightness(activity, v));
    }
    /**
     * Flips the checkbox first, then writes the matching mode. If the write throws
     * IllegalArgumentException, the only result is a long toast, and the checkbox keeps its new
     * state.
     */
    private void toggleAutoBrightness(Activity activity, View v) {
        if (autoCheckBox.isChecked()) {
            autoCheckBox.setChecked(false);
            try {
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } catch (IllegalArgumentException ignore) {
                String msg = ScreenLockUtils.getAppContext().getString(R.string.warning_not_support);
                ScreenLockUtils.showLongToast(msg);
            }
        } else {
            autoCheckBox.setChecked(true);
            try {
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } catch (IllegalArgumentException ignore) {
                String msg = ScreenLockUtils.getAppContext().getString(R.string.warning_not_support);
                ScreenLockUtils.showLongToast(msg);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logError(TAG, "onCreateDialog()");
        // The layout must be inflated and set before super.onCreateDialog builds the dialog, and
        // initViews needs rootView.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.brightness_control_setting, null);
        setContentView(rootView);
        initViews();
        return super.onCreateDialog(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        Logger.logError(TAG, "onDestroy()");
        // The listener is called from onDestroy rather than on dismissal itself, and only when one
        // was set.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.onDestroy();
    }
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }
    private final SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() { // 創造匿名內部元件的語法
        // Runs for every progress change, whether from touch or not, and maps progress to
        // brightness through setBrightness.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            Logger.logError(TAG, "onProgressChanged " + progress);
            if (seekBar == brightnessSeekBar) {
                setBrightness(getActivity(), progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }; // OnSeekBarChangeListener end
}
