/*
 * Shows a dialog with a seek bar for picking a duration in seconds and reports the choice through
 * CountdownListener. The starting value must be given with setSeconds before onCreate runs,
 * because onCreate calls setupSeekBar, which reads seconds to set the label and the bar. Moving
 * the bar rewrites seconds and the label through progressListener. OK passes the current seconds
 * to the callback and dismisses, while Cancel only dismisses.
 */
package com.welsaro.screenlock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

public class CountdownDialog extends CustomDialogFragment {
    private static final String TAG = CountdownDialog.class.getSimpleName();

    private View dialogView;
    private TextView durationText;
    /**
     * Selected duration in seconds, where 0 means the feature is off; a negative preset is clamped
     * to 0 in setupSeekBar.
     */
    private int seconds = 0;

    private CountdownListener callback;

    public interface CountdownListener {
        void onDurationSelected(int seconds);
    }

    private final SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String message;
            // A progress of 0 shows the "off" text instead of a plural such as "0 seconds";
            // progress 5 gives seconds = 5 and the plural form for 5.
            if (progress <= 0) {
                seconds = 0;
                durationText.setText(R.string.feature_off);
            } else {
                seconds = progress;
                message = getResources().getQuantityString(R.plurals.duration_seconds, seconds, seconds);
                durationText.setText(message);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void setupSeekBar() {
        String message;
        // The label is filled here from the preset value, because the listener is attached only
        // after setProgress and so does not run for the initial position.
        if (seconds <= 0) {
            seconds = 0;
            durationText.setText(R.string.feature_off);
        } else {
            message = getResources().getQuantityString(R.plurals.duration_seconds, seconds, seconds);
            durationText.setText(message);
        }

        SeekBar durationBar = (SeekBar) dialogView.findViewById(R.id.duration);
        Drawable thumb = durationBar.getThumb();
        thumb.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);
        Drawable progress = durationBar.getProgressDrawable();
        progress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed),
                PorterDuff.Mode.SRC_IN);

        // setProgress comes before the listener is registered, so seeding the bar does not run
        // onProgressChanged a second time.
        durationBar.setProgress(seconds);
        durationBar.setOnSeekBarChangeListener(progressListener);
    }

    private void confirm() {
        // The callback is optional; without one, OK behaves like Cancel apart from the button
        // label.
        if (null != callback) {
            callback.onDurationSelected(seconds);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dialogView and durationText must be set before setupSeekBar, which reads both.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dlg_screen_block_countdown_setting, null);
        durationText = (TextView) dialogView.findViewById(R.id.count_down_value);
        setTitleRes(R.string.screen_capture_countdown);

        setContentView(dialogView);
        setNegativeButton(android.R.string.cancel, () -> dismiss());
        setPositiveButton(android.R.string.ok, () -> confirm());

        setupSeekBar();
    }

    public void setSeconds(int s) {
        seconds = s;
    }

    public void setCallback(CountdownListener callback) {
        this.callback = callback;
    }
}
