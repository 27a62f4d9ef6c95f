/*
 * Shows a non-cancelable dialog that lists the device settings a screen-lock feature depends on,
 * and lets the user open each one. onCreate reads the source code and icon-chooser flag from the
 * arguments, inflates the layout and wires the buttons. It then reads VendorSettingsHelper once to
 * set the *Needed and *Enabled flags, and updateAllRows reveals only the row groups that source
 * calls for, under necessary and optional headers. Most rows set a *Pending flag when clicked and
 * open a settings screen; onResume clears each flag and posts a 500 ms delayed, animated refresh
 * of that row. updatePositiveButton re-evaluates the positive button after the full build, after
 * each overlay update and on every resume.
 */
package com.welsaro.screenlock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlock.widget.CustomDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.util.Locale;

/**
 * Each row group field stays null until its update method first shows it. The null check in those
 * methods finds the view and sets its texts once, so every later call only refreshes the icon, the
 * checkbox and the click listener. The layout holds every possible group, so which rows appear
 * depends only on which update methods run.
 */
@TargetApi(23)
public class PermissionRequestDialog extends CustomDialogFragment {
    private static final String TAG29 = PermissionRequestDialog.class.getSimpleName();

    private View rootView;
    private View overlayGroup;
    private View popupGroup;
    private View accessibilityGroup;
    private View batteryGroup;
    private View autoStartGroup;
    private View shortcutGroup;

    /**
     * Set once in onCreate from VendorSettingsHelper for sources 3, 1, 4 and 5. For any other
     * source they all stay false, so updateAllRows reveals no rows and no headers.
     */
    private boolean autoStartNeeded;
    private boolean popupNeeded;
    private boolean batteryNeeded;
    private boolean shortcutNeeded;
    /**
     * True when getAddHomeShortcutPermission did not return -1 at creation. It then fixes, for the
     * dialog's lifetime, whether the shortcut row shows the settings button (false) or the
     * checkbox and done icon (true).
     */
    private boolean shortcutEnabled;
    /**
     * Same role as shortcutEnabled for the background-start row: true when
     * getBackgroundStartStatus did not return -1 in onCreate.
     */
    private boolean popupEnabled;

    /**
     * Stays -1 until onCreate reads the "source" argument. It selects the title, the buttons,
     * which rows appear, what updatePositiveButton checks and which requestPermission code
     * onNextStepClicked sends.
     */
    private int source = -1;
    /**
     * When true, the buttons become cancel and next step for every source. For source 1 the
     * shortcut row is also left out when the shortcut status is already 0.
     */
    boolean launchIconChooser = false;

    /**
     * onResume clears each flag and then posts a delayed refresh of its row, so one return from a
     * settings screen causes at most one refresh per row. The row click handlers set
     * batteryPending, overlayPending, shortcutPending, backgroundPopupPending and
     * accessibilityPending just before launching the screen.
     */
    private boolean batteryPending = false;
    private boolean overlayPending = false;
    private boolean shortcutPending = false;
    private boolean popupRetryPending = false;
    private boolean backgroundPopupPending = false;
    private boolean accessibilityPending = false;

    /**
     * Builds the shortcut row on the first call, then mirrors the current state. With
     * shortcutEnabled false the settings button shows and the row stays clickable. Otherwise a
     * live status of 0 shows the tinted done icon and removes the listener, and any other status
     * shows an unchecked checkbox with the listener kept.
     */
    private void updateShortcutRow(boolean enableAnimation) {
        final Context context = ScreenLockUtils.getAppContext();

        // The null check makes the lookup and the text setup run only on the first call. Later
        // calls from refreshShortcut reuse the view already found.
        if (shortcutGroup == null) {
            shortcutGroup = rootView.findViewById(R.id.home_screen_shortcuts_group);
            shortcutGroup.setVisibility(View.VISIBLE);

            TextView tvControl = shortcutGroup.findViewById(R.id.text1);
            tvControl.setText(R.string.enable_home_shortcut);

            tvControl = shortcutGroup.findViewById(R.id.text2);
            tvControl.setText(R.string.enable_home_shortcut_description);
        }

        // true while the row still has to open the settings page
        boolean controlEnabled = true;

        if(shortcutEnabled) {
            shortcutGroup.findViewById(R.id.setting_btn).setVisibility(View.INVISIBLE);

            SLCheckBox checkBox = shortcutGroup.findViewById(R.id.checkbox);
            ImageView iconView = shortcutGroup.findViewById(R.id.label_done);
            // The status is read live on every call, so a change made in the settings screen
            // appears once refreshShortcut runs after resume.
            if(VendorSettingsHelper.getAddHomeShortcutPermission(context) == 0) {
                // SRC_IN keeps the icon's alpha shape and replaces its colors with
                // toggle_button_on. The same tinting is used for every row's done icon.
                iconView.getDrawable().setColorFilter(
                        ContextCompat.getColor(context, R.color.toggle_button_on),
                        PorterDuff.Mode.SRC_IN);
                iconView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.INVISIBLE);
                // Clearing the flag drops the click listener below, so a finished row cannot
                // reopen the settings screen.
                controlEnabled = false;
            } else {
                iconView.setVisibility(View.INVISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                // Forces the box unchecked without animation, whatever state it had before.
                checkBox.setCheckedNoAnimation(false);
            }
        } else {
            shortcutGroup.findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);

            SLCheckBox checkBox = shortcutGroup.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.INVISIBLE);
        }

        // The listener is set again on every call, so clickability follows the latest status
        // rather than the one seen at the first build.
        if(controlEnabled)
            shortcutGroup.setOnClickListener(shortcutView -> onShortcutClicked(context, shortcutView));
        else
            shortcutGroup.setOnClickListener(null);
    }

    /**
     * Shares batteryGroup with updateBatteryNecessary. Whichever runs first fixes which layout
     * group the field points to, and later calls of either method update that same group.
     * updateAllRows and onResume both choose by SDK_INT: Android R and later use the necessary
     * variant, earlier versions use this optional one, with onBatteryOptionalClicked as the
     * handler.
     */
    private void updateBatteryOptional(boolean enableAnimation) {
        final Context context = ScreenLockUtils.getAppContext();

        if (batteryGroup == null) {
            batteryGroup = rootView.findViewById(R.id.battery_opt_optional_group);
            batteryGroup.setVisibility(View.VISIBLE);

            SLCheckBox checkBox = batteryGroup.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);

            TextView tvControl = batteryGroup.findViewById(R.id.text1);
            tvControl.setText(R.string.avoid_function_fail);

            tvControl = batteryGroup.findViewById(R.id.text2);
            tvControl.setText(R.string.turn_off_battery_opt);
        }

        // updateAllRows only calls this while the app is not ignoring optimizations, so the first
        // build normally takes the checkbox branch. A later refresh shows the done icon once the
        // value turns true.
        boolean batteryWhiteListed = VendorSettingsHelper.isIgnoringBatteryOptimizations(context);
        final SLCheckBox checkBox = batteryGroup.findViewById(R.id.checkbox);
        final ImageView iconView = batteryGroup.findViewById(R.id.label_done);
        if(batteryWhiteListed) {
            iconView.getDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.toggle_button_on),
                    PorterDuff.Mode.SRC_IN);
            iconView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            batteryGroup.setOnClickListener(null);
        } else {
            iconView.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            // In this branch batteryWhiteListed is false, so both paths end with an unchecked box.
            // With animation, setChecked runs only when the box differs; for example, a checked
            // box animates to unchecked and an unchecked one is left alone.
            if(enableAnimation) {
                if(batteryWhiteListed != checkBox.isChecked())
                    checkBox.setChecked(batteryWhiteListed);
            } else
                checkBox.setCheckedNoAnimation(batteryWhiteListed);
            // The row stays clickable until a refresh sees the exemption, so the user can retry
            // after leaving the settings screen without changing it.
            batteryGroup.setOnClickListener(v -> onBatteryOptionalClicked(context, v));
        }
    }

    /**
     * Same logic as updateBatteryOptional, but on the necessary group and with onBatteryClicked as
     * the handler.
     */
    private void updateBatteryNecessary(boolean enableAnimation) {
        final Context context = ScreenLockUtils.getAppContext();

        if (batteryGroup == null) {
            batteryGroup = rootView.findViewById(R.id.battery_opt_necessary_group);
            batteryGroup.setVisibility(View.VISIBLE);

            SLCheckBox checkBox = batteryGroup.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);

            TextView tvControl = batteryGroup.findViewById(R.id.text1);
            tvControl.setText(R.string.avoid_function_fail);

            tvControl = batteryGroup.findViewById(R.id.text2);
            tvControl.setText(R.string.turn_off_battery_opt);
        }

        boolean batteryWhiteListed = VendorSettingsHelper.isIgnoringBatteryOptimizations(context);
        final SLCheckBox checkBox = batteryGroup.findViewById(R.id.checkbox);
        final ImageView iconView = batteryGroup.findViewById(R.id.label_done);
        if(batteryWhiteListed) {
            iconView.getDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.toggle_button_on),
                    PorterDuff.Mode.SRC_IN);
            iconView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            batteryGroup.setOnClickListener(null);
        } else {
            iconView.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            if(enableAnimation) {
                if(batteryWhiteListed != checkBox.isChecked())
                    checkBox.setChecked(batteryWhiteListed);
            } else
                checkBox.setCheckedNoAnimation(batteryWhiteListed);
            batteryGroup.setOnClickListener(v -> onBatteryClicked(context, v));
        }
    }

    /**
     * Builds the background-start row once. It then chooses between the settings button, the
     * checkbox and the done icon from popupEnabled and a live getBackgroundStartStatus read.
     * Unlike the battery rows, the checkbox is never shown checked.
     */
    private void updatePopupRow(boolean enableAnimation) {
        final Context context = ScreenLockUtils.getAppContext();

        if(popupGroup == null) {
            popupGroup = rootView.findViewById(R.id.pop_up_window_in_background_group);
            popupGroup.setVisibility(View.VISIBLE);
            TextView tvControl = popupGroup.findViewById(R.id.text1);
            tvControl.setText(R.string.start_ui_in_background);
            tvControl = popupGroup.findViewById(R.id.text2);
            tvControl.setText(R.string.start_ui_in_background_description);
        }

        // true while the row still has to open the settings page
        boolean controlEnabled = popupEnabled ? (VendorSettingsHelper.getBackgroundStartStatus(context) == 0) : true;

        if(popupEnabled) {
            popupGroup.findViewById(R.id.setting_btn).setVisibility(View.INVISIBLE);

            SLCheckBox checkBox = popupGroup.findViewById(R.id.checkbox);
            ImageView iconView = popupGroup.findViewById(R.id.label_done);
            // Here controlEnabled first holds whether the live status is 0, and each branch then
            // flips it. Status 0 ends with the done icon and no listener; any other value, such as
            // 1, ends with an unchecked checkbox and an active listener. With popupEnabled false
            // it stays true, so the settings-button row is always clickable.
            if(controlEnabled) {

                iconView.getDrawable().setColorFilter(
                        ContextCompat.getColor(context, R.color.toggle_button_on),
                        PorterDuff.Mode.SRC_IN);
                iconView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.INVISIBLE);
                controlEnabled = false;
            } else {
                iconView.setVisibility(View.INVISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setCheckedNoAnimation(false);
                controlEnabled = true;
            }
        } else {
            popupGroup.findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);

            SLCheckBox checkBox = popupGroup.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.INVISIBLE);
        }

        if(controlEnabled)
            popupGroup.setOnClickListener(view -> onPopupClicked(context, view));
        else
            popupGroup.setOnClickListener(null);
    }

    /**
     * Refreshes the overlay row from canDrawOverlays on the host activity. It returns that state
     * so checkOverlayPermission can decide whether to schedule its retry.
     */
    private boolean updateOverlayRow(boolean enableAnimation) {
        final Activity activity = getActivity();

        if(overlayGroup == null) {
            overlayGroup = rootView.findViewById(R.id.draw_overlays_group);
            overlayGroup.setVisibility(View.VISIBLE);
            TextView tvControl = overlayGroup.findViewById(R.id.text1);
            tvControl.setText(R.string.display_over_other_apps);
            tvControl = overlayGroup.findViewById(R.id.text2);
            tvControl.setText(R.string.display_over_other_apps_description);
        }

        boolean overlayEnabled = VendorSettingsHelper.canDrawOverlays(activity);

        SLCheckBox checkBox = overlayGroup.findViewById(R.id.checkbox);
        ImageView iconView = overlayGroup.findViewById(R.id.label_done);
        if(overlayEnabled) {
            iconView.getDrawable().setColorFilter(
                    ContextCompat.getColor(activity, R.color.toggle_button_on),
                    PorterDuff.Mode.SRC_IN);
            iconView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            overlayGroup.setOnClickListener(null);
        } else {
            iconView.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            if (enableAnimation) {
                if(overlayEnabled != checkBox.isChecked())
                    checkBox.setChecked(overlayEnabled);
            } else
                checkBox.setCheckedNoAnimation(overlayEnabled);
            // The listener captures the host activity, which onOverlayClicked passes on to
            // launchDrawOverlaysSetting.
            overlayGroup.setOnClickListener(view -> onOverlayClicked(activity, view));
        }

        // For source 3 the positive button depends on the overlay permission, so it is
        // re-evaluated as soon as the row changes rather than waiting for the next resume.
        updatePositiveButton();
        return overlayEnabled;
    }

    /**
     * Starts from enabled, and only sources 1 and 3 can disable it. Source 1 disables it while
     * shortcutNeeded and shortcutEnabled hold and the live shortcut status is not 0. Source 3
     * disables it while popupNeeded and popupEnabled hold with a nonzero background-start status,
     * or while overlays cannot be drawn. Example: source 3, both popup flags true, status 0,
     * overlays allowed, so the button stays enabled. Every other source always leaves it enabled.
     */
    private void updatePositiveButton() {
        final Context context = ScreenLockUtils.getAppContext();

        boolean enabled = true;
        if(source == 1) {
            if(shortcutNeeded && shortcutEnabled && VendorSettingsHelper.getAddHomeShortcutPermission(context) != 0)
                enabled = false;
        } else if(source == 3) {
            if(popupNeeded && popupEnabled && VendorSettingsHelper.getBackgroundStartStatus(context) != 0) {
                enabled = false;
            }
            if (!VendorSettingsHelper.canDrawOverlays(context))
                enabled = false;
        }

        setPositiveButtonEnabled(enabled);
    }

    /**
     * Follows the battery-row pattern, driven by ScreenLockUtils.isAccessibilityServiceEnabled.
     * Only text1 is set, formatted with the app name.
     */
    private void updateAccessibilityRow(boolean enableAnimation) {
        final Context context = ScreenLockUtils.getAppContext();

        if (accessibilityGroup == null) {
            accessibilityGroup = rootView.findViewById(R.id.acc_service_group);
            accessibilityGroup.setVisibility(View.VISIBLE);
            SLCheckBox checkBox = accessibilityGroup.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);
            TextView tvControl = accessibilityGroup.findViewById(R.id.text1);
            tvControl.setText(getString(R.string.enable_accessibility_service_description, ScreenLockUtils.getAppName()));
        }

        boolean accessibilityEnabled = ScreenLockUtils.isAccessibilityServiceEnabled();
        final SLCheckBox checkBox = accessibilityGroup.findViewById(R.id.checkbox);
        final ImageView iconView = accessibilityGroup.findViewById(R.id.label_done);
        if (accessibilityEnabled) {
            iconView.getDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.toggle_button_on),
                    PorterDuff.Mode.SRC_IN);
            iconView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            accessibilityGroup.setOnClickListener(null);
        } else {
            iconView.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            // In this branch accessibilityEnabled is false, so the box always ends unchecked. It
            // animates only when it was checked before.
            if(enableAnimation) {
                if (accessibilityEnabled != checkBox.isChecked())
                    checkBox.setChecked(accessibilityEnabled);
            } else
                checkBox.setCheckedNoAnimation(accessibilityEnabled);
            accessibilityGroup.setOnClickListener(view -> onAccessibilityClicked(context, view));
        }
    }

    /**
     * Marks the popup row for a refresh on return and opens the permission screen through
     * launchMiuiPermissionSetting. When isNotXiaomiDevice is true, a toast also names the entry
     * the user should find and enable.
     */
    private void onPopupClicked(Context context, View view) {
        backgroundPopupPending = true;

        // ScreenLockApplication.setLicensedFlag(true) runs before the popup, shortcut, auto-start
        // and boost-locked screens are launched, but not before the overlay, battery or
        // accessibility screens.
        ScreenLockApplication.setLicensedFlag(true);
        VendorSettingsHelper.launchMiuiPermissionSetting(context);
        if(VendorSettingsHelper.isNotXiaomiDevice(context)) {
            String pageName = getString(R.string.start_ui_in_background);
            ScreenLockUtils.showHintToast("" + getString(R.string.find_and_enable, pageName));
        }
    }


    /**
     * Mirrors onPopupClicked for the home-shortcut screen. It sets shortcutPending so
     * refreshShortcut runs 500 ms after the user comes back.
     */
    private void onShortcutClicked(Context context, View view) {
        shortcutPending = true;

        ScreenLockApplication.setLicensedFlag(true);
        VendorSettingsHelper.launchAddHomeShortcutPermissionSetting(context);
        if(VendorSettingsHelper.isNotXiaomiDevice(context)) {
            String pageName = getString(R.string.enable_home_shortcut);
            ScreenLockUtils.showHintToast("" + getString(R.string.find_and_enable, pageName));
        }
    }

    /**
     * The row is clickable only while the permission is missing.
     */
    private void onOverlayClicked(Activity activity, View view) {
        // Set before the launch so onResume schedules checkOverlayPermission, which also brings in
        // the 2000 ms retry.
        overlayPending = true;

        VendorSettingsHelper.launchDrawOverlaysSetting(activity);
    }

    /**
     * Both battery handlers set batteryPending and open the battery optimization screen. Any
     * exception from the launch is caught and shown as a not-supported toast. batteryPending stays
     * true in that case, so the next resume still refreshes the row.
     */
    private void onBatteryOptionalClicked(Context context, View v) {
        batteryPending = true;
        try {
            VendorSettingsHelper.launchBatteryOptimizationSetting(context);
        } catch (Exception e) {
            ScreenLockUtils.showToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
        }
    }

    private void onBatteryClicked(Context context, View v) {
        batteryPending = true;
        try {
            VendorSettingsHelper.launchBatteryOptimizationSetting(context);
        } catch (Exception e) {
            ScreenLockUtils.showToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
        }
    }

    /**
     * Sets accessibilityPending before opening the accessibility settings, so
     * refreshAccessibilityDelayed runs on return. Launch failures become the same not-supported
     * toast used by the battery rows.
     */
    private void onAccessibilityClicked(Context context, View view) {
        accessibilityPending = true;
        try {
            ScreenLockUtils.openAccessibilitySettings(context, false);
        } catch (Exception e) {
            ScreenLockUtils.showToast(ScreenLockUtils.getAppContext().getString(R.string.warning_not_support));
        }
    }

    /**
     * Creates, configures and shows the dialog at once, or returns null and does nothing when fm
     * is null. The source and icon-chooser flag travel in the arguments under the keys onCreate
     * reads back, so a recreated fragment gets the same values. The tag includes the source, so
     * dialogs for different sources get different tags. The dialog is marked non-cancelable.
     */
    public static PermissionRequestDialog newInstance(FragmentManager fm, int source, boolean launchIconSelector) {
        if(fm == null)
            return null;

        PermissionRequestDialog dialog = new PermissionRequestDialog();
        Bundle b = new Bundle();
        b.putInt("source", source);
        b.putBoolean("launch_icon_chooser", launchIconSelector);
        dialog.setArguments(b);
        dialog.setCancelable(false);
        dialog.show(fm, "permission request dlg " + source);

        return dialog;
    }

    /**
     * Reveals the necessary header and colors its text with what_is_new_highlight. The optional
     * header keeps its layout color.
     */
    private void showNecessaryHeader() {
        Context context = ScreenLockUtils.getAppContext();
        rootView.findViewById(R.id.header_necessary).setVisibility(View.VISIBLE);
        TextView tvHeader  = rootView.findViewById(R.id.header_necessary).findViewById(R.id.text1);
        tvHeader.setText(R.string.necessary_setting);
        tvHeader.setTextColor(ContextCompat.getColor(context, R.color.what_is_new_highlight));
    }

    private void showOptionalHeader() {
        rootView.findViewById(R.id.header_optional).setVisibility(View.VISIBLE);
        TextView tvHeader = rootView.findViewById(R.id.header_optional).findViewById(R.id.text1);
        tvHeader.setText(R.string.optional_setting);
    }

    // @return whether this dialog needs to be shown
    public static boolean needsPermission(int source) {
        // A static pre-check that returns true as soon as any condition for the source holds.
        // Source 3 passes on an auto-start setting, a background-start status of 1 or 2 where
        // hasXiaomiPermissionIntent holds, a battery intent while the app is not ignoring
        // optimizations, or a boost-locked setting. Source 5 uses the same tests without the
        // boost-locked one. Source 4 needs isNotXiaomiDevice plus an auto-start setting. Any other
        // source returns false.
        final Context context = ScreenLockUtils.getAppContext();
        if (source == 3) {
            if(VendorSettingsHelper.hasAutoStartSetting(context))
                return true;
            if(VendorSettingsHelper.hasXiaomiPermissionIntent(context)) {
                // Only the values 1 and 2 count here; statuses 0 and -1 do not make the dialog
                // needed.
                if(VendorSettingsHelper.getBackgroundStartStatus(context) == 1 || VendorSettingsHelper.getBackgroundStartStatus(context) == 2)
                    return true;
            }
            if(VendorSettingsHelper.getIgnoreBatteryOptimizationIntent(context) != null) {
                if (!VendorSettingsHelper.isIgnoringBatteryOptimizations(context))
                    return true;
            }
            if(VendorSettingsHelper.hasBoostLockedAppSetting(context))
                return true;
        } else if (source == 1) {
            // Both branches apply the same test of status 1 or 2, so for source 1 the result is
            // the same whether isHuawei is true or false.
            if(VendorSettingsHelper.isHuawei(context) && VendorSettingsHelper.hasVendorPermissionSetting(context)) {
                if( VendorSettingsHelper.getAddHomeShortcutPermission(context) == 1 || VendorSettingsHelper.getAddHomeShortcutPermission(context) == 2)
                    return true;
            } else if(VendorSettingsHelper.hasVendorPermissionSetting(context)) {
                if( VendorSettingsHelper.getAddHomeShortcutPermission(context) == 1 || VendorSettingsHelper.getAddHomeShortcutPermission(context) == 2)
                    return true;
            }
        } else if (source == 4) {
            if (VendorSettingsHelper.isNotXiaomiDevice(context) && VendorSettingsHelper.hasAutoStartSetting(context)) {
                return true;
            }
        } else if (source == 5) {
            if (VendorSettingsHelper.hasAutoStartSetting(context)) {
                return true;
            }
            if(VendorSettingsHelper.hasXiaomiPermissionIntent(context)) {
                if(VendorSettingsHelper.getBackgroundStartStatus(context) == 1 || VendorSettingsHelper.getBackgroundStartStatus(context) == 2)
                    return true;
            }
            if (VendorSettingsHelper.getIgnoreBatteryOptimizationIntent(context) != null) {
                if (!VendorSettingsHelper.isIgnoringBatteryOptimizations(context))
                    return true;
            }
        }
        return false;
    }

    /**
     * Chooses the rows for the current source from the flags set in onCreate plus live status
     * reads, and builds each row without animation. It records whether any necessary or optional
     * row appeared, so the matching headers show, and the divider too when both kinds appear. It
     * ends with updatePositiveButton so the button matches the initial rows. On-screen order comes
     * from the layout, not from call order.
     */
    private void updateAllRows() {
        final Context context = ScreenLockUtils.getAppContext();

        boolean showNecessary = false;
        boolean showOptional = false;

        // For source 3 the overlay row appears only while overlays are not allowed. The positive
        // button also stays disabled under the same condition.
        if(source == 3) {
            if(!VendorSettingsHelper.canDrawOverlays(context)) {
                updateOverlayRow(false);
                showNecessary = true;
            }
            if(popupNeeded) {
                if(VendorSettingsHelper.getBackgroundStartStatus(context) != 0) {
                    updatePopupRow(false);
                    showNecessary = true;
                }
            }
            // The two auto-start checks on `isNotXiaomiDevice` are complementary, so at most one
            // auto-start group is used. The second call would return early anyway, because
            // `autoStartGroup` is already set.
            if(VendorSettingsHelper.isNotXiaomiDevice(context) && autoStartNeeded) {
                updateAutoStartNecessary();
                showNecessary = true;
            }
            // The boost-locked row has no status check and no pending refresh. Once shown, it
            // stays visible and clickable for the dialog's lifetime. Its text is formatted in the
            // default locale with the app name.
            if(VendorSettingsHelper.hasBoostLockedAppSetting(context)) {
                View progress = rootView.findViewById(R.id.boost_locked_group);
                progress.setVisibility(View.VISIBLE);
                String db = String.format(Locale.getDefault(), getString(R.string.mi_locked_app),
                        ScreenLockUtils.getAppName());
                TextView tv = progress.findViewById(R.id.text1);
                tv.setText(db);
                progress.setOnClickListener(view -> {
                    ScreenLockApplication.setLicensedFlag(true);
                    VendorSettingsHelper.launchBoostLockedAppSetting(context);
                });
                showNecessary = true;
            }

            // From Android R (API 30) the battery row counts as necessary; below that it is
            // optional. onResume makes the same split when choosing the refresh method.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(batteryNeeded && (!VendorSettingsHelper.isIgnoringBatteryOptimizations(context))) {
                    updateBatteryNecessary(false);
                    showNecessary = true;
                }
            } else {
                if(batteryNeeded && (!VendorSettingsHelper.isIgnoringBatteryOptimizations(context))) {
                    updateBatteryOptional(false);
                    showOptional = true;
                }
            }

            // The optional auto-start group is used only when isNotXiaomiDevice is false. This
            // places the row under the optional header instead of the necessary one.
            if(!VendorSettingsHelper.isNotXiaomiDevice(context) && autoStartNeeded) {
                updateAutoStartOptional();
                showOptional = true;
            }
        }

        // Source 5 follows source 3's layout without the overlay row. On Android Q (API 29) and
        // later it adds an accessibility row while the service is off.
        if (source == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ScreenLockUtils.isAccessibilityServiceEnabled()) {
                updateAccessibilityRow(false);
                showNecessary = true;
            }
            if (popupNeeded) {
                if(VendorSettingsHelper.getBackgroundStartStatus(context) != 0) {
                    updatePopupRow(false);
                    showNecessary = true;
                }
            }
            if(VendorSettingsHelper.isNotXiaomiDevice(context) && autoStartNeeded) {
                updateAutoStartNecessary();
                showNecessary = true;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(batteryNeeded && (!VendorSettingsHelper.isIgnoringBatteryOptimizations(context))) {
                    updateBatteryNecessary(false);
                    showNecessary = true;
                }
            } else {
                if(batteryNeeded && (!VendorSettingsHelper.isIgnoringBatteryOptimizations(context))) {
                    updateBatteryOptional(false);
                    showOptional = true;
                }
            }

            if(VendorSettingsHelper.hasBoostLockedAppSetting(context)) {
                View progress = rootView.findViewById(R.id.boost_locked_group);
                progress.setVisibility(View.VISIBLE);
                String db = String.format(Locale.getDefault(), getString(R.string.mi_locked_app),
                        ScreenLockUtils.getAppName());
                TextView tv = progress.findViewById(R.id.text1);
                tv.setText(db);
                progress.setOnClickListener(view -> {
                    ScreenLockApplication.setLicensedFlag(true);
                    VendorSettingsHelper.launchBoostLockedAppSetting(context);
                });
                showNecessary = true;
            }

            if(!VendorSettingsHelper.isNotXiaomiDevice(context) && autoStartNeeded) {
                updateAutoStartOptional();
                showOptional = true;
            }
        }

        if(source == 1) {
            if(shortcutNeeded) {
                // The row is left out only when both the status is 0 and launchIconChooser is
                // true. For example, status 0 without the chooser still shows the row with its
                // done icon.
                if((VendorSettingsHelper.getAddHomeShortcutPermission(context) != 0) || !this.launchIconChooser) {
                    updateShortcutRow(false);
                    showNecessary = true;
                }
            }
        }
        // Source 4 shows just the necessary auto-start row, whenever an auto-start setting exists.
        if(source == 4) {
            if(autoStartNeeded) {
                updateAutoStartNecessary();
                showNecessary = true;
            }
        }

        if(showNecessary)
            showNecessaryHeader();
        // The divider separates the two sections, so it appears only when both necessary and
        // optional rows exist.
        if(showOptional) {
            if(showNecessary)
                rootView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            showOptionalHeader();
        }
        updatePositiveButton();
    }

    /**
     * Sets up the necessary auto-start row once, and the early return keeps whichever auto-start
     * group was chosen first. The row has no status to show, so its listener stays for the
     * dialog's lifetime and a click schedules no refresh. The title text changes when isHuawei is
     * true.
     */
    private void updateAutoStartNecessary() {
        Context context = ScreenLockUtils.getAppContext();

        if (autoStartGroup != null)
            return;

        autoStartGroup = rootView.findViewById(R.id.auto_start_necessary_group);
        autoStartGroup.setVisibility(View.VISIBLE);

        TextView tvControl = autoStartGroup.findViewById(R.id.text1);
        if(VendorSettingsHelper.isHuawei(context))
            tvControl.setText(R.string.enable_auto_start_feature_huawei);
        else
            tvControl.setText(R.string.enable_auto_start_feature);

        tvControl = autoStartGroup.findViewById(R.id.text2);
        tvControl.setText(R.string.enable_auto_start_feature_description);

        autoStartGroup.setOnClickListener(v -> {
            ScreenLockApplication.setLicensedFlag(true);
            VendorSettingsHelper.launchAutoStartupSetting(context);
        });
    }

    /**
     * Same as updateAutoStartNecessary, but fills the optional auto-start group.
     */
    private void updateAutoStartOptional() {
        Context context = ScreenLockUtils.getAppContext();

        if (autoStartGroup != null)
            return;

        autoStartGroup = rootView.findViewById(R.id.auto_start_optional_group);
        autoStartGroup.setVisibility(View.VISIBLE);

        TextView tvControl = autoStartGroup.findViewById(R.id.text1);
        if(VendorSettingsHelper.isHuawei(context))
            tvControl.setText(R.string.enable_auto_start_feature_huawei);
        else
            tvControl.setText(R.string.enable_auto_start_feature);

        tvControl = autoStartGroup.findViewById(R.id.text2);
        tvControl.setText(R.string.enable_auto_start_feature_description);

        autoStartGroup.setOnClickListener(v -> {
            ScreenLockApplication.setLicensedFlag(true);
            VendorSettingsHelper.launchAutoStartupSetting(context);
        });
    }

    /**
     * Reads the arguments, then builds the content, buttons, need flags and rows, in that order.
     * updateAllRows depends on rootView and on every flag being set. With launchIconChooser the
     * buttons are cancel and next step. Otherwise source 4 gets cancel and next step, both of
     * which finish the activity; source 5 gets cancel and OK, where OK enables shake; every other
     * source gets only OK.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            source = getArguments().getInt("source", -1);
            this.launchIconChooser = getArguments().getBoolean("launch_icon_chooser", false);
        }

        final Activity activity = getActivity();
        // Inflated with no parent and handed to setContentView. All later row lookups go through
        // rootView.
        rootView = activity.getLayoutInflater().inflate(R.layout.floating_permission_request_setting, null);
        if (source == 4) {
            setTitleRes(R.string.msg_request_permission);
        } else {
            setTitleRes(R.string.manual_settings_description);
        }
        setContentView(rootView);

        if(this.launchIconChooser) {
            setNegativeButton(android.R.string.cancel, this::dismiss);
            setPositiveButton(R.string.next_step, () -> onNextStepClicked(activity));
        } else {
            if (source == 4) {
                setNegativeButton(android.R.string.cancel, () -> cancelAndFinish(activity));
                setPositiveButton(R.string.next_step, () -> openFloatingActivityAndFinish(activity));
            } else if (source == 5) {
                setNegativeButton(android.R.string.cancel, this::dismiss);
                setPositiveButton(android.R.string.ok, () -> enableShakeAndDismiss(activity));
            } else {
                setPositiveButton(android.R.string.ok, this::dismiss);
            }
        }

        // The need flags, and the popupEnabled and shortcutEnabled modes, are fixed here for the
        // dialog's lifetime. The individual row states are read again live on every update.
        if(source == 3) {
            autoStartNeeded = VendorSettingsHelper.hasAutoStartSetting(activity);
            batteryNeeded = VendorSettingsHelper.getIgnoreBatteryOptimizationIntent(activity) != null;

            popupNeeded = VendorSettingsHelper.hasXiaomiPermissionIntent(activity);
            // If getBackgroundStartStatus returns -1, popupEnabled is false, so the popup row
            // shows only its settings button.
            popupEnabled = VendorSettingsHelper.getBackgroundStartStatus(activity) != -1;
        } else if(source == 1) {
            shortcutNeeded = VendorSettingsHelper.hasVendorPermissionSetting(activity);
            shortcutEnabled = (VendorSettingsHelper.getAddHomeShortcutPermission(activity) != -1);
        } else if(source == 4) {
            autoStartNeeded = VendorSettingsHelper.hasAutoStartSetting(activity);
        } else if(source == 5) {
            autoStartNeeded = VendorSettingsHelper.hasAutoStartSetting(activity);
            batteryNeeded = VendorSettingsHelper.getIgnoreBatteryOptimizationIntent(activity) != null;

            popupNeeded = VendorSettingsHelper.hasXiaomiPermissionIntent(activity);
            popupEnabled = VendorSettingsHelper.getBackgroundStartStatus(activity) != -1;
        }

        updateAllRows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each pending flag is cleared before its refresh is posted, so a later resume without a new
     * click does not refresh again. The refreshes run 500 ms after resume. Each Handler is built
     * without a Looper, so it posts to the looper of the thread running onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(overlayPending) {
            overlayPending = false;
            new Handler().postDelayed(this::checkOverlayPermission, 500);
        }
        if(batteryPending) {
            batteryPending = false;
            // Uses the same SDK_INT split as updateAllRows, so the refresh targets the same
            // battery method that built the row.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                new Handler().postDelayed(this::refreshBatteryNecessary, 500);
            } else {
                new Handler().postDelayed(this::refreshBatteryOptional, 500);
            }
        }
        if(backgroundPopupPending) {
            backgroundPopupPending = false;
            new Handler().postDelayed(this::refreshPopup, 500);
        }
        if(shortcutPending) {
            shortcutPending = false;
            new Handler().postDelayed(this::refreshShortcut, 500);
        }
        if(popupRetryPending) {
            popupRetryPending = false;
            new Handler().postDelayed(this::refreshPopupDelayed, 500);
        }
        if(accessibilityPending) {
            accessibilityPending = false;
            new Handler().postDelayed(this::refreshAccessibilityDelayed, 500);
        }

        // Runs on every resume, even when nothing is pending, because the positive button depends
        // on live statuses that may have changed outside the dialog.
        updatePositiveButton();
    }

    /**
     * These wrappers serve as method references for postDelayed, and each redraws one row with
     * animation.
     */
    private void refreshPopupDelayed() {
        updatePopupRow(true);
    }

    private void refreshAccessibilityDelayed() { updateAccessibilityRow(true); }

    private void refreshPopup() {
        updatePopupRow(true);
    }

    private void refreshShortcut() {
        updateShortcutRow(true);
    }

    private void refreshBatteryOptional() {
        updateBatteryOptional(true);
    }

    private void refreshBatteryNecessary() {
        updateBatteryNecessary(true);
    }

    /**
     * Used by source 4's next step button when launchIconChooser is false. It launches
     * FloatingActionActivity, dismisses the dialog, then finishes the host activity.
     */
    private void openFloatingActivityAndFinish(Activity activity) {
        FloatingActionActivity.launch(activity);
        dismiss();
        activity.finish();
    }

    /**
     * Saves the shake setting through AppSettings, and lets MainSettingActivity refresh its shake
     * item when it is the host. It then calls ShakePhoneService.enableService and dismisses the
     * dialog.
     */
    private void enableShakeAndDismiss(Activity activity) {
        final AppSettings settings = AppSettings.getInstance();
        settings.setShakePhoneEnabled(true);
        if (activity instanceof MainSettingActivity) {
            ((MainSettingActivity) activity).updateShakeItemState();
        }
        ShakePhoneService.enableService(activity);
        dismiss();
    }

    /**
     * Backs source 4's cancel button, which also closes the host activity.
     */
    private void cancelAndFinish(Activity activity) {
        dismiss();
        activity.finish();
    }

    /**
     * Maps the source to a requestPermission code on MainSettingActivity: source 1 sends 1, source
     * 2 sends 3 and source 3 sends 2. Other sources, or any other host activity, make no request.
     * The dialog is dismissed in every case.
     */
    private void onNextStepClicked(Activity activity) {
        if(activity instanceof MainSettingActivity) {
            if (source == 1) {
                ((MainSettingActivity) activity).requestPermission(1);
            } else if(source == 2)
                ((MainSettingActivity) activity).requestPermission(3);
            else if(source == 3)
                ((MainSettingActivity) activity).requestPermission(2);
        }
        dismiss();
    }

    /**
     * The single follow-up check. Unlike checkOverlayPermission it schedules nothing further, so
     * one return from overlay settings leads to at most two checks. It returns early when
     * isDismissible() is true.
     */
    private void retryOverlayCheck() {
        if(this.isDismissible())
            return;
        updateOverlayRow(true);
    }

    /**
     * The first check runs 500 ms after resume. If the permission still reads as off, one retry
     * runs 2000 ms later: for a resume at 0 ms, the checks happen at 500 ms and at 2500 ms. It
     * returns early when isDismissible() is true.
     */
    private void checkOverlayPermission() {
        if(this.isDismissible())
            return;

        boolean success = updateOverlayRow(true);
        if (!success) {
            new Handler().postDelayed(this::retryOverlayCheck, 2000);
        }
    }
}
