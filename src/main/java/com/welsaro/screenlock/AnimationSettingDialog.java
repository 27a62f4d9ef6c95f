/*
 * Shows a dialog where the user picks a screen-lock animation and its speed, previews the choice,
 * and saves it. onCreate fills parallel value and label lists, inflates the layout, wires OK and
 * Cancel, and then calls setupViews, which loads the stored values and shows their labels on two
 * buttons. Tapping a button opens a single-choice list. The list callbacks change only the pending
 * animationName and speed fields. Nothing is persisted until OK runs saveSettings, which writes
 * both settings and asks an AdvancedSettingActivity host to refresh its row.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;

public class AnimationSettingDialog extends CustomDialogFragment {

    private static final String TAG = AnimationSettingDialog.class.getSimpleName();

    /**
     * Inflated in onCreate; setupViews looks up every child view through it, so it must be set
     * before setupViews runs.
     */
    private View rootView;
    private SettingsPrefs settings;

    /**
     * Holds the pending internal value (for example "tv"), never the localized label, and is
     * persisted only by saveSettings.
     */
    private String animationName;
    /**
     * animationValues and animationLabels are parallel lists: index i of one names the same choice
     * as index i of the other, and the picker dialog relies on that to map a tapped row back to a
     * value.
     */
    private final ArrayList<String> animationValues = new ArrayList<>();
    private final ArrayList<String> animationLabels = new ArrayList<>();
    private Button animationButton;
    private String speed;
    private final ArrayList<String> speedValues = new ArrayList<>();
    private final ArrayList<String> speedLabels = new ArrayList<>();
    private Button speedButton;

    private View previewButton;

    /**
     * The dialog list is built from speedLabels in list order, so which is a valid index into
     * speedValues as well. Dismissing on the first tap makes the list act as a picker with no
     * confirm step.
     */
    private void onSpeedSelected(DialogInterface dialog, int which) {
        speed = speedValues.get(which);
        speedButton.setText(speedLabels.get(which));
        dialog.dismiss();
    }

    /**
     * With no animation chosen the dialog closes without writing anything, and that includes the
     * speed. Otherwise it stores the tag and the speed, and always turns animations on.
     */
    private void saveSettings() {
        if (TextUtils.isEmpty(this.animationName)) {
            dismiss();
            return;
        }

        AppSettings.getInstance().setAnimationTag(this.animationName);
        settings.putString("AnimationSpeed", speed);
        settings.putBoolean("AnimationEnabled", true);

        // Only an AdvancedSettingActivity host is told to redraw its animation row; any other host
        // just sees the dialog close.
        Activity activity = getActivity();
        if (activity instanceof AdvancedSettingActivity) {
            AdvancedSettingActivity advancedSettingActivity = (AdvancedSettingActivity) activity;
            advancedSettingActivity.refreshAnimationRow();
        }

        this.dismiss();
    }

    private void showAnimationDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // indexOf returns -1 for a tag that is not in the list, and the picker then pre-checks the
        // first entry ("fade out"). animationName keeps its value until the user taps an entry.
        int index = animationValues.indexOf(animationName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setSingleChoiceItems(animationLabels.toArray(new String[animationLabels.size()]),
                index == -1 ? 0 : index, (dialog, which) -> onAnimationSelected(dialog, which));
        builder.setCancelable(true);
        builder.show();
    }

    private void showSpeedDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Same fallback as the animation picker: an unknown speed pre-checks "speed_slow" without
        // changing the speed field.
        int index = speedValues.indexOf(speed);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setSingleChoiceItems(speedLabels.toArray(new String[speedLabels.size()]),
                index == -1 ? 0 : index, (dialog, which) -> onSpeedSelected(dialog, which));
        builder.setCancelable(true);
        builder.show();
    }

    private void setupViews() {
        ((TextView) rootView.findViewById(R.id.animation_name_label))
                .setText(R.string.animation_when_lock);
        animationButton = (Button) rootView.findViewById(R.id.animation_name_button);
        animationButton.setOnClickListener((view) -> onAnimationButtonClick(view));
        // The button label is taken at the same index as the stored tag in the parallel lists.
        animationName = AppSettings.getInstance().getAnimationTag();
        int index = animationValues.indexOf(animationName);
        animationButton.setText(animationLabels.get(index));

        ((TextView) rootView.findViewById(R.id.animation_speed_label)).setText(R.string.animation_speed);
        speedButton = (Button) rootView.findViewById(R.id.animation_speed_button);
        speedButton.setOnClickListener((view) -> onSpeedButtonClick(view));
        // With nothing stored, the speed is "speed_normal", which is index 1, so the middle label
        // appears.
        speed = settings.getString("AnimationSpeed", "speed_normal");
        int speedIndex = speedValues.indexOf(speed);
        speedButton.setText(speedLabels.get(speedIndex));

        // Preview passes the pending, unsaved choices, so the user can try a combination before
        // pressing OK.
        previewButton = rootView.findViewById(R.id.preview_button);
        previewButton.setOnClickListener((view) -> onPreviewClick(view));
    }

    private void onAnimationButtonClick(View view) {
        showAnimationDialog();
    }

    private void onSpeedButtonClick(View view) {
        showSpeedDialog();
    }

    private void onPreviewClick(View view) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PreviewAnimationActivity.class);
        intent.putExtra("animation", animationName);
        intent.putExtra("speed", speed);
        startActivity(intent);
    }

    private void onAnimationSelected(DialogInterface dialog, int which) {
        animationName = animationValues.get(which);
        animationButton.setText(animationLabels.get(which));
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists are cleared before they are filled so that a re-created fragment doesn't
        // append duplicates. The order of the add calls sets the index pairing and the order the
        // picker shows.
        animationLabels.clear();
        animationValues.clear();
        animationValues.add("fade out");
        animationLabels.add(getString(R.string.animation_fade_out));
        animationValues.add("zoom_out");
        animationLabels.add(getString(R.string.animation_zoom_out));
        animationValues.add("tv");
        animationLabels.add(getString(R.string.animation_tv));
        animationValues.add("rotate_clockwise");
        animationLabels.add(getString(R.string.animation_rotate_clockwise));
        animationValues.add("rotate_anticlockwise");
        animationLabels.add(getString(R.string.animation_rotate_anticlockwise));
        animationValues.add("rotate_center");
        animationLabels.add(getString(R.string.animation_rotate_center));
        animationValues.add("random");
        animationLabels.add(getString(R.string.animation_random));

        speedLabels.clear();
        speedValues.clear();
        speedValues.add("speed_slow");
        speedLabels.add(getString(R.string.animation_speed_slow));
        speedValues.add("speed_normal");
        speedLabels.add(getString(R.string.animation_speed_normal));
        speedValues.add("speed_fast");
        speedLabels.add(getString(R.string.animation_speed_fast));

        // rootView and settings must exist before setupViews, which reads views from rootView and
        // reads "AnimationSpeed" from settings.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.animation_setting, null);
        settings = new SettingsPrefs(getActivity(), "Settings");

        setContentView(rootView);

        // Cancel only dismisses, so pending picks are dropped and stored settings stay unchanged.
        setNegativeButton(android.R.string.cancel, this::dismiss);
        setPositiveButton(android.R.string.ok, () -> saveSettings());

        // Runs last because it needs the filled lists, rootView and settings.
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
