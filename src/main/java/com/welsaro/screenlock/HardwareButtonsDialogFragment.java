/*
 * Lets the user choose which hardware keys a screen block should also block. onCreate inflates the
 * layout and sets the title and buttons, then setupKeyRows shows a row for each key the device
 * reports, with its checkbox loaded from BlockScreenSettings. A row's group field stays null when
 * its key is absent, and saveSettings relies on that to write only the rows that were shown.
 * Tapping a row toggles its checkbox; the finish button saves, turns hardware-button blocking on
 * and asks the host activity to refresh its item.
 */
package com.welsaro.screenlock;

import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nightonke.jellytogglebutton.JellyToggleButton;
import com.welsaro.base.AndroidUtils;
import com.welsaro.screenlock.util.BlockScreenSettings;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

public class HardwareButtonsDialogFragment extends CustomDialogFragment implements View.OnClickListener {
    private static final String TAG = HardwareButtonsDialogFragment.class.getSimpleName();
    private View rootView;
    /**
     * Null when the device lacks the home key; the other group fields follow the same rule for
     * their own keys.
     */
    private View homeKeyGroup;
    private View backKeyGroup;
    private View recentAppsKeyGroup;
    private View volumeKeyGroup;
    private View cameraKeyGroup;

    /**
     * Must run after rootView is inflated. Each present key gets the same treatment: its row is
     * made visible, wired to onClick and labelled, and its checkbox is set without animation from
     * the stored value.
     */
    private void setupKeyRows() {
        BlockScreenSettings bss = BlockScreenSettings.getInstance();

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)) {
            homeKeyGroup = rootView.findViewById(R.id.home_key_group);
            homeKeyGroup.setVisibility(View.VISIBLE);
            homeKeyGroup.setOnClickListener(this);
            ((TextView) homeKeyGroup.findViewById(R.id.text1)).setText(R.string.boom_menu_home);
            SLCheckBox cb = homeKeyGroup.findViewById(R.id.checkbox);
            cb.setCheckedNoAnimation(bss.getKeyAppHome());
        }

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
            backKeyGroup = rootView.findViewById(R.id.back_key_group);
            backKeyGroup.setVisibility(View.VISIBLE);
            backKeyGroup.setOnClickListener(this);
            ((TextView) backKeyGroup.findViewById(R.id.text1)).setText(R.string.boom_menu_back);
            SLCheckBox cb = backKeyGroup.findViewById(R.id.checkbox);
            cb.setCheckedNoAnimation(bss.getKeyBack());
        }

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)) {
            recentAppsKeyGroup = rootView.findViewById(R.id.recent_apps_key_group);
            recentAppsKeyGroup.setVisibility(View.VISIBLE);
            recentAppsKeyGroup.setOnClickListener(this);
            ((TextView) recentAppsKeyGroup.findViewById(R.id.text1)).setText(R.string.boom_menu_recent_apps);
            SLCheckBox cb = recentAppsKeyGroup.findViewById(R.id.checkbox);
            cb.setCheckedNoAnimation(bss.getKeyAppSwitch());
        }

        // One row and one setting cover both volume keys; the row appears if either key exists.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_UP) || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_DOWN)) {
            volumeKeyGroup = rootView.findViewById(R.id.volume_key_group);
            volumeKeyGroup.setVisibility(View.VISIBLE);
            volumeKeyGroup.setOnClickListener(this);
            ((TextView) volumeKeyGroup.findViewById(R.id.text1)).setText(R.string.volume_key);
            SLCheckBox cb = volumeKeyGroup.findViewById(R.id.checkbox);
            cb.setCheckedNoAnimation(bss.getKeyVolumeKey());
        }

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA)) {
            cameraKeyGroup = rootView.findViewById(R.id.camera_key_group);
            cameraKeyGroup.setVisibility(View.VISIBLE);
            cameraKeyGroup.setOnClickListener(this);
            ((TextView) cameraKeyGroup.findViewById(R.id.text1)).setText(R.string.camera_key);
            SLCheckBox cb = cameraKeyGroup.findViewById(R.id.checkbox);
            cb.setCheckedNoAnimation(bss.getKeyCamera());
        }
    }

    /**
     * Checks the same keys as setupKeyRows, so it returns true exactly when the dialog would show
     * at least one row.
     */
    public static boolean hasHardwareKeys() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_UP)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_DOWN)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
    }

    /**
     * Rows that were not shown leave their stored values untouched.
     */
    private void saveSettings() {
        BlockScreenSettings bss = BlockScreenSettings.getInstance();

        if (homeKeyGroup != null) {
            SLCheckBox cb = homeKeyGroup.findViewById(R.id.checkbox);
            bss.setKeyAppHome(cb.isChecked());
        }

        if (backKeyGroup != null) {
            SLCheckBox cb = backKeyGroup.findViewById(R.id.checkbox);
            bss.setKeyBack(cb.isChecked());
        }

        if (recentAppsKeyGroup != null) {
            SLCheckBox cb = recentAppsKeyGroup.findViewById(R.id.checkbox);
            bss.setKeyAppSwitch(cb.isChecked());
        }

        if (volumeKeyGroup != null) {
            SLCheckBox cb = volumeKeyGroup.findViewById(R.id.checkbox);
            bss.setKeyVolumeKey(cb.isChecked());
        }

        if (cameraKeyGroup != null) {
            SLCheckBox cb = cameraKeyGroup.findViewById(R.id.checkbox);
            bss.setKeyCamera(cb.isChecked());
        }

        // Blocking is switched on even when every box is unchecked.
        bss.setBlockHardwareButtons(true);
        // The host must be AdvancedSettingActivity2; with any other host this cast throws
        // ClassCastException.
        AdvancedSettingActivity2 parentActivity = (AdvancedSettingActivity2) getActivity();
        parentActivity.refreshHardwareButtonsItem();
    }

    @Override
    public void onClick(View view) {
        // The clicked view is a whole row, and its checkbox is found inside it. The SLCheckBox
        // result fits a JellyToggleButton variable because SLCheckBox is a subtype of it.
        JellyToggleButton checkBox = (SLCheckBox) view.findViewById(R.id.checkbox);
        // A clicked view that has no checkbox is ignored.
        if (checkBox == null) return;
        checkBox.toggle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.rootView = getActivity().getLayoutInflater().inflate(R.layout.dlg_block_hardware_buttons_setting, null);
        setTitleRes(R.string.block_hardware_button);
        setContentView(rootView);
        // Cancel only dismisses, so any checkbox changes are discarded.
        setNegativeButton(android.R.string.cancel, this::dismiss);
        setPositiveButton(R.string.dlg_nv_btn_finish, this::saveSettings);

        setupKeyRows();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume, so saving becomes possible again once
        // AndroidUtils.isBackgroundRestricted stops reporting a restriction for the activity.
        if (AndroidUtils.isBackgroundRestricted(getActivity())) {
            setPositiveButtonEnabled(false);
        } else {
            setPositiveButtonEnabled(true);
        }
    }
}
