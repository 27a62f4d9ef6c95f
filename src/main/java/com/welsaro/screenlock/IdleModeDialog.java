/*
 * Shows two sliders, idle time and alpha, with a preview image, and passes both values to a
 * listener on OK. showDialog fills the fields on a new instance before showing it. onCreate first
 * takes them from the saved state when there is one, then builds the views from them. One slider
 * callback updates whichever field its slider owns, and showValues redraws both labels and the
 * preview alpha from the fields.
 */
package com.welsaro.screenlock;

import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welsaro.base.icon.IconInfo;
import com.welsaro.base.icon.IconLoader;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.util.Locale;

/**
 * The floating button's idle mode: after how many seconds (1 to 10) without a touch it turns
 * translucent, and how opaque it is then. A preview shows the chosen icon at its size with the idle
 * opacity. OK hands the time in milliseconds and the alpha (0 to 255) to the listener. A recreated
 * dialog takes its values back from the saved state, and the host activity as its listener.
 */
public class IdleModeDialog extends CustomDialogFragment {
    private static final int MIN_SECONDS = 1;
    private static final int MAX_SECONDS = 10;

    private int seconds;
    private int alpha;
    private IconInfo icon;
    private OnIdleModeSelectedListener listener;
    private TextView timeText;
    private TextView alphaText;
    private ImageView preview;

    public interface OnIdleModeSelectedListener {
        void onIdleModeSelected(long milliSeconds, int alpha);
    }

    public static void showDialog(FragmentManager fm, long idleTime, int idleAlpha, OnIdleModeSelectedListener listener, IconInfo icon) {
        IdleModeDialog dialog = new IdleModeDialog();
        // Keeps whole seconds: idleTime is divided by 1000 with truncation and then clamped, so
        // 1500 ms gives 1, 0 gives 1 and 60000 gives 10. idleAlpha is taken as it is.
        dialog.seconds = (int) Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, idleTime / 1000));
        dialog.alpha = idleAlpha;
        dialog.listener = listener;
        dialog.icon = icon;
        dialog.show(fm, "idle mode dlg");
    }

    private void showValues() {
        timeText.setText(getResources().getQuantityString(R.plurals.duration_seconds, seconds, seconds));
        // Integer percent of 255, rounded down: alpha 128 gives 12800 / 255 = 50, and 255 gives
        // 100.
        alphaText.setText(String.format(Locale.getDefault(), "%d%%", alpha * 100 / 255));
        preview.setImageAlpha(alpha);
    }

    private void loadPreview() {
        // scale is treated as a percent of the launcher icon size: 48 px at scale 150 gives 72 px.
        int size = (int) (getResources().getDimensionPixelSize(R.dimen.launcher_icon_size) * icon.scale / 100f);
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        lp.width = size;
        lp.height = size;
        preview.setLayoutParams(lp);
        // Source type 4 decodes a file at iconPath, and type 5 asks the repository's icon source
        // for firebasePath. Any other type falls back to a positive resource id; with none of
        // these the preview keeps what the layout gives it.
        if (icon.sourceType == 4) {
            preview.setImageDrawable(Drawable.createFromPath(icon.iconPath));
        } else if (icon.sourceType == 5) {
            IconLoader loader = IconRepository.getInstance().getIconSource().withKey(icon.firebasePath).into(preview, null).build();
            if (loader != null) {
                loader.load(getActivity());
            }
        } else if (icon.iconResId > 0) {
            preview.setImageResource(icon.iconResId);
        }
    }

    private void confirm() {
        if (listener != null) {
            // The 1000L literal makes the product a long: 10 seconds gives 10000.
            listener.onIdleModeSelected(seconds * 1000L, alpha);
        }
    }

    private SeekBar setupSeekBar(View view, int id, int max, int progress) {
        SeekBar seekBar = view.findViewById(id);
        seekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both sliders share this callback and are told apart by view id. The time slider
                // adds the MIN_SECONDS offset back; any other slider sets alpha to its raw 0..255
                // progress.
                if (seekBar.getId() == R.id.idle_time) {
                    seconds = progress + MIN_SECONDS;
                } else {
                    alpha = progress;
                }
                showValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return seekBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the sliders are built so they start at the saved values; the listener is
        // not part of the saved state.
        if (savedInstanceState != null) {
            seconds = savedInstanceState.getInt("seconds");
            alpha = savedInstanceState.getInt("alpha");
            icon = savedInstanceState.getParcelable("icon");
        }
        if (listener == null && getActivity() instanceof OnIdleModeSelectedListener) {
            listener = (OnIdleModeSelectedListener) getActivity();
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_idle_mode, null);
        timeText = view.findViewById(R.id.idle_time_value);
        alphaText = view.findViewById(R.id.idle_alpha_value);
        preview = view.findViewById(R.id.idle_preview);
        // setupSeekBar calls setProgress before attaching the change listener, so the showValues
        // call below is what fills the labels at first.
        setupSeekBar(view, R.id.idle_time, MAX_SECONDS - MIN_SECONDS, seconds - MIN_SECONDS);
        setupSeekBar(view, R.id.idle_alpha, 255, alpha);
        // With no icon, as when showDialog was given null, the preview is not sized or filled.
        if (icon != null) {
            loadPreview();
        }
        showValues();
        setTitleRes(R.string.floating_button_idle_translucent);
        setContentView(view);
        setNegativeButton(android.R.string.cancel, () -> { });
        setPositiveButton(android.R.string.ok, this::confirm);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("seconds", seconds);
        outState.putInt("alpha", alpha);
        // Stored as a Parcelable so a recreated dialog can still draw its preview.
        outState.putParcelable("icon", icon);
    }
}
