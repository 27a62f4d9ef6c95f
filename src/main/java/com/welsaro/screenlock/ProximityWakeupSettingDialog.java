/*
 * Shows a settings dialog whose content depends on an integer type passed through setType. Types 1
 * and 3 play a six-frame gesture tutorial with matching HTML tips, and type 2 shows two delay seek
 * bars plus light-sensor and charging toggles. setupContent builds the view once from onCreate and
 * adds rows for system permissions and vendor power settings, grouped under necessary and optional
 * headers. Tapping a permission row sets a flag, so onResume re-reads that permission 500 ms after
 * the dialog resumes. When the host is AdvancedSettingActivity, the finish button writes the
 * choices to AppSettings, turns off a conflicting feature and may open lock-permission setup; on
 * every confirm it then enables ProximityService when monitoring is needed.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welsaro.base.AndroidUtils;
import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

import java.util.Locale;

/**
 * Callers call setType before the dialog is created; without arguments the dialog falls back to
 * type 1.
 */
public class ProximityWakeupSettingDialog extends CustomDialogFragment {
    private static final String TAG = ProximityWakeupSettingDialog.class.getSimpleName();

    /**
     * Wrap and range bound for the animation; both frame arrays hold exactly six entries, and
     * advanceAnimation and updateTipText depend on that match.
     */
    private final int frameCount = 6;
    /**
     * Drives only the tutorial animation; the onResume refreshes post to their own Handler, so
     * removeCallbacks on this one never cancels them.
     */
    private final Handler handler = new Handler();

    /**
     * 1 and 3 select the gesture tutorial (wake and lock frames respectively), 2 selects the
     * flip-cover controls; overwritten from the arguments in onCreate.
     */
    private int wakeType = 1;

    /**
     * Root of the inflated layout; every row lookup in this class goes through it.
     */
    private View dialogView2;

    private TextView proximityWakeupBehaviorLabel;
    private TextView proximityWakeupButton;
    private ImageView tipImage;
    private TextView flipCoverLockValue;
    private TextView flipCoverWakeUpValue;
    private SLCheckBox lightSensorCheckBox;
    private SLCheckBox chargingCheckBox;

    private View accessibilityGroup;
    private View autostartGroup;
    private View batteryOptGroup;
    private View lightSensorGroup;
    private View chargingGroup;

    /**
     * Position in the current frame array, kept in 0..frameCount-1 by advanceAnimation.
     */
    private int frameIndex = 0;
    /**
     * Set just before leaving for a system settings screen and cleared in onResume, so each trip
     * out triggers one delayed refresh of that row.
     */
    private boolean returnedFromBatteryOptSettings = false;
    private boolean returnedFromAccessibilitySettings = false;
    /**
     * Cached from VendorSettingsHelper in setupContent; they decide whether the autostart and
     * battery-optimization rows can appear at all.
     */
    private boolean showAutostartRow;
    private boolean showBatteryOptRow;
    private SeekBar flipCoverLockSeekBar;
    private SeekBar flipCoverWakeUpSeekBar;

    /**
     * Wake-tutorial frames in display order; index 0 is the idle pose and pairs with tip text 0 in
     * updateTipText.
     */
    private static final int[] airGestureWakeFrames = new int[]{
            R.drawable.air_gesture_idle,
            R.drawable.air_gesture_in_off,
            R.drawable.air_gesture_out_off,
            R.drawable.air_gesture_in_off,
            R.drawable.air_gesture_hold_off,
            R.drawable.air_gesture_hold_on,
    };

    /**
     * Lock-tutorial frames, same order and length as the wake frames; advanceAnimation uses this
     * array for any type other than 1.
     */
    private static final int[] airGestureLockFrames = new int[]{
            R.drawable.air_gesture_lock_idle,
            R.drawable.air_gesture_lock_in_on,
            R.drawable.air_gesture_lock_out_on,
            R.drawable.air_gesture_lock_in_on,
            R.drawable.air_gesture_hold_on,
            R.drawable.air_gesture_hold_off,
    };

    /**
     * Posted with a 1000 ms delay; each run advances one frame and reposts itself, so the
     * animation loops until stopAnimation removes it.
     */
    private final Runnable frameTicker = () -> advanceAnimation();

    /**
     * Stores the type under the "type" key, replacing any earlier arguments bundle; it must run
     * before onCreate reads it, and fragment arguments survive recreation where a plain field
     * would not.
     */
    public void setType(final int type) {
        final Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        setArguments(bundle);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key also yields type 1.
            wakeType = args.getInt("type", 1);
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView2 = inflater.inflate(R.layout.dlg_proximity_wakeup_setting, null);

        setContentView(dialogView2);

        // Both buttons go through handlers that stop the animation before dismissing.
        setNegativeButton(android.R.string.cancel, this::onCancelClicked);
        setPositiveButton(R.string.dlg_nv_btn_finish, this::onConfirmClicked);

        // Must follow the inflate, since setupContent finds every row inside dialogView2.
        setupContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the tutorial types post frames; removing the pending tick keeps it from calling
        // setImageResource on tipImage after the dialog is destroyed.
        if (wakeType == 1 || wakeType == 3) {
            stopAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flags show the user left through a permission row; only then is that row re-read,
        // with requery true so a checkbox change animates.
        if (returnedFromBatteryOptSettings) {
            returnedFromBatteryOptSettings = false;
            // A fresh Handler, so this delayed refresh is independent of the animation handler and
            // of stopAnimation.
            new Handler().postDelayed(this::refreshBatteryOptGroup, 500);
        }
        if (returnedFromAccessibilitySettings) {
            returnedFromAccessibilitySettings = false;
            new Handler().postDelayed(this::refreshAccessibilityGroup, 500);
        }
        // Re-checked on every resume so the finish button follows background-restriction changes
        // made while the dialog was hidden.
        if (AndroidUtils.isBackgroundRestricted(getActivity())) {
            setPositiveButtonEnabled(false);
        } else {
            setPositiveButtonEnabled(true);
        }
    }

    private void setupContent() {
        final Activity activity = getActivity();
        if (activity == null) return;

        // The battery row is offered only when an exemption screen can be launched.
        showBatteryOptRow = VendorSettingsHelper.getIgnoreBatteryOptimizationIntent(activity) != null;
        showAutostartRow = VendorSettingsHelper.hasAutoStartSetting(activity);
        final boolean biMiuiOptimized = VendorSettingsHelper.hasBoostLockedAppSetting(activity);
        // Same query as showAutostartRow, so whenever the autostart row can appear the divider and
        // permission title are shown too.
        final boolean biHuaweiApp = VendorSettingsHelper.hasAutoStartSetting(activity);
        final boolean biSamsungSleep = VendorSettingsHelper.canLaunchPowerSaveSetting(activity, true);

        final boolean biFgsNecessaryNeeded = biMiuiOptimized || biHuaweiApp || biSamsungSleep;
        if (biFgsNecessaryNeeded) {
            dialogView2.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            dialogView2.findViewById(R.id.permission_title).setVisibility(View.VISIBLE);
        } else {
            dialogView2.findViewById(R.id.divider).setVisibility(View.GONE);
            dialogView2.findViewById(R.id.permission_title).setVisibility(View.GONE);
        }

        proximityWakeupBehaviorLabel = dialogView2.findViewById(R.id.proximity_wakeup_behavior_label);
        proximityWakeupButton = dialogView2.findViewById(R.id.proximity_wakeup_behavior_button);
        ViewGroup tipImageGroup = dialogView2.findViewById(R.id.tip_image_group);
        tipImage = dialogView2.findViewById(R.id.tip_image);

        // Types 1 and 3 share one layout: tip button, image and label are shown, the tip starts at
        // text 0 and the first frame change comes one second later.
        if (wakeType == 1) {
            proximityWakeupButton.setVisibility(View.VISIBLE);
            tipImage.setVisibility(View.VISIBLE);
            tipImageGroup.setVisibility(View.VISIBLE);

            proximityWakeupBehaviorLabel.setText(R.string.air_gesture_wake_up);
            proximityWakeupBehaviorLabel.setVisibility(View.VISIBLE);
            updateTipText(0);
            restartAnimation();
        } else if (wakeType == 3) {
            proximityWakeupButton.setVisibility(View.VISIBLE);
            tipImage.setVisibility(View.VISIBLE);
            tipImageGroup.setVisibility(View.VISIBLE);

            proximityWakeupBehaviorLabel.setText(R.string.air_gesture_lock);
            proximityWakeupBehaviorLabel.setVisibility(View.VISIBLE);
            updateTipText(0);
            restartAnimation();
        } else if (wakeType == 2) {
            proximityWakeupButton.setVisibility(View.GONE);
            tipImage.setVisibility(View.GONE);
            tipImageGroup.setVisibility(View.GONE);
            proximityWakeupBehaviorLabel.setVisibility(View.GONE);

            dialogView2.findViewById(R.id.flip_cover_lock_group).setVisibility(View.VISIBLE);
            dialogView2.findViewById(R.id.flip_cover_wake_up_group).setVisibility(View.VISIBLE);

            flipCoverLockValue = dialogView2.findViewById(R.id.flip_cover_lock_value);
            // A stored value below 0 shows as off. The stored value is the delay itself (the
            // progress offset is taken off when saving), so a stored 500 reads "0.5".
            final int flipCoverLockDelayMs = AppSettings.getInstance().getFlipCoverLockDelay();
            if (flipCoverLockDelayMs >= 0) {
                flipCoverLockValue.setText(getString(R.string.seconds, String.format(Locale.getDefault(), "%.1f", flipCoverLockDelayMs / 1000f)));
                flipCoverLockValue.setTextColor(ContextCompat.getColor(flipCoverLockValue.getContext(),
                        R.color.list_text));
            } else {
                flipCoverLockValue.setText(R.string.feature_off);
                flipCoverLockValue.setTextColor(ContextCompat.getColor(flipCoverLockValue.getContext(),
                        R.color.list_text_highlight));
            }
            flipCoverWakeUpValue = dialogView2.findViewById(R.id.flip_cover_wake_up_value);
            final int flipCoverWakeUpDelayMs = AppSettings.getInstance().getFlipCoverWakeUpDelay();
            if (flipCoverWakeUpDelayMs >= 0) {
                flipCoverWakeUpValue.setText(getString(R.string.seconds, String.format(Locale.getDefault(), "%.1f", flipCoverWakeUpDelayMs / 1000f)));
                flipCoverWakeUpValue.setTextColor(ContextCompat.getColor(flipCoverWakeUpValue.getContext(),
                        R.color.list_text));
            } else {
                flipCoverWakeUpValue.setText(R.string.feature_off);
                flipCoverWakeUpValue.setTextColor(ContextCompat.getColor(flipCoverWakeUpValue.getContext(),
                        R.color.list_text_highlight));
            }

            // The listener is attached before setProgress, so a progress change reruns it and the
            // label is rewritten in the listener's format, e.g. a stored 2000 ms becomes progress
            // 2100 and the label shows the plural form for 2 seconds.
            flipCoverLockSeekBar = dialogView2.findViewById(R.id.flip_cover_lock_seek_bar);
            flipCoverLockSeekBar.setOnSeekBarChangeListener(lockSeekListener);
            flipCoverLockSeekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
            flipCoverLockSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
            // Progress is the stored delay plus 100, e.g. a stored -100 gives progress 0, which
            // the listener shows as off.
            flipCoverLockSeekBar.setProgress(AppSettings.getInstance().getFlipCoverLockDelay() + 100);

            ((TextView) dialogView2.findViewById(R.id.flip_cover_wake_up_title)).setText(String.format(Locale.getDefault(), "%s (%s)"
                    , getString(R.string.flip_cover_wake_up_delay)
                    , getString(R.string.feature_not_support_for_some_phones)));
            flipCoverWakeUpSeekBar = dialogView2.findViewById(R.id.flip_cover_wake_up_seek_bar);
            flipCoverWakeUpSeekBar.setOnSeekBarChangeListener(wakeUpSeekListener);
            flipCoverWakeUpSeekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
            flipCoverWakeUpSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.list_item_pressed), PorterDuff.Mode.SRC_IN);
            // Same +100 offset as the lock bar, undone in onConfirmClicked.
            flipCoverWakeUpSeekBar.setProgress(AppSettings.getInstance().getFlipCoverWakeUpDelay() + 100);

            // The light-sensor toggle is built only when the device reports a light sensor;
            // otherwise lightSensorGroup and lightSensorCheckBox stay null, which onConfirmClicked
            // checks.
            final SensorManager sm = (SensorManager) ScreenLockUtils.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            if (sm != null && sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
                lightSensorGroup = dialogView2.findViewById(R.id.light_sensor_group);
                lightSensorGroup.setVisibility(View.VISIBLE);
                lightSensorGroup.setOnClickListener(lightSensorClickListener);
                ((TextView) lightSensorGroup.findViewById(R.id.text1)).setText(R.string.flip_cover_light_sensor);
                lightSensorCheckBox = lightSensorGroup.findViewById(R.id.checkbox);
                lightSensorCheckBox.setCheckedNoAnimation(AppSettings.getInstance().isFlipCoverLightSensor());
            }

            // The charging toggle always appears for type 2; a click anywhere on the row flips its
            // checkbox.
            chargingGroup = dialogView2.findViewById(R.id.charging_group);
            chargingGroup.setVisibility(View.VISIBLE);
            chargingGroup.setOnClickListener(chargingClickListener);
            ((TextView) chargingGroup.findViewById(R.id.text1)).setText(R.string.keep_running_during_charging);
            chargingCheckBox = chargingGroup.findViewById(R.id.checkbox);
            chargingCheckBox.setCheckedNoAnimation(AppSettings.getInstance().isFlipCoverRunningCharging());
        }

        // Each row shown below raises one of these flags, and the flags decide which section
        // headers and the divider between them appear.
        boolean biNecessaryHeaderNeeded = false;
        boolean biOptionalHeaderNeeded = false;

        // On Android 10 and up, the accessibility row is needed for the lock and flip-cover types;
        // the wake type never gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wakeType == 3 || wakeType == 2) {
                biNecessaryHeaderNeeded = true;
                updateAccessibilityGroup(false);
            }
        }

        // Shown only while the app is not yet exempt; later refreshes keep the row and switch it
        // to the done tick once exempt.
        if (showBatteryOptRow && !VendorSettingsHelper.isIgnoringBatteryOptimizations(activity)) {
            biNecessaryHeaderNeeded = true;
            updateBatteryOptGroup(false);
        }

        if (biMiuiOptimized) {
            biNecessaryHeaderNeeded = true;
            View batteryGroup = dialogView2.findViewById(R.id.boost_locked_group);
            batteryGroup.setVisibility(View.VISIBLE);

            final String content = String.format(Locale.getDefault(), getString(R.string.mi_locked_app), ScreenLockUtils.getAppName());
            TextView text1 = batteryGroup.findViewById(R.id.text1);
            text1.setText(content);

            // Sets the licensed flag before leaving for the vendor screen, as the autostart and
            // power-save rows also do.
            batteryGroup.setOnClickListener(view -> {
                ScreenLockApplication.setLicensedFlag(true);
                VendorSettingsHelper.launchBoostLockedAppSetting(activity);
            });
        }

        if (showAutostartRow) {
            biOptionalHeaderNeeded = true;
            updateAutostartGroup();
        }
        // The same power-save shortcut lands in the necessary section when background use is
        // restricted and in the optional section otherwise, using a different row view for each.
        if (biSamsungSleep) {
            final int resId;
            if (AndroidUtils.isBackgroundRestricted(getActivity())) {
                resId = R.id.power_save_group;
                biNecessaryHeaderNeeded = true;
            } else {
                resId = R.id.power_save2_group;
                biOptionalHeaderNeeded = true;
            }
            View powerGroup = dialogView2.findViewById(resId);
            ((TextView) powerGroup.findViewById(R.id.text1)).setText(R.string.manual_settings_battery_saver);
            powerGroup.setVisibility(View.VISIBLE);
            powerGroup.setOnClickListener(view -> {
                ScreenLockApplication.setLicensedFlag(true);
                VendorSettingsHelper.launchPowerSaveSetting(activity);
            });
        }
        // Finish stays disabled while background use is restricted; onResume repeats this check.
        if (AndroidUtils.isBackgroundRestricted(getActivity())) {
            setPositiveButtonEnabled(false);
        } else {
            setPositiveButtonEnabled(true);
        }
        if (biNecessaryHeaderNeeded) {
            showNecessaryHeader();
        }
        // divider2 separates the two sections, so it is shown only when both headers are.
        if (biOptionalHeaderNeeded) {
            if (biNecessaryHeaderNeeded) {
                dialogView2.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            }
            showOptionalHeader();
        }

    }

    /**
     * Builds the accessibility row on first call, then syncs it with the live service state:
     * enabled shows the tinted done tick and drops the click listener, disabled shows the checkbox
     * and opens accessibility settings on click. requery true animates the checkbox when its state
     * differs; false sets it silently, as on first build.
     */
    private void updateAccessibilityGroup(boolean requery) {
        final Context context = ScreenLockUtils.getAppContext();
        if (accessibilityGroup == null) {
            accessibilityGroup = dialogView2.findViewById(R.id.acc_service_group);
            accessibilityGroup.setVisibility(View.VISIBLE);
            accessibilityGroup.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
            ((TextView) accessibilityGroup.findViewById(R.id.text1))
                    .setText(getString(R.string.enable_accessibility_service_description, ScreenLockUtils.getAppName()));
        }

        final boolean biEnabled = ScreenLockUtils.isAccessibilityServiceEnabled();
        SLCheckBox checkBox = accessibilityGroup.findViewById(R.id.checkbox);
        ImageView currentState = accessibilityGroup.findViewById(R.id.label_done);
        if (biEnabled) {
            currentState.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.toggle_button_on), PorterDuff.Mode.SRC_IN);
            currentState.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);

            accessibilityGroup.setOnClickListener(null);
        } else {
            currentState.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);

            // In this branch biEnabled is false, so the checkbox always ends up unchecked.
            if (requery) {
                if (biEnabled != checkBox.isChecked()) {
                    checkBox.setChecked(biEnabled);
                }
            } else {
                checkBox.setCheckedNoAnimation(biEnabled);
            }
            accessibilityGroup.setOnClickListener(view -> openAccessibilitySettings(context, view));
        }
    }

    /**
     * Sets up the autostart row once; it has no done state and holds nothing to refresh, so later
     * calls do nothing.
     */
    private void updateAutostartGroup() {
        final Context context = ScreenLockUtils.getAppContext();
        if (autostartGroup == null) {
            autostartGroup = dialogView2.findViewById(R.id.autostart_group);
            autostartGroup.setVisibility(View.VISIBLE);

            // Huawei devices get their own title string; the description text is shared.
            if (VendorSettingsHelper.isHuawei(context)) {
                ((TextView) autostartGroup.findViewById(R.id.text1)).setText(R.string.enable_auto_start_feature_huawei);
            } else {
                ((TextView) autostartGroup.findViewById(R.id.text1)).setText(R.string.enable_auto_start_feature);
            }
            ((TextView) autostartGroup.findViewById(R.id.text2)).setText(R.string.enable_auto_start_feature_description);

            autostartGroup.setOnClickListener(view -> {
                ScreenLockApplication.setLicensedFlag(true);
                VendorSettingsHelper.launchAutoStartupSetting(context);
            });
        }
    }

    /**
     * Same pattern as updateAccessibilityGroup, driven by whether the app is exempt from battery
     * optimization.
     */
    private void updateBatteryOptGroup(boolean requery) {
        final Context context = ScreenLockUtils.getAppContext();
        if (batteryOptGroup == null) {
            batteryOptGroup = dialogView2.findViewById(R.id.battery_opt_necessary_group);
            batteryOptGroup.setVisibility(View.VISIBLE);
            batteryOptGroup.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
            ((TextView) batteryOptGroup.findViewById(R.id.text1)).setText(R.string.avoid_function_fail);
            ((TextView) batteryOptGroup.findViewById(R.id.text2)).setText(R.string.turn_off_battery_opt);
        }
        // Queried on every call, so a refresh reflects changes made in system settings.
        final boolean isWhitelisted = VendorSettingsHelper.isIgnoringBatteryOptimizations(context);
        SLCheckBox checkBox = batteryOptGroup.findViewById(R.id.checkbox);
        ImageView currentState = batteryOptGroup.findViewById(R.id.label_done);
        if (isWhitelisted) {
            currentState.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.toggle_button_on), PorterDuff.Mode.SRC_IN);
            currentState.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);

            batteryOptGroup.setOnClickListener(null);
        } else {
            currentState.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);

            if (requery) {
                if (isWhitelisted != checkBox.isChecked()) {
                    checkBox.setChecked(isWhitelisted);
                }
            } else {
                checkBox.setCheckedNoAnimation(isWhitelisted);
            }
            batteryOptGroup.setOnClickListener(view -> openBatteryOptSettings(context, view));
        }
    }

    /**
     * Shows the necessary-section header in the highlight color; only setupContent calls it.
     */
    private void showNecessaryHeader() {
        final Context context = ScreenLockUtils.getAppContext();
        dialogView2.findViewById(R.id.header_necessary).setVisibility(View.VISIBLE);
        TextView header = dialogView2.findViewById(R.id.header_necessary).findViewById(R.id.text1);
        header.setText(R.string.necessary_setting);
        header.setTextColor(ContextCompat.getColor(context, R.color.what_is_new_highlight));
    }

    private void showOptionalHeader() {
        dialogView2.findViewById(R.id.header_optional).setVisibility(View.VISIBLE);
        ((TextView) dialogView2.findViewById(R.id.header_optional)
                .findViewById(R.id.text1)).setText(R.string.optional_setting);
    }

    /**
     * The flag is set before launching, so the next onResume refreshes the row; a launch that
     * throws is reported with the unsupported toast.
     */
    private void openAccessibilitySettings(Context context, View view) {
        returnedFromAccessibilitySettings = true;
        try {
            ScreenLockUtils.openAccessibilitySettings(context, false);
        } catch (Exception e) {
            ScreenLockUtils.showToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
        }
    }

    /**
     * Same flow as openAccessibilitySettings, for the battery-optimization screen.
     */
    private void openBatteryOptSettings(Context context, View view) {
        returnedFromBatteryOptSettings = true;
        try {
            VendorSettingsHelper.launchBatteryOptimizationSetting(context);
        } catch (Exception e) {
            ScreenLockUtils.showToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
        }
    }

    /**
     * Advances one frame with wrap-around, e.g. index 5 becomes 0 and the idle frame shows again,
     * then updates the tip for that frame and schedules the next tick.
     */
    private void advanceAnimation() {
        frameIndex++;
        if (frameIndex >= frameCount) {
            frameIndex = 0;
        }
        // Type 1 uses the wake frames; type 3, and any other value, uses the lock frames.
        if (wakeType == 1) {
            tipImage.setImageResource(airGestureWakeFrames[frameIndex]);
        } else {
            tipImage.setImageResource(airGestureLockFrames[frameIndex]);
        }
        updateTipText(frameIndex);
        startAnimation();
    }

    /**
     * Cancel saves nothing; only the tutorial types need their pending tick removed.
     */
    private void onCancelClicked() {
        if (wakeType == 1 || wakeType == 3) {
            stopAnimation();
        }
        dismiss();
    }

    /**
     * Settings are saved only when the host is AdvancedSettingActivity; with any other host the
     * dialog just checks ProximityService and dismisses.
     */
    private void onConfirmClicked() {
        if (wakeType == 1 || wakeType == 3) {
            stopAnimation();
        }
        Activity activity = getActivity();
        if (activity instanceof AdvancedSettingActivity) {
            if (wakeType == 1) {
                AppSettings.getInstance().setAirGestureEnabled(true);
                ((AdvancedSettingActivity) activity).refreshAirGestureWakeUpRow();
                // Flip cover type 1 conflicts with the air gesture: it is reset to -1, the row is
                // refreshed, and the user is told which feature was switched off.
                if (AppSettings.getInstance().getFlipCoverType() == 1) {
                    AppSettings.getInstance().setFlipCoverType(-1);
                    ((AdvancedSettingActivity) activity).refreshFlipCoverRow();

                    final String headerFlipCoverFeatureName = getString(R.string.list_header_flip_cover_settings);
                    final String airGestureLockFeatureName = getString(R.string.air_gesture_wake_up);
                    final String conflictMessage = String.format(Locale.getDefault(), getString(R.string.function_turn_off), headerFlipCoverFeatureName);
                    final String message = String.format(Locale.getDefault(),
                            getString(R.string.features_conflict), headerFlipCoverFeatureName, airGestureLockFeatureName);
                    // The shown text is the turned-off notice, a blank line, then the conflict
                    // explanation naming both features.
                    SimiToastActivity.show(activity, Toast.LENGTH_LONG, String.format(Locale.getDefault(), "%s \n\n%s", conflictMessage, message));
                }
            } else if (wakeType == 3) {
                AppSettings.getInstance().setAirGestureLockEnabled(true);
                ((AdvancedSettingActivity) activity).refreshAirGestureLockRow();
                if (AppSettings.getInstance().getFlipCoverType() == 1) {
                    AppSettings.getInstance().setFlipCoverType(-1);
                    ((AdvancedSettingActivity) activity).refreshFlipCoverRow();

                    final String headerFlipCoverFeatureName = getString(R.string.list_header_flip_cover_settings);
                    final String airGestureLockFeatureName = getString(R.string.air_gesture_lock);
                    final String conflictMessage = String.format(Locale.getDefault(), getString(R.string.function_turn_off), headerFlipCoverFeatureName);
                    final String message = String.format(Locale.getDefault(),
                            getString(R.string.features_conflict), headerFlipCoverFeatureName, airGestureLockFeatureName);
                    SimiToastActivity.show(activity, Toast.LENGTH_LONG, String.format(Locale.getDefault(), "%s \n\n%s", conflictMessage, message));
                } else {
                    // Runs only when no conflict was resolved; on Android 9 and up
                    // FloatingActionActivity opens unless isAccessibilityLockAvailable, below that
                    // DevicePolicySetupActivity starts unless DeviceAdministratorReceiver is an
                    // active admin. Type 1 has no such step.
                    if (!AppSettings.getInstance().isLockPermissionBypassed()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (!ScreenLockUtils.isAccessibilityLockAvailable(activity)) {
                                FloatingActionActivity.launch(activity);
                            }
                        } else {
                            final DevicePolicyManager dpm = (DevicePolicyManager) ScreenLockUtils.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                            final ComponentName componentName = new ComponentName(activity, DeviceAdministratorReceiver.class);
                            if (dpm != null && !dpm.isAdminActive(componentName)) {
                                DevicePolicySetupActivity.start(activity);
                            }
                        }
                    }
                }
            } else if (wakeType == 2) {
                // Type 2 turns flip cover on by storing type 1, the value the gesture types test
                // for conflicts.
                AppSettings.getInstance().setFlipCoverType(1);
                ((AdvancedSettingActivity) activity).refreshFlipCoverRow();

                // Progress minus 100 restores the delay, e.g. progress 1300 saves 1200 ms and
                // progress 0 saves -100, which setupContent later shows as off.
                AppSettings.getInstance().setFlipCoverLockDelay(flipCoverLockSeekBar.getProgress() - 100);
                AppSettings.getInstance().setFlipCoverWakeUpDelay(flipCoverWakeUpSeekBar.getProgress() - 100);

                // Null when no light-sensor row was built; the stored setting is then left
                // unchanged.
                if (lightSensorCheckBox != null) {
                    AppSettings.getInstance().setFlipCoverLightSensor(lightSensorCheckBox.isChecked());
                }
                if (chargingCheckBox != null) {
                    AppSettings.getInstance().setFlipCoverRunningCharging(chargingCheckBox.isChecked());
                }

                // If the wake gesture is on, both gesture features are turned off; if only the
                // lock gesture is on, just it is turned off. The permission step runs only when
                // neither applied.
                if (AppSettings.getInstance().isAirGestureEnabled()) {
                    AppSettings.getInstance().setAirGestureEnabled(false);
                    AppSettings.getInstance().setAirGestureLockEnabled(false);

                    ((AdvancedSettingActivity) activity).refreshAirGestureWakeUpRow();
                    ((AdvancedSettingActivity) activity).refreshAirGestureLockRow();

                    final String headerFlipCoverFeatureName = getString(R.string.air_gesture_wake_up);
                    final String airGestureLockFeatureName = getString(R.string.list_header_flip_cover_settings);
                    final String conflictMessage = String.format(Locale.getDefault(), getString(R.string.function_turn_off), headerFlipCoverFeatureName);
                    final String message = String.format(Locale.getDefault(),
                            getString(R.string.features_conflict), headerFlipCoverFeatureName, airGestureLockFeatureName);
                    SimiToastActivity.show(activity, Toast.LENGTH_LONG, String.format(Locale.getDefault(), "%s \n\n%s", conflictMessage, message));
                } else if (AppSettings.getInstance().isAirGestureLockEnabled()) {
                    AppSettings.getInstance().setAirGestureLockEnabled(false);
                    ((AdvancedSettingActivity) activity).refreshAirGestureLockRow();

                    final String headerFlipCoverFeatureName = getString(R.string.air_gesture_lock);
                    final String airGestureLockFeatureName = getString(R.string.list_header_flip_cover_settings);
                    final String conflictMessage = String.format(Locale.getDefault(), getString(R.string.function_turn_off), headerFlipCoverFeatureName);
                    final String message = String.format(Locale.getDefault(),
                            getString(R.string.features_conflict), headerFlipCoverFeatureName, airGestureLockFeatureName);
                    SimiToastActivity.show(activity, Toast.LENGTH_LONG, String.format(Locale.getDefault(), "%s \n\n%s", conflictMessage, message));
                } else if (!AppSettings.getInstance().isLockPermissionBypassed()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (!ScreenLockUtils.isAccessibilityLockAvailable(activity)) {
                            FloatingActionActivity.launch(activity);
                        }
                    } else {
                        final DevicePolicyManager dpm = (DevicePolicyManager) ScreenLockUtils.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                        final ComponentName componentName = new ComponentName(activity, DeviceAdministratorReceiver.class);
                        if (dpm != null && !dpm.isAdminActive(componentName)) {
                            DevicePolicySetupActivity.start(activity);
                        }
                    }
                }
            }
        }
        // Runs on every confirm, whatever the host, so the service is enabled whenever the saved
        // settings call for monitoring.
        if (ProximityService.isMonitoringNeeded()) {
            ProximityService.enableService(getActivity());
        }
        dismiss();
    }

    /**
     * Entry points posted by onResume; requery true lets the checkbox animate to the new state.
     */
    private void refreshBatteryOptGroup() {
        updateBatteryOptGroup(true);
    }

    private void refreshAccessibilityGroup() {
        updateAccessibilityGroup(true);
    }

    /**
     * Only schedules the next tick and cancels nothing, so it is called from advanceAnimation
     * right after the previous tick has run.
     */
    private void startAnimation() {
        handler.postDelayed(frameTicker, 1000);
    }

    /**
     * Removing first ensures only one tick chain is pending.
     */
    private void restartAnimation() {
        stopAnimation();
        handler.postDelayed(frameTicker, 1000);
    }

    /**
     * Picks the tip for a frame and fills its five placeholders with in, out, in, hold, then wake
     * up for type 1 or lock otherwise; the result is parsed as HTML so markup in the resource
     * renders. Out-of-range indexes are ignored.
     */
    private void updateTipText(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= frameCount) {
            return;
        }
        int stringId;
        // Cases 1 to 5 match frames 1 to 5; frame 0 and the default share the idle tip.
        switch (frameIndex) {
            case 1:
                stringId = R.string.air_gesture_tip_1;
                break;
            case 2:
                stringId = R.string.air_gesture_tip_2;
                break;
            case 3:
                stringId = R.string.air_gesture_tip_3;
                break;
            case 4:
                stringId = R.string.air_gesture_tip_4;
                break;
            case 5:
                stringId = R.string.air_gesture_tip_5;
                break;
            case 0:
            default:
                stringId = R.string.air_gesture_tip_0;
                break;
        }

        final Spanned spanned;
        if (wakeType == 1) {
            spanned = Html.fromHtml(getString(stringId,
                            getString(R.string.air_gesture_type_in),
                            getString(R.string.air_gesture_type_out),
                            getString(R.string.air_gesture_type_in),
                            getString(R.string.air_gesture_type_hold),
                            getString(R.string.air_gesture_type_wake_up)));
        } else {
            spanned = Html.fromHtml(getString(stringId,
                            getString(R.string.air_gesture_type_in),
                            getString(R.string.air_gesture_type_out),
                            getString(R.string.air_gesture_type_in),
                            getString(R.string.air_gesture_type_hold),
                            getString(R.string.lock)));
        }

        proximityWakeupButton.setText(spanned);
    }

    private void stopAnimation() {
        handler.removeCallbacks(frameTicker);
    }

    /**
     * Maps progress to the lock delay: progress is delay + 100 in steps of 100. Off-step values
     * are snapped, and setProgress reruns this method with the snapped value, which lands in the
     * remainder-zero branch and updates the label.
     */
    private final SeekBar.OnSeekBarChangeListener lockSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, int increment, final boolean fromUser) {
            // Example: 560 has remainder 60, snaps up to 600, and the rerun shows a 500 ms delay
            // as "0.5"; 1140 snaps down to 1100, a 1000 ms delay shown as 1 second.
            final int remainder = increment % 100;
            if (remainder == 0) {
                // Progress is offset by 100; anything below that means the feature is off
                final int delayMs = increment - 100;
                if (delayMs >= 0) {
                    final float delaySec = delayMs / 1000f;
                    // At one second or more the plural resource gets the whole-second count from
                    // the int cast; below that one decimal is shown.
                    if (delaySec >= 1) {
                        Resources res = getResources();
                        flipCoverLockValue.setText(res.getQuantityString(R.plurals.duration_seconds, (int) delaySec, (int) delaySec));
                    } else {
                        flipCoverLockValue.setText(getString(R.string.seconds, String.format(Locale.getDefault(), "%.1f", delaySec)));
                    }
                    flipCoverLockValue.setTextColor(ContextCompat.getColor(seekBar.getContext(), R.color.list_text));
                } else {
                    flipCoverLockValue.setTextColor(ContextCompat.getColor(seekBar.getContext(), R.color.list_text_highlight));
                    flipCoverLockValue.setText(R.string.feature_off);
                }
            } else if (remainder > 50) {
                // Snap to the nearest step of 100
                seekBar.setProgress(increment - remainder + 100);
            } else {
                // Remainders of 50 or less round down, e.g. 650 becomes 600; a progress of 50
                // drops to 0, which means off.
                seekBar.setProgress(increment - remainder);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Same offset, snapping and labels as lockSeekListener, applied to the wake-up delay label.
     */
    private final SeekBar.OnSeekBarChangeListener wakeUpSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, int increment, final boolean fromUser) {
            final int remainder = increment % 100;
            if (remainder == 0) {
                final int delayMs = increment - 100;
                if (delayMs >= 0) {
                    final float delaySec = delayMs / 1000f;
                    if (delaySec >= 1) {
                        Resources res = getResources();
                        flipCoverWakeUpValue.setText(res.getQuantityString(R.plurals.duration_seconds, (int) delaySec, (int) delaySec));
                    } else {
                        flipCoverWakeUpValue.setText(getString(R.string.seconds, String.format(Locale.getDefault(), "%.1f", delaySec)));
                    }
                    flipCoverWakeUpValue.setTextColor(ContextCompat.getColor(seekBar.getContext(), R.color.list_text));
                } else {
                    flipCoverWakeUpValue.setText(R.string.feature_off);
                    flipCoverWakeUpValue.setTextColor(ContextCompat.getColor(seekBar.getContext(), R.color.list_text_highlight));
                }
            } else if (remainder > 50) {
                seekBar.setProgress(increment - remainder + 100);
            } else {
                seekBar.setProgress(increment - remainder);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Row clicks only flip the checkbox; its value is read in onConfirmClicked, so cancel discards
     * the change.
     */
    private final View.OnClickListener lightSensorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            lightSensorCheckBox.toggle();
        }
    };

    /**
     * Same as the light-sensor row, for the keep-running-while-charging option.
     */
    private final View.OnClickListener chargingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            chargingCheckBox.toggle();
        }
    };

}
