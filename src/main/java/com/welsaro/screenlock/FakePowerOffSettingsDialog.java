/*
 * Dialog that edits the fake power-off options: the clock, fingerprint unlock, volume-key unlock
 * and double-tap unlock. setupViews copies the current AppSettings values into local fields and
 * binds each checkbox to a toggle that flips its field. Nothing is persisted until the positive
 * button calls saveSettings, so cancelling discards the changes. The fingerprint row appears only
 * when a fingerprint is enrolled, and a security-settings hint appears when isLockScreenSecured
 * returns true.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.badge.BadgeInfo;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

public class FakePowerOffSettingsDialog extends CustomDialogFragment {

    private static final String TAG = FakePowerOffSettingsDialog.class.getSimpleName();

    /**
     * Inflated once in onCreate and searched by setupViews for every row.
     */
    private View dialogView;

    /**
     * Working copies of the options; saveSettings writes them to AppSettings only when the
     * positive button is pressed.
     */
    private boolean fingerprintUnlock;
    private boolean volumeKeyUnlock;
    private boolean doubleTapUnlock;
    private boolean clockEnabled;

    private void toggleVolumeKeyUnlock(SLCheckBox cb, View view) {
        volumeKeyUnlock = !volumeKeyUnlock;
        cb.setChecked(volumeKeyUnlock);
    }

    private void toggleDoubleTapUnlock(SLCheckBox cb, View view) {
        doubleTapUnlock = !doubleTapUnlock;
        cb.setChecked(doubleTapUnlock);
    }

    private void openSecuritySettings(View view) {
        ScreenLockApplication.setLicensedFlag(true);
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Also turns on fingerprint support in every case. fingerprintUnlock is saved even when its
     * row was hidden, and it then stays false, because setupViews loads it only when a fingerprint
     * is enrolled.
     */
    private void saveSettings(Activity activity) {
        AppSettings.getInstance().setFingerprintSupportEnabled(true);
        AppSettings.getInstance().setFingerprintUnlockWhenLocking(fingerprintUnlock);
        AppSettings.getInstance().setVolumeKeyUnlockWhenLocking(volumeKeyUnlock);
        AppSettings.getInstance().setDoubleTapUnlockWhenLocking(doubleTapUnlock);
        AppSettings.getInstance().setFakePowerOffClock(clockEnabled);
        if (activity instanceof MainSettingActivity) {
            ((MainSettingActivity)activity).refreshAdapter();
        }
    }

    /**
     * Shows a new dialog with the given platform FragmentManager; a null manager is ignored.
     */
    public static void showFakePowerOffSettings(FragmentManager fm) {
        if (fm == null) return;
        FakePowerOffSettingsDialog dlg = new FakePowerOffSettingsDialog();
        dlg.show(fm, "fake power off settings dlg");
    }

    /**
     * Returns early without an activity. The clock, volume-key and double-tap rows are always
     * shown, and each reuses a shared layout with a checkbox and a text1 label.
     */
    private void setupViews() {
        Activity activity = getActivity();
        if (activity == null) return;
        clockEnabled = AppSettings.getInstance().isFakePowerOffClock();
        View v2 = dialogView.findViewById(R.id.clock_group);
        SLCheckBox cb = v2.findViewById(R.id.checkbox);
        v2.setVisibility(View.VISIBLE);
        ((TextView)v2.findViewById(R.id.text1)).setText(R.string.fake_power_off_clock);
        cb.setCheckedNoAnimation(clockEnabled);
        cb.setOnClickListener((v) -> toggleClock(cb, v));
        View btn = v2.findViewById(R.id.setting_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener((v) -> openClockChooser(activity, v));

        // The fingerprint row is shown and loaded only when a fingerprint is enrolled; otherwise
        // its field keeps its default of false.
        if (ScreenLockUtils.hasFingerprintEnrolled(activity)) {
            fingerprintUnlock = AppSettings.getInstance().isFingerprintUnlockWhenLocking();
            v2 = dialogView.findViewById(R.id.fingerprint_unlock_group);
            SLCheckBox fingerprintCb = v2.findViewById(R.id.checkbox);
            v2.setVisibility(View.VISIBLE);
            ((TextView)v2.findViewById(R.id.text1)).setText(R.string.fake_power_off_fingerprint_unlock);
            fingerprintCb.setCheckedNoAnimation(fingerprintUnlock);
            fingerprintCb.setOnClickListener((v) -> toggleFingerprintUnlock(fingerprintCb, v));
        }
        volumeKeyUnlock = AppSettings.getInstance().isVolumeKeyUnlockWhenLocking();
        v2 = dialogView.findViewById(R.id.volume_key_unlock_group);
        SLCheckBox volumeKeyCb = v2.findViewById(R.id.checkbox);
        v2.setVisibility(View.VISIBLE);
        ((TextView)v2.findViewById(R.id.text1)).setText(R.string.fake_power_off_volume_key_unlock);
        volumeKeyCb.setCheckedNoAnimation(volumeKeyUnlock);
        volumeKeyCb.setOnClickListener((v) -> toggleVolumeKeyUnlock(volumeKeyCb, v));

        doubleTapUnlock = AppSettings.getInstance().isDoubleTapUnlockWhenLocking();
        v2 = dialogView.findViewById(R.id.double_tap_unlock_group);
        SLCheckBox doubleTapCb = v2.findViewById(R.id.checkbox);
        v2.setVisibility(View.VISIBLE);
        ((TextView)v2.findViewById(R.id.text1)).setText(R.string.fake_power_off_double_tap_unlock);
        doubleTapCb.setCheckedNoAnimation(doubleTapUnlock);
        doubleTapCb.setOnClickListener((v) -> toggleDoubleTapUnlock(doubleTapCb, v));
        // The double-tap badge is checked here, before onCreate calls viewBadge, so its state
        // reflects the time before this opening.
        if (BadgeInfo.isShowBadge(ScreenLockUtils.getAppContext(), "BADGE_FAKE_SCREEN_DOUBLE_TAP_UNLOCK")) {
            v2.findViewById(R.id.badge).setVisibility(View.VISIBLE);
        }

        // When the device lock engages after a delay, a note and a shortcut to security settings
        // appear; the note has a separate text for Android 7.0 and later.
        if (isLockScreenSecured()) {
            dialogView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.improve_lock_time_description).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.improve_lock_time_description_setting).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView)dialogView.findViewById(R.id.improve_lock_time_description)).setText(R.string.support_fingerprint_warning_n);
            } else {
                ((TextView)dialogView.findViewById(R.id.improve_lock_time_description)).setText(R.string.support_fingerprint_warning);
            }
            dialogView.findViewById(R.id.improve_lock_time_description_setting).setOnClickListener(this::openSecuritySettings);
        }
    }

    /**
     * Returns false when VendorSettingsHelper.isNonXiaomi is false. Below Android 6.0 it always
     * returns true. From 6.0 on it returns true only for a secure device whose
     * "lock_screen_lock_after_timeout" value is positive, or whose value cannot be read. For
     * example, 5000 gives true and 0 gives false.
     */
    private boolean isLockScreenSecured() {
        if (!VendorSettingsHelper.isNonXiaomi(ScreenLockUtils.getAppContext())) {
            return false;
        }
        KeyguardManager km = (KeyguardManager) ScreenLockUtils.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((km != null) && km.isDeviceSecure()) {
                try {
                    int timeout = Settings.Secure.getInt(ScreenLockUtils.getAppContext().getContentResolver(), "lock_screen_lock_after_timeout");
                    return (timeout > 0);
                } catch (Exception ex) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void toggleClock(SLCheckBox cb, View view) {
        clockEnabled = !clockEnabled;
        cb.setChecked(clockEnabled);
    }

    /**
     * Opens ClockViewChooserActivity in a new task with CLEAR_TOP, leaving this dialog open.
     */
    private void openClockChooser(Activity activity, View view) {
        Intent intent = new Intent(activity, ClockViewChooserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void toggleFingerprintUnlock(SLCheckBox cb, View view) {
        fingerprintUnlock = !fingerprintUnlock;
        cb.setChecked(fingerprintUnlock);
    }

    /**
     * The view is built in onCreate instead of a view callback, and it uses getActivity without a
     * null check. The positive button saves against the activity captured here, and setupViews
     * runs before viewBadge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        // Inflated with a null parent because CustomDialogFragment hosts the view through
        // setContentView.
        @SuppressLint("InflateParams") LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_fake_power_off_setting, null);
        setContentView(dialogView);

        setNegativeButton(android.R.string.cancel, this::dismiss);
        setPositiveButton(R.string.dlg_nv_btn_finish, () -> saveSettings(activity));

        setupViews();

        BadgeInfo.viewBadge(activity, "BADGE_FAKE_SCREEN_DOUBLE_TAP_UNLOCK");
    }
}
