/*
 * Shows one slider for a whole number of seconds and passes that number to a listener when OK is
 * pressed. The slider works in offsets from MIN_SECONDS. Every slider change rewrites the seconds
 * field, and both the label and confirm read that field.
 */
package com.welsaro.screenlock;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

/**
 * Picks how many seconds (1 to 10) the floating button waits before it moves back to its place in
 * the smart (up-and-down) position mode. setSeconds must come before the dialog is shown. Cancel
 * never calls the listener. A recreated dialog has the host activity as its listener.
 */
public class AutoMoveTimeDialog extends CustomDialogFragment {
    private static final int MIN_SECONDS = 1;
    private static final int MAX_SECONDS = 10;

    private int seconds = MIN_SECONDS;
    private OnSecondsSelectedListener listener;
    private TextView valueText;

    public interface OnSecondsSelectedListener {
        void onSecondsSelected(int seconds);
    }

    public void setSeconds(int seconds) {
        // Clamps into 1..10, so 0 becomes 1 and 15 becomes 10; the slider below has no position
        // outside that range.
        this.seconds = Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
    }

    public void setOnSecondsSelectedListener(OnSecondsSelectedListener listener) {
        this.listener = listener;
    }

    private void showValue() {
        valueText.setText(getResources().getQuantityString(R.plurals.duration_seconds, seconds, seconds));
    }

    private void confirm() {
        if (listener != null) {
            listener.onSecondsSelected(seconds);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A listener given through the setter takes precedence over the host activity.
        if (listener == null && getActivity() instanceof OnSecondsSelectedListener) {
            listener = (OnSecondsSelectedListener) getActivity();
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_screen_block_countdown_setting, null);
        valueText = view.findViewById(R.id.count_down_value);
        SeekBar seekBar = view.findViewById(R.id.duration);
        seekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        // The slider runs 0..9 and stands for seconds minus one: 6 seconds is progress 5, and
        // progress 5 reads back as 6 in onProgressChanged.
        seekBar.setMax(MAX_SECONDS - MIN_SECONDS);
        seekBar.setProgress(seconds - MIN_SECONDS);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change, including one made in code,
                // updates seconds.
                seconds = progress + MIN_SECONDS;
                showValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Needed because the change listener is attached after setProgress, so the starting value
        // never reaches onProgressChanged.
        showValue();
        setTitleRes(R.string.fb_move_back_time);
        setContentView(view);
        setNegativeButton(android.R.string.cancel, () -> { });
        setPositiveButton(android.R.string.ok, this::confirm);
    }
}
