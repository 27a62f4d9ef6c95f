/*
 * Builds a settings screen as a ListView whose rows are driven by an ordered list of string keys.
 * onCreate fills the key list, SettingsListAdapter inflates one row per key and tags the row with
 * that key, and onSettingItemClick dispatches on the tapped row's tag. Most switches follow one
 * pattern: turning a switch off happens at once and is saved, turning it on opens a dialog, and
 * the public refresh methods later re-read the stored value and resync the row. Animation,
 * vibration and sound flags live in SettingsPrefs and are mirrored in fields; the other switches
 * live in AppSettings or in the launcher component state. Rows are found with
 * listView.findViewWithTag, so a change only reaches a row that is currently attached to the list.
 */
package com.welsaro.screenlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nightonke.jellytogglebutton.JellyToggleButton;
import com.welsaro.base.SettingsPrefs;
import com.welsaro.base.VendorSettingsHelper;
import com.welsaro.base.badge.BadgeInfo;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.LocaleUtil;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.ProximitySensorController;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.MessageDialogFragment;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlock.widget.SimiRadioBox;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Key strings in items serve three purposes: they are row tags, they are the dispatch keys in
 * getView and isEnabled, and they are the keys matched in onSettingItemClick. A new row therefore
 * needs the same key in all of these places, and a switch row also needs a findViewWithTag lookup
 * with that key.
 */
@SuppressLint("Registered")
public class AdvancedSettingActivity extends BaseActivity {

    private static final String TAG = AdvancedSettingActivity.class.getSimpleName();
    /**
     * Set to null in onDestroy. The refresh methods and the delayed launcher-lock callbacks check
     * it, so they skip row updates once the screen is gone.
     */
    protected ListView listView;
    /**
     * Assigned in onCreate. setSimiLabVisible does nothing while it is still null.
     */
    protected SettingsListAdapter adapter;
    /**
     * Store named "Settings" that holds AnimationEnabled, VibrateEnabled and SoundEffectEnabled.
     * It is created in onCreate, so every method that reads or writes it must run after that.
     */
    private SettingsPrefs settings;
    /**
     * The three flags mirror the stored prefs, and getView and the bind methods read these fields
     * rather than the store. Their initial true values are replaced in onCreate (defaults false,
     * true and false) before any row is built.
     */
    private boolean animationEnabled = true;
    private boolean vibrateEnabled = true;
    private boolean soundEffectEnabled = true;
    /**
     * Ordered row keys; a key's index here is its adapter position. SIMI_LAB is the only key
     * inserted after onCreate.
     */
    private final List<String> items = new ArrayList<>();
    private final AdapterView.OnItemClickListener onItemClickListener = this::onSettingItemClick;
    /**
     * The count lives only in this activity instance and is never saved, so it starts again at
     * zero whenever the activity is recreated.
     */
    private int clickCount = 0; // Click 6 times on Update New Version to show Simi Lab
    /**
     * These three dialogs are created on first use and reused on later opens. The language and
     * proximity dialogs are instead built fresh on each call.
     */
    private SoundEffectDialog soundDialog;
    private AnimationSettingDialog animationDialog;
    private VibrateDurationDialog vibrateDialog;
    /**
     * Requests storage permissions in showSoundDialog; onRequestPermissionsResult hands all
     * results to it.
     */
    private PermissionRequester permissionHelper;

    /**
     * Shows the setting button beside the animation switch only while animationEnabled is true,
     * and wires it to the animation dialog. Clearing the listener when hiding leaves a gone button
     * with no action. A null row, or a layout without the button, is ignored.
     */
    private void bindAnimationButton(View row) {
        if (row == null) {
            return;
        }

        ImageView button = row.findViewById(R.id.setting_btn);
        if (button != null) {
            if (animationEnabled) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this::onAnimationButtonClick);
            } else {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
            }
        }
    }

    /**
     * Reads the flag from AppSettings on every call rather than from a field. After
     * toggleSameSettingsForAll flips the stored value, this redraws the checkbox from the new
     * value. animate is true only for that user toggle and false while getView builds the row.
     */
    private void bindSameSettingsRow(View row, boolean animate) {
        boolean sameToAll = AppSettings.getInstance().isBoomMenuSettingsForAll();

        if (animate) {
            ((SLCheckBox) row.findViewById(R.id.checkbox)).setChecked(sameToAll);
        } else {
            ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(sameToAll);
        }

        // A row layout may lack a badge view, hence the null check. Visibility follows BadgeInfo
        // for the same key that onCreate marks as viewed.
        if (row.findViewById(R.id.badge) != null) {
            boolean show_badge_for_all = BadgeInfo.isShowBadge(row.getContext(), "BADGE_LIST_BOOM_MENU_SETTINGS_FOR_ALL");
            row.findViewById(R.id.badge).setVisibility(show_badge_for_all ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The switch counts as on only when the flip cover type equals 1. toggleFlipCover writes -1
     * when disabling, and every value other than 1 shows the switch off with its setting button
     * hidden.
     */
    private void bindFlipCoverRow(View row) {
        if (row == null) {
            return;
        }

        boolean flipMode = AppSettings.getInstance().getFlipCoverType() == 1;
        ImageView button = row.findViewById(R.id.setting_btn);
        button.setVisibility(flipMode ? View.VISIBLE : View.GONE);
        if (flipMode) {
            button.setOnClickListener(this::onFlipCoverButtonClick);
        }
        SLCheckBox checkBox = row.findViewById(R.id.checkbox);
        checkBox.setCheckedNoAnimation(flipMode);
    }

    /**
     * Listener that refreshAirGestureLockRow sets on the setting button; it opens the same dialog
     * as onAirGestureLockButtonClick.
     */
    private void onAirGestureLockItemClick(View v) {
        showAirGestureLockDialog();
    }

    /**
     * The second text line shows the current language name from LocaleUtil. It only changes when
     * the row is rebuilt, since picking a language finishes the activity.
     */
    private void bindLanguageRow(View row) {
        if (row == null) {
            return;
        }

        TextView text2 = row.findViewById(R.id.text2);
        text2.setText(LocaleUtil.getCurrentLanguageName(AdvancedSettingActivity.this));
    }

    /**
     * The checkbox state comes from whether the launcher component is enabled at bind time, not
     * from a stored preference.
     */
    private void bindLauncherLockRow(View row) {
        if (row == null) {
            return;
        }

        row.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
        ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(ScreenLockUtils.isLauncherComponentEnabled());
    }

    /**
     * Listener that refreshAirGestureWakeUpRow sets on the setting button; it opens the wake-up
     * dialog.
     */
    private void onAirGestureWakeUpItemClick(View v) {
        showAirGestureWakeUpDialog();
    }

    /**
     * Binds the update-notification switch from AppSettings. The animate flag follows the same
     * rule as in bindSameSettingsRow.
     */
    private void bindNewVersionRow(View row, boolean animate) {
        boolean checked = AppSettings.getInstance().isNewVersionNotification();

        if (animate) {
            ((SLCheckBox) row.findViewById(R.id.checkbox)).setChecked(checked);
        } else {
            ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(checked);
        }
    }

    /**
     * The setting button appears only while air gesture lock is enabled. When disabled the button
     * is gone, so the listener it may still hold cannot fire.
     */
    private void bindAirGestureLockRow(View row) {
        if (row == null) {
            return;
        }

        boolean airGestureLock = AppSettings.getInstance().isAirGestureLockEnabled();
        ImageView button = row.findViewById(R.id.setting_btn);
        if (airGestureLock) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this::onAirGestureLockButtonClick);
        } else {
            button.setVisibility(View.GONE);
        }
        View badge = row.findViewById(R.id.badge);
        ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(airGestureLock);
    }

    /**
     * Listener that refreshFlipCoverRow sets on the setting button; it opens the flip cover
     * dialog.
     */
    private void onFlipCoverItemClick(View v) {
        showFlipCoverDialog();
    }

    /**
     * Uses the same layout handling as the lock row, except that a badge, when the layout has one,
     * is always hidden for this row.
     */
    private void bindAirGestureWakeUpRow(View row) {
        if (row == null) {
            return;
        }

        boolean airGestureEnabled = AppSettings.getInstance().isAirGestureEnabled();
        ImageView button = row.findViewById(R.id.setting_btn);
        if (airGestureEnabled) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this::onAirGestureWakeUpButtonClick);
        } else {
            button.setVisibility(View.GONE);
        }

        if (row.findViewById(R.id.badge) != null) {
            row.findViewById(R.id.badge).setVisibility(View.GONE);
        }

        ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(airGestureEnabled);
    }

    /**
     * Same pattern as bindAnimationButton, driven by soundEffectEnabled and opening the sound
     * dialog.
     */
    private void bindSoundEffectRow(View row) {
        if (row == null) {
            return;
        }

        ImageView button = row.findViewById(R.id.setting_btn);
        if (button != null) {
            if (soundEffectEnabled) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this::onSoundEffectButtonClick);
            } else {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
            }
        }
    }

    /**
     * Dispatches on the row's tag string, which getView sets; a view without a String tag is
     * ignored. For VIBRATE, ANIMATION and SOUND_EFFECT the tapped row's setting button is rebound
     * right after the toggle, so turning one off hides its button at once. Turning one on only
     * opens a dialog and leaves the flag and button unchanged here. A key with no branch, such as
     * AD_SPACE, does nothing.
     */
    private void onSettingItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag();
        if (!(tag instanceof String)) {
            return;
        }
        String key = (String) tag;

        if (key.equalsIgnoreCase("VIBRATE")) {
            toggleVibrate();
            bindVibrateRow(view);
        } else if (key.equalsIgnoreCase("SCREENSHOT_SETTINGS")) {
            openScreenshotSettings();
        } else if (key.equalsIgnoreCase("SCREEN_RECORDER_SETTINGS")) {
            openScreenRecorderSettings();
        } else if (key.equalsIgnoreCase("BLOCK_SCREEN_SETTINGS")) {
            openBlockScreenSettings();
        } else if (key.equalsIgnoreCase("ANIMATION")) {
            toggleAnimation();
            bindAnimationButton(view);
        } else if (key.equalsIgnoreCase("SOUND_EFFECT")) {
            toggleSoundEffect();
            bindSoundEffectRow(view);
        } else if (key.equalsIgnoreCase("CHANGE_LANGUAGE")) {
            showLanguageDialog();
        } else if (key.equalsIgnoreCase("LAUNCHER_LOCK")) {
            toggleLauncherLock();
        } else if (key.equalsIgnoreCase("AIR_GESTURE_TO_WAKE_UP")) {
            toggleAirGestureToWakeUp();
        } else if (key.equalsIgnoreCase("AIR_GESTURE_TO_LOCK")) {
            toggleAirGestureToLock();
        } else if (key.equalsIgnoreCase("LIST_ITEM_BOOM_MENU_SETTINGS_FOR_ALL")) {
            toggleSameSettingsForAll();
        } else if (key.equalsIgnoreCase("NEW_VERSION_UPDATE_NOTIFICATION")) {
            toggleNewVersionNotification();
        } else if (key.equalsIgnoreCase("HEADER_FLIP_COVER")) {
            toggleFlipCover();
        } else if (key.equalsIgnoreCase("SIMI_LAB")) {
            // This branch is only reachable after setSimiLabVisible has inserted the row.
            SimiLabActivity.start(this);
        }
    }

    /**
     * Same pattern as bindAnimationButton, driven by vibrateEnabled and opening the vibrate
     * dialog.
     */
    private void bindVibrateRow(View row) {
        if (row == null) {
            return;
        }

        ImageView button = row.findViewById(R.id.setting_btn);
        if (button != null) {
            if (vibrateEnabled) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this::onVibrateButtonClick);
            } else {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
            }
        }
    }

    /**
     * Runs 7 seconds after the launcher lock is disabled, using the checkbox captured when the
     * toggle started. The checkbox is only unchecked if the list still exists and still holds a
     * LAUNCHER_LOCK row. The progress indicator is cleared and the toast shown in either case.
     */
    private void onLauncherLockRemoveDone(SLCheckBox checkBox) {
        showProgress(false);
        if (listView != null && listView.findViewWithTag("LAUNCHER_LOCK") != null) {
            checkBox.setChecked(false);
        }
        ScreenLockUtils.showShortToast(getString(R.string.msg_remove_lock_button_from_launcher));
    }

    /**
     * which is an index into the SparseArray; this is valid because showLanguageDialog filled the
     * names by iterating valueAt in the same order. After the locale is set, the floating shortcut
     * service is stopped and the shortcut rebuilt, and the proximity and shake services are
     * enabled again if they are in use. All of these restarts happen after the new locale is in
     * place. A local broadcast then announces the CHANGE_LANGUAGE action, and the activity
     * finishes instead of redrawing its rows.
     */
    private void onLanguageSelected(SparseArray<LocaleUtil.LocaleEntry> map, MessageDialogFragment dialog, View view, int which) {
        LocaleUtil.LocaleEntry entry = map.valueAt(which);
        LocaleUtil.setLocale(AdvancedSettingActivity.this, entry.locale);
        boolean isFloatingMode = AppSettings.getInstance().isFloatingShortcutEnabled();
        if (isFloatingMode) {
            stopService(new Intent(AdvancedSettingActivity.this, FloatingShortcutService.class));
            ScreenLockUtils.updateFloatingShortcut(AdvancedSettingActivity.this, isFloatingMode, IconRepository.getIconInfo(2));
        }
        if (ProximityService.isMonitoringNeeded()) {
            ProximityService.enableService(AdvancedSettingActivity.this);
        }
        if (AppSettings.getInstance().isShakePhoneEnabled()) {
            ShakePhoneService.enableService(AdvancedSettingActivity.this);
        }

        LocalBroadcastManager.getInstance(AdvancedSettingActivity.this).sendBroadcast(new Intent("com.welsaro.screenlock.AdvancedSettingActivity.action.CHANGE_LANGUAGE"));

        // Dismissing with state loss allowed avoids the exception a plain dismiss throws once the
        // host's state has been saved.
        dialog.dismissAllowingStateLoss();
        finish();
    }

    /**
     * Counterpart of onLauncherLockRemoveDone, but it looks the row up again when the callback
     * runs. It returns early, skipping the toast, if the row has no checkbox; the progress
     * indicator has already been hidden by then.
     */
    private void onLauncherLockAddDone() {
        showProgress(false);
        if (listView != null && listView.findViewWithTag("LAUNCHER_LOCK") != null) {
            JellyToggleButton checkbox = listView.findViewWithTag("LAUNCHER_LOCK").findViewById(R.id.checkbox);
            if (checkbox == null) {
                return;
            }
            checkbox.setChecked(true);
        }
        ScreenLockUtils.showShortToast(getString(R.string.msg_add_lock_button_to_launcher));
    }

    /**
     * The on-demand button opens the same dialog as switching animation on.
     */
    private void onAnimationButtonClick(View v) {
        showAnimationDialog();
    }

    private void onFlipCoverButtonClick(View v) {
        showFlipCoverDialog();
    }

    private void onAirGestureLockButtonClick(View v) {
        showAirGestureLockDialog();
    }

    private void onAirGestureWakeUpButtonClick(View v) {
        showAirGestureWakeUpDialog();
    }

    /**
     * The button goes through showSoundDialog, so the same permission checks apply as when
     * switching sound on.
     */
    private void onSoundEffectButtonClick(View v) {
        showSoundDialog();
    }

    private void onVibrateButtonClick(View v) {
        showVibrateDialog();
    }

    /**
     * Static entry point usable from any Context. NEW_TASK lets a non-activity context start it,
     * and CLEAR_TOP closes activities above an existing instance. The fade transition is applied
     * only when the caller is an Activity, since overridePendingTransition belongs to Activity.
     */
    public static void openAdvancedSettingVariant(Context context) {
        Intent i = new Intent(context, AdvancedSettingVariantActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Returns early while the activity is finishing. When on, it clears the field, unchecks the
     * switch and saves. When off, it only opens the animation dialog; the field, store and
     * checkbox are left as they are.
     */
    private void toggleAnimation() {
        if (isFinishing()) {
            return;
        }

        JellyToggleButton checkbox = listView.findViewWithTag("ANIMATION").findViewById(R.id.checkbox);
        if (checkbox == null) {
            return;
        }

        boolean checked = checkbox.isChecked();
        if (checked) { // Tắt hiệu ứng
            animationEnabled = false;
            checkbox.setChecked(false);
            // Lưu cài đặt Animation
            settings.putBoolean("AnimationEnabled", animationEnabled);
        } else { // Bật hiệu ứng (Mở Dialog để người dùng chọn kiểu hiệu ứng)
            showAnimationDialog();
        }
    }

    /**
     * The direction is taken from the row's current checkbox state, not from AppSettings. The
     * method returns quietly when the row is not attached.
     */
    protected void toggleAirGestureToLock() {
        View row = listView.findViewWithTag("AIR_GESTURE_TO_LOCK");
        if (row == null) {
            return;
        }

        JellyToggleButton checkbox = row.findViewById(R.id.checkbox);
        if (checkbox == null) {
            return;
        }

        // Toggle checkbox
        boolean checked = checkbox.isChecked();
        if (checked) { // Disable Air Gesture to lock
            checkbox.setChecked(false);
            row.findViewById(R.id.setting_btn).setVisibility(View.GONE);

            // The setting is cleared before isMonitoringNeeded is queried, so the query runs with
            // this feature already off. The proximity service is disabled only when the query
            // returns false.
            AppSettings.getInstance().setAirGestureLockEnabled(false);
            // Disable Proximity monitor service
            if (!ProximityService.isMonitoringNeeded()) {
                ProximityService.disableService(this);
            }
        } else { // Enable Air Gesture to lock
            showAirGestureLockDialog();
        }
    }

    /**
     * Same shape as toggleAirGestureToLock for the flip cover. Off is stored as type -1; on goes
     * through the flip cover dialog, which is built with type 2.
     */
    protected void toggleFlipCover() {
        View row = listView.findViewWithTag("HEADER_FLIP_COVER");
        if (row == null) {
            return;
        }

        JellyToggleButton checkbox = row.findViewById(R.id.checkbox);
        if (checkbox == null) {
            return;
        }

        // Toggle checkbox
        boolean checked = checkbox.isChecked();
        if (checked) { // Disable Flip Cover feature
            checkbox.setChecked(false);
            row.findViewById(R.id.setting_btn).setVisibility(View.GONE);

            AppSettings.getInstance().setFlipCoverType(-1);
            // Disable Proximity monitor service
            if (!ProximityService.isMonitoringNeeded()) {
                ProximityService.disableService(this);
            }
        } else { // Enable Flip Cover feature
            showFlipCoverDialog();
        }
    }

    /**
     * Flips the value in AppSettings and rebinds the row from it, so the switch shows the stored
     * state. The first lookup makes the method do nothing when the row is not attached.
     */
    protected void toggleSameSettingsForAll() {
        if (listView.findViewWithTag("LIST_ITEM_BOOM_MENU_SETTINGS_FOR_ALL") == null) {
            return;
        }

        View row = listView.findViewWithTag("LIST_ITEM_BOOM_MENU_SETTINGS_FOR_ALL");
        if (row != null) {
            boolean sameToAll = AppSettings.getInstance().isBoomMenuSettingsForAll();
            AppSettings.getInstance().setBoomMenuSettingsForAll(!sameToAll);
            bindSameSettingsRow(row, true);
        }
    }

    /**
     * When the row is not attached the method returns before the counter changes, so only taps on
     * a visible row count.
     */
    protected void toggleNewVersionNotification() {
        if (listView.findViewWithTag("NEW_VERSION_UPDATE_NOTIFICATION") == null) {
            return;
        }

        View row = listView.findViewWithTag("NEW_VERSION_UPDATE_NOTIFICATION");
        if (row != null) {
            boolean showUpdate = AppSettings.getInstance().isNewVersionNotification();
            AppSettings.getInstance().setNewVersionNotification(!showUpdate);
            bindNewVersionRow(row, true);
        }

        // Example: six taps flip the switch six times, leaving it as it began. The sixth tap
        // resets the count to 0 and inserts SIMI_LAB. The next run of six finds SIMI_LAB already
        // present and changes nothing.
        clickCount++;
        if (clickCount >= 6) {
            clickCount = 0;
            setSimiLabVisible(true);
        }
    }

    /**
     * The checkbox state decides the direction. Disabling turns the component off at once, then
     * shows progress for 7 seconds (7 * 1000 ms) before onLauncherLockRemoveDone updates the row.
     * The Handler posts to the looper of the thread handling the click.
     */
    private void toggleLauncherLock() {
        SLCheckBox checkbox = (SLCheckBox) listView.findViewWithTag("LAUNCHER_LOCK").findViewById(R.id.checkbox);
        if (checkbox == null) {
            return;
        }

        boolean checked = checkbox.isChecked();
        if (checked) { // Disable
            ScreenLockUtils.setLauncherLockScreenEnabled(false);
            showProgress(true);
            new Handler().postDelayed(() -> onLauncherLockRemoveDone(checkbox), 7 * 1000);
        } else { // Enable
            enableLauncherLockButton();
        }
    }

    /**
     * Enables the component, shows progress, and after the same 7 second wait lets
     * onLauncherLockAddDone check the row and show the confirmation toast.
     */
    protected void enableLauncherLockButton() {
        // Enable Launcher Lock Shortcut
        ScreenLockUtils.setLauncherLockScreenEnabled(true);

        showProgress(true);
        new Handler().postDelayed(() -> {
            onLauncherLockAddDone();
        }, 7 * 1000);
    }

    /**
     * Same off/on rule as toggleAnimation, for the sound flag stored under SoundEffectEnabled.
     */
    private void toggleSoundEffect() {
        JellyToggleButton checkbox = listView.findViewWithTag("SOUND_EFFECT").findViewById(R.id.checkbox);
        if (checkbox == null) {
            return;
        }

        boolean checked = checkbox.isChecked();
        if (checked) { // Tắt hiệu ứng âm thanh khi dùng Ứng dụng
            soundEffectEnabled = false;
            checkbox.setChecked(false);
            // Lưu cài đặt hiệu ứng âm thanh
            settings.putBoolean("SoundEffectEnabled", soundEffectEnabled);
        } else { // Bật hiệu ứng âm thanh (Mở Dialog để người dùng chọn kiểu hiệu ứng)
            showSoundDialog();
        }
    }

    /**
     * Inserts SIMI_LAB at the index CHANGE_LANGUAGE holds, so it lands directly above the language
     * row; nothing is inserted if CHANGE_LANGUAGE is absent. Example: with 18 keys and
     * CHANGE_LANGUAGE at 16, SIMI_LAB takes 16 and the language row moves to 17. The contains
     * checks keep the key from appearing twice, and the adapter is only notified when the list
     * changed.
     */
    private void setSimiLabVisible(boolean isVisible) {
        if (adapter == null) {
            return;
        }

        boolean change = false;
        if (isVisible) {
            if (!items.contains("SIMI_LAB")) {
                int position = items.indexOf("CHANGE_LANGUAGE");
                if (position >= 0) {
                    items.add(position, "SIMI_LAB");
                    change = true;
                }
            }
        } else {
            if (items.contains("SIMI_LAB")) {
                items.remove("SIMI_LAB");
                change = true;
            }
        }

        if (change) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resyncs the flip cover row with AppSettings. setChecked is called only when the states
     * differ, so a switch that already matches is not animated again. Unlike bindFlipCoverRow,
     * this also clears the button listener when the button is hidden.
     */
    public void refreshFlipCoverRow() {
        if (listView == null) {
            return;
        }

        View row = listView.findViewWithTag("HEADER_FLIP_COVER");
        if (row == null) {
            return;
        }

        boolean flipMode = AppSettings.getInstance().getFlipCoverType() == 1;
        JellyToggleButton checkBox = row.findViewById(R.id.checkbox);
        if (checkBox.isChecked() != flipMode) {
            checkBox.setChecked(flipMode);
        }
        if (flipMode) {
            row.findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);
            row.findViewById(R.id.setting_btn).setOnClickListener(this::onFlipCoverItemClick);
        } else {
            row.findViewById(R.id.setting_btn).setVisibility(View.GONE);
            row.findViewById(R.id.setting_btn).setOnClickListener(null);
        }
    }

    /**
     * Same resync as refreshFlipCoverRow, for the air gesture lock setting.
     */
    public void refreshAirGestureLockRow() {
        if (listView == null) {
            return;
        }

        View row = listView.findViewWithTag("AIR_GESTURE_TO_LOCK");
        if (row == null) {
            return;
        }

        boolean isAirGestureLockEnabled = AppSettings.getInstance().isAirGestureLockEnabled();
        JellyToggleButton checkBox = row.findViewById(R.id.checkbox);
        if (checkBox.isChecked() != isAirGestureLockEnabled) {
            checkBox.setChecked(isAirGestureLockEnabled);
        }
        if (isAirGestureLockEnabled) {
            row.findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);
            row.findViewById(R.id.setting_btn).setOnClickListener(this::onAirGestureLockItemClick);
        } else {
            row.findViewById(R.id.setting_btn).setVisibility(View.GONE);
            row.findViewById(R.id.setting_btn).setOnClickListener(null);
        }
    }

    /**
     * Same resync as refreshFlipCoverRow, for the air gesture wake-up setting.
     */
    public void refreshAirGestureWakeUpRow() {
        if (listView == null) {
            return;
        }

        View row = listView.findViewWithTag("AIR_GESTURE_TO_WAKE_UP");
        if (row == null) {
            return;
        }

        boolean isAirGestureEnabled = AppSettings.getInstance().isAirGestureEnabled();
        JellyToggleButton checkBox = row.findViewById(R.id.checkbox);
        if (checkBox.isChecked() != isAirGestureEnabled) {
            checkBox.setChecked(isAirGestureEnabled);
        }
        if (isAirGestureEnabled) {
            row.findViewById(R.id.setting_btn).setVisibility(View.VISIBLE);
            row.findViewById(R.id.setting_btn).setOnClickListener(this::onAirGestureWakeUpItemClick);
        } else {
            row.findViewById(R.id.setting_btn).setVisibility(View.GONE);
            row.findViewById(R.id.setting_btn).setOnClickListener(null);
        }
    }

    /**
     * Re-reads AnimationEnabled (default false) into the field before rebinding, so the field, the
     * switch and the button agree with the store. If the row is not attached, the field is left
     * unchanged.
     */
    public void refreshAnimationRow() {
        if (listView == null || listView.findViewWithTag("ANIMATION") == null) {
            return;
        }

        animationEnabled = settings.getBoolean("AnimationEnabled", false);
        View row = listView.findViewWithTag("ANIMATION");
        if (row != null) {
            SLCheckBox checkbox = row.findViewById(R.id.checkbox);
            checkbox.setChecked(animationEnabled);
            bindAnimationButton(row);
        }
    }

    /**
     * Unlike refreshAnimationRow, the field is updated even when the row is not attached, so the
     * next getView uses the new value.
     */
    public void refreshSoundEffectRow() {
        if (listView == null) {
            return;
        }

        // Lấy cài đặt SOUND_EFFECT_ENABLED
        soundEffectEnabled = settings.getBoolean("SoundEffectEnabled", false);

        View row = listView.findViewWithTag("SOUND_EFFECT");
        if (row != null) {
            SLCheckBox checkbox = row.findViewById(R.id.checkbox);
            checkbox.setChecked(soundEffectEnabled);
            bindSoundEffectRow(row);
        }
    }

    /**
     * Same as refreshSoundEffectRow for vibration, with a stored default of true.
     */
    public void refreshVibrateRow() {
        if (listView == null) {
            return;
        }

        // Lấy cài đặt VIBRATE_ENABLED
        vibrateEnabled = settings.getBoolean("VibrateEnabled", true);

        View row = listView.findViewWithTag("VIBRATE");
        if (row != null) {
            SLCheckBox checkbox = row.findViewById(R.id.checkbox);
            checkbox.setChecked(vibrateEnabled);
            bindVibrateRow(row);
        }
    }

    /**
     * Fixed screen name supplied to BaseActivity.
     */
    @Override
    protected String getScreenName() {
        return "AdvancedSetting";
    }

    /**
     * Fully qualified to avoid a clash with this package's own BaseActivity.
     */
    protected void openScreenRecorderSettings() {
        com.welsaro.screenlock.screenrecorder.BaseActivity.start(this);
    }

    protected void openScreenshotSettings() {
        AdvancedScreenCaptureSettingActivity.launch(this);
    }

    /**
     * Called about 5 ms after each row is built, with that row's key. It does nothing in this
     * class.
     */
    protected void onItemShown(String item) {

    }

    /**
     * Same shape as toggleAirGestureToLock. Off clears the wake-up flag and may stop the proximity
     * service; on opens the wake-up dialog, which is built with type 1.
     */
    protected void toggleAirGestureToWakeUp() {
        View row = listView.findViewWithTag("AIR_GESTURE_TO_WAKE_UP");
        if (row == null) {
            return;
        }

        JellyToggleButton checkbox = row.findViewById(R.id.checkbox);
        if (checkbox == null) {
            return;
        }

        // Toggle checkbox
        boolean checked = checkbox.isChecked();
        if (checked) { // Disable air gesture to wake up
            checkbox.setChecked(false);
            row.findViewById(R.id.setting_btn).setVisibility(View.GONE);

            AppSettings.getInstance().setAirGestureEnabled(false);

            // Disable Proximity monitor service
            if (!ProximityService.isMonitoringNeeded()) {
                ProximityService.disableService(this);
            }
        } else { // Enable air gesture to wake up
            showAirGestureWakeUpDialog();
        }
    }

    protected void openBlockScreenSettings() {
        AdvancedSettingActivity2.launchActivity(this);
    }

    /**
     * Settings and the three flags are loaded before the adapter is attached, because getView
     * reads them. AD_SPACE and NEW_VERSION_UPDATE_NOTIFICATION are added only when
     * ScreenLockUtils.isAlwaysAllowed() is false. BLOCK_SCREEN_SETTINGS needs API 19 or later, and
     * the screenshot and recorder rows need API 21 or later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_advanced_setting);

        // Lấy cài đặt hiệu ứng và âm thanh hiện tại
        settings = new SettingsPrefs(this, "Settings");
        animationEnabled = settings.getBoolean("AnimationEnabled", false);
        vibrateEnabled = settings.getBoolean("VibrateEnabled", true);
        soundEffectEnabled = settings.getBoolean("SoundEffectEnabled", false);

        listView = findViewById(R.id.listview);

        if (!ScreenLockUtils.isAlwaysAllowed()) {
            items.add("AD_SPACE");
        }

        items.add("HEADER_LOCK_SETTINGS");
        items.add("ANIMATION");
        items.add("VIBRATE");
        items.add("SOUND_EFFECT");
        items.add("LAUNCHER_LOCK");
        items.add("AIR_GESTURE_TO_LOCK");

        items.add("HEADER_UNLOCK_SETTINGS");
        items.add("AIR_GESTURE_TO_WAKE_UP");
        items.add("HEADER_OTHER_SETTINGS");
        items.add("HEADER_FLIP_COVER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            items.add("BLOCK_SCREEN_SETTINGS");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add("SCREENSHOT_SETTINGS");
            items.add("SCREEN_RECORDER_SETTINGS");
        }
        items.add("LIST_ITEM_BOOM_MENU_SETTINGS_FOR_ALL");
        if (!ScreenLockUtils.isAlwaysAllowed()) {
            items.add("NEW_VERSION_UPDATE_NOTIFICATION");
        }
        // SIMI_LAB may later be inserted just above this key.
        items.add("CHANGE_LANGUAGE");

        // Stays last; isEnabled treats it as disabled, so the row above it gets a bottom
        // background.
        items.add("FAKE_ITEM_END");

        adapter = new SettingsListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);

        // Created after the adapter. showSoundDialog and onRequestPermissionsResult rely on it.
        permissionHelper = new PermissionRequester(this);

        // Marks both badge keys as viewed each time the screen opens. The same keys decide badge
        // visibility in bindSameSettingsRow and on the recorder row.
        BadgeInfo.viewBadge(AdvancedSettingActivity.this, "BADGE_LIST_BOOM_MENU_SETTINGS_FOR_ALL");
        BadgeInfo.viewBadge(AdvancedSettingActivity.this, "BADGE_LIST_SCREEN_RECORDER_SETTINGS");
    }

    /**
     * Detaching the adapter and clearing listView lets the delayed launcher callbacks and the
     * refresh methods find null and skip row work after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Results reach the permission helper before the superclass sees them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The up arrow enabled in onCreate behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Same off/on rule as toggleAnimation. Turning on leaves vibrateEnabled false until
     * refreshVibrateRow re-reads the store.
     */
    protected void toggleVibrate() {
        if (listView.findViewWithTag("VIBRATE") == null) {
            return;
        }

        JellyToggleButton checkbox = listView.findViewWithTag("VIBRATE").findViewById(R.id.checkbox);
        if (checkbox == null) {
            return;
        }

        boolean checked = checkbox.isChecked();
        if (checked) { // Turn vibrate off
            vibrateEnabled = false;
            checkbox.setChecked(false);
            // Save new vibrate settings
            settings.putBoolean("VibrateEnabled", vibrateEnabled);
        } else { // Turn vibrate on
            showVibrateDialog();
        }
    }

    /**
     * Each call builds a new dialog of type 3 under the air-gesture-lock tag. The flip cover and
     * wake-up dialogs use types 2 and 1.
     */
    protected void showAirGestureLockDialog() {
        ProximityWakeupSettingDialog fragment = new ProximityWakeupSettingDialog();
        fragment.setType(3);
        fragment.show(getFragmentManager(), "ProximityWakeupSettingDialogFragment - TYPE_AIR_GESTURE_LOCK");
    }

    protected void showAirGestureWakeUpDialog() {
        ProximityWakeupSettingDialog fragment = new ProximityWakeupSettingDialog();
        fragment.setType(1);
        fragment.show(getFragmentManager(), "ProximityWakeupSettingDialogFragment - TYPE_AIR_GESTURE_WAKE_UP");
    }

    protected void showAnimationDialog() {
        // The cached instance is reused, so settings held in it carry over between openings within
        // this activity.
        if (animationDialog == null) {
            animationDialog = new AnimationSettingDialog();
        }
        animationDialog.show(getFragmentManager(), "AnimationSettingDialogFragment");
    }

    /**
     * Builds language names from LocaleUtil's table and preselects the one whose display name
     * matches the current language name, ignoring case. With no match, currSelection stays -1 and
     * no radio box is checked. A tap calls onLanguageSelected with the row index.
     */
    protected void showLanguageDialog() {
        MessageDialogFragment fragment = new MessageDialogFragment();

        fragment.setCancelable(true);

        SparseArray<LocaleUtil.LocaleEntry> localeMap = LocaleUtil.buildLocaleTable(this);
        String currLanguageName = LocaleUtil.getCurrentLanguageName(this);
        String[] languages = new String[localeMap.size()];
        int currSelection = -1;
        for (int i = 0; i < localeMap.size(); i++) {
            languages[i] = localeMap.valueAt(i).displayName;
            if (languages[i].equalsIgnoreCase(currLanguageName)) {
                currSelection = i;
            }
        }

        // This local variable shadows the listView field, which still refers to the settings list.
        ListView listView = (ListView) getLayoutInflater()
                .inflate(R.layout.listview, null, false);
        listView.setAdapter(new LanguageListAdapter(this, currSelection, languages,
                (view, which) -> onLanguageSelected(localeMap, fragment, view, which)));
        fragment.setCustomView(listView);

        // Show Dialog
        fragment.show(getFragmentManager(), "language list");
    }

    protected void showFlipCoverDialog() {
        ProximityWakeupSettingDialog fragment = new ProximityWakeupSettingDialog();
        fragment.setType(2);
        fragment.show(getFragmentManager(), "ProximityWakeupSettingDialogFragment - TYPE_FLIP_COVER");
    }

    /**
     * There are two gates before the dialog. If any storage permission is denied, a request is
     * made and the method returns, so the user must tap again after granting. If
     * VendorSettingsHelper.canWriteSettings is false, ScreenLockUtils.requestPermissionSettings
     * runs instead of showing the dialog. The dialog object is still created in that case and
     * reused next time.
     */
    protected void showSoundDialog() {
        String[] requiredPermissions = PermissionRequester.PermissionGroups.storagePermissions;
        if (PermissionRequester.anyDenied(requiredPermissions)) {
            permissionHelper.requestPermissionsWithFinish(requiredPermissions, false);
            return;
        }

        if (soundDialog == null) {
            soundDialog = new SoundEffectDialog();
        }

        if (VendorSettingsHelper.canWriteSettings(this)) {
            soundDialog.show(getFragmentManager(), "SoundSettingDialogFragment");
        } else {
            ScreenLockUtils.requestPermissionSettings(this);
        }
    }

    /**
     * Lazily creates and reuses the vibrate dialog; there are no permission checks, unlike the
     * sound path.
     */
    protected void showVibrateDialog() {
        if (vibrateDialog == null) {
            vibrateDialog = new VibrateDurationDialog();
        }
        vibrateDialog.show(getFragmentManager(), "VibrateSettingDialogFragment");
    }

    /**
     * Static adapter for the language dialog that keeps only the activity's inflater and reports
     * taps through OnItemSelectedListener with the row position. selectedIndex is fixed at
     * construction, so the checked radio box never moves within one dialog.
     */
    private static class LanguageListAdapter extends BaseAdapter implements View.OnClickListener {

        private final LayoutInflater inflater;
        final String[] items;
        final LanguageListAdapter.OnItemSelectedListener listener;
        final int selectedIndex;

        public LanguageListAdapter(Activity activity, int selectedIndex, String[] items, LanguageListAdapter.OnItemSelectedListener listener) {
            this.inflater = activity.getLayoutInflater();
            this.items = items;
            this.listener = listener;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * convertView is recycled. The click listener and holder are attached once, on inflate,
         * while holder.position is rewritten on every bind, so a reused view reports the position
         * it currently shows. Only the title and radio box are set; the badge view is looked up
         * but never changed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.dialog_listitem_1linetext_radiobox, null, false);
                view.setOnClickListener(this);

                holder = new ViewHolder();
                holder.radioBox = view.findViewById(R.id.radioBox);
                holder.title = view.findViewById(R.id.text1);
                holder.badge = view.findViewById(R.id.badge);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.position = position;
            holder.title.setText(items[position]);
            if (selectedIndex == position) {
                holder.radioBox.setChecked(true);
            } else {
                holder.radioBox.setChecked(false);
            }

            return view;
        }

        /**
         * Reads the position from the holder stored as the view's tag. A view without a holder, or
         * a missing listener, is ignored.
         */
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                return;
            }

            LanguageListAdapter.OnItemSelectedListener selectedListener = listener;
            if (selectedListener == null) {
                return;
            }

            selectedListener.onItemSelected(v, holder.position);
        }

        /**
         * Callback receiving the tapped row view and its index in the items array.
         */
        public interface OnItemSelectedListener {
            void onItemSelected(View v, int which);
        }

        static class ViewHolder {
            TextView title;
            TextView badge;
            SimiRadioBox radioBox;
            int position;
        }
    }

    /**
     * Inner adapter that reads the activity's items and flags directly. getView ignores
     * convertView and inflates a new row on every call, except for the ad row. Each row is rebound
     * from current fields and AppSettings values, so a rebuilt row always shows the present state.
     */
    class SettingsListAdapter extends BaseAdapter {

        final LayoutInflater inflater;
        private View adHeaderView;

        public SettingsListAdapter() {
            inflater = getLayoutInflater();
        }

        /**
         * The create helpers differ only in layout and in the number of text lines set. All of
         * them except createHeaderItem apply the grouped background for the position.
         */
        private View createOneLineTwoTextItem(ViewGroup parent, String mainText, int position) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_1line2text, parent, false);
            applyBackground(view, position);

            TextView text1 = view.findViewById(R.id.text1);
            text1.setText(mainText);
            return view;
        }

        private View createOneLineItem(ViewGroup parent, String mainText, int position) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_1linetext, parent, false);
            applyBackground(view, position);

            TextView text1 = view.findViewById(R.id.text1);
            text1.setText(mainText);
            return view;
        }

        private View createCheckboxItem(ViewGroup parent, String mainText, int position) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_1linetext_checkbox, parent, false);
            applyBackground(view, position);

            TextView text1 = view.findViewById(R.id.text1);
            text1.setText(mainText);
            return view;
        }

        private View createTwoLineCheckboxItem(ViewGroup parent, String mainText, String subtitle, int position) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_2linetext_checkbox, parent, false);
            applyBackground(view, position);

            TextView text1 = view.findViewById(R.id.text1);
            text1.setText(mainText);
            TextView text2 = view.findViewById(R.id.text2);
            text2.setText(subtitle);
            return view;
        }

        private View createHeaderItem(ViewGroup parent, String header) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listitem_header, parent, false);
            TextView text1 = view.findViewById(R.id.text1);
            text1.setText(header);
            return view;
        }

        /**
         * Picks one of four backgrounds from the row's place in its group, drawing on a child with
         * id background if present or else on the row itself. Example with the ad row present:
         * AIR_GESTURE_TO_WAKE_UP at 8 sits between two headers, so it is both top and bottom.
         * ANIMATION at 2 follows a header and is top only. AIR_GESTURE_TO_LOCK at 6 precedes a
         * header and is bottom only.
         */
        private void applyBackground(View view, int position) {
            if (view == null) {
                return;
            }
            boolean isTop = isTopItem(position);
            boolean isBottom = isBottomItem(position);

            View background = view.findViewById(R.id.background);
            if (background == null) {
                background = view;
            }
            if (isTop && isBottom) {
                background.setBackgroundResource(R.drawable.list_item_background_top_bottom);
            } else if (isTop) {
                background.setBackgroundResource(R.drawable.list_item_background_top);
            } else if (isBottom) {
                background.setBackgroundResource(R.drawable.list_item_background_bottom);
            } else {
                background.setBackgroundResource(R.drawable.list_item_background);
            }
        }

        /**
         * A row starts a group when it is first, or when the row before it is disabled (a header
         * or the end spacer). Positions past the end are never top.
         */
        private boolean isTopItem(int position) {
            if (position <= 0) {
                return true; // First item
            } else if (position >= getCount()) {
                return false;
            }
            return !isEnabled(position - 1);
        }

        /**
         * A row ends a group when it is last, or when the next row is disabled. Position 0 is
         * never bottom, even when it is the only row.
         */
        private boolean isBottomItem(int position) {
            if (position <= 0) {
                return false;
            } else if (position >= getCount() - 1) {
                return true; // Last item
            }
            return !this.isEnabled(position + 1);
        }

        private void notifyItemShown(final String item) {
            AdvancedSettingActivity.this.onItemShown(item);
        }

        /**
         * Counts every key, including headers, the ad row and the end spacer, so it changes when
         * SIMI_LAB is inserted.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            Resources resources = AdvancedSettingActivity.this.getResources();
            View row = null;
            final String item = items.get(position);
            // The three pref-backed rows take their checkbox state from the activity's fields, set
            // without animation because the row is new.
            if (item.equalsIgnoreCase("VIBRATE")) {
                row = createCheckboxItem(parent, resources.getString(R.string.vibrate_when_lock), position);
                ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(vibrateEnabled);
                bindVibrateRow(row);
            } else if (item.equalsIgnoreCase("SCREENSHOT_SETTINGS")) {
                row = createOneLineItem(parent, resources.getString(R.string.boom_menu_capture), position);
            } else if (item.equalsIgnoreCase("SCREEN_RECORDER_SETTINGS")) {
                row = createOneLineItem(parent, resources.getString(R.string.boom_menu_screen_recorder), position);
                if (row.findViewById(R.id.badge) != null) {
                    boolean show_badge_screen_recorder = BadgeInfo.isShowBadge(row.getContext(), "BADGE_LIST_SCREEN_RECORDER_SETTINGS");
                    row.findViewById(R.id.badge).setVisibility(show_badge_screen_recorder ? View.VISIBLE : View.GONE);
                }
            } else if (item.equalsIgnoreCase("BLOCK_SCREEN_SETTINGS")) {
                row = createOneLineItem(parent, resources.getString(R.string.boom_menu_block_screen), position);
            } else if (item.equalsIgnoreCase("ANIMATION")) {
                row = createCheckboxItem(parent, resources.getString(R.string.animation_when_lock), position);
                ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(animationEnabled);
                bindAnimationButton(row);
            } else if (item.equalsIgnoreCase("SOUND_EFFECT")) {
                row = createCheckboxItem(parent, resources.getString(R.string.lock_sounds), position);
                ((SLCheckBox) row.findViewById(R.id.checkbox)).setCheckedNoAnimation(soundEffectEnabled);
                bindSoundEffectRow(row);
            } else if (item.equalsIgnoreCase("CHANGE_LANGUAGE")) {
                row = createOneLineTwoTextItem(parent, getString(R.string.language), position);
                bindLanguageRow(row);
            } else if (item.equalsIgnoreCase("SIMI_LAB")) {
                row = createOneLineItem(parent, getString(R.string.simi_lab), position);
            } else if (item.equalsIgnoreCase("AD_SPACE")) {
                // The ad row is inflated once and the same view is returned on every call, so it
                // is not rebuilt on scroll.
                if (adHeaderView == null) {
                    adHeaderView = inflater.inflate(R.layout.ad_space, parent, false);
                }
                row = adHeaderView;
            } else if (item.equalsIgnoreCase("HEADER_LOCK_SETTINGS")) {
                row = createHeaderItem(parent, AdvancedSettingActivity.this.getResources().getString(R.string.list_header_lock_settings));
            } else if (item.equalsIgnoreCase("HEADER_UNLOCK_SETTINGS")) {
                row = createHeaderItem(parent, AdvancedSettingActivity.this.getResources().getString(R.string.list_header_unlock_settings));
            } else if (item.equalsIgnoreCase("HEADER_OTHER_SETTINGS")) {
                row = createHeaderItem(parent, AdvancedSettingActivity.this.getResources().getString(R.string.list_header_other_settings));
            } else if (item.equalsIgnoreCase("FAKE_ITEM_END")) {
                row = inflater.inflate(R.layout.listview_item_space, parent, false);
            } else if (item.equalsIgnoreCase("LAUNCHER_LOCK")) {
                row = createTwoLineCheckboxItem(parent, getString(R.string.enable_lock_button_in_launcher),
                        getString(R.string.enable_lock_button_in_launcher_description), position);
                bindLauncherLockRow(row);
            } else if (item.equalsIgnoreCase("NEW_VERSION_UPDATE_NOTIFICATION")) {
                row = createCheckboxItem(parent, resources.getString(R.string.msg_show_update_notification), position);
                bindNewVersionRow(row, false);
            } else if (item.equalsIgnoreCase("LIST_ITEM_BOOM_MENU_SETTINGS_FOR_ALL")) {
                row = createCheckboxItem(parent, resources.getString(R.string.quick_menu_same_settings_for_all), position);
                bindSameSettingsRow(row, false);
            } else if (item.equalsIgnoreCase("AIR_GESTURE_TO_WAKE_UP")) {
                // The subtitle appends one of two notes, depending on whether
                // ProximitySensorController reports a proximity sensor. The flip cover and air
                // gesture lock rows build theirs the same way.
                String subtitle;
                if (ProximitySensorController.isProximitySensorSupported()) {
                    subtitle = String.format(Locale.getDefault(), "%s (%s)", getString(R.string.air_gesture_wake_up_description), getString(R.string.feature_not_support_for_some_phones));
                } else {
                    subtitle = String.format(Locale.getDefault(), "%s (%s)", getString(R.string.air_gesture_wake_up_description), getString(R.string.warning_not_support));
                }
                row = createTwoLineCheckboxItem(parent, resources.getString(R.string.air_gesture_wake_up), subtitle, position);
                bindAirGestureWakeUpRow(row);
            } else if (item.equalsIgnoreCase("HEADER_FLIP_COVER")) {
                String subtitle = "";
                if (ProximitySensorController.isProximitySensorSupported()) {
                    subtitle = String.format(Locale.getDefault(), "%s (%s)", getString(R.string.flip_cover_description), getString(R.string.feature_not_support_for_some_phones));
                } else {
                    subtitle = String.format(Locale.getDefault(), "%s (%s)", getString(R.string.flip_cover_description), getString(R.string.warning_not_support));
                }
                row = createTwoLineCheckboxItem(parent, getString(R.string.list_header_flip_cover_settings), subtitle, position);
                bindFlipCoverRow(row);
            } else if (item.equalsIgnoreCase("AIR_GESTURE_TO_LOCK")) {
                String subtitle;
                if (ProximitySensorController.isProximitySensorSupported()) {
                    subtitle = String.format(Locale.getDefault(), "%s (%s)", getString(R.string.air_gesture_lock_description), getString(R.string.feature_not_support_for_some_phones));
                } else {
                    subtitle = String.format(Locale.getDefault(), "%s (%s)", getString(R.string.air_gesture_lock_description), getString(R.string.warning_not_support));
                }
                row = createTwoLineCheckboxItem(parent, resources.getString(R.string.air_gesture_lock), subtitle, position);
                bindAirGestureLockRow(row);
            }

            // The key becomes the tag on every built row, including the reused ad row;
            // onSettingItemClick and the findViewWithTag lookups depend on it.
            if (row != null) {
                row.setTag(item);
                final String _item = item;
                // Posted on the list so onItemShown runs after getView has returned.
                parent.postDelayed(() -> notifyItemShown(_item), 5);
            }
            return row;
        }


        /**
         * Headers and the end spacer are disabled, so they take no clicks and mark group
         * boundaries for applyBackground. Every other key, the ad row included, is clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            final String item = items.get(position);
            if (item.equalsIgnoreCase("HEADER_LOCK_SETTINGS")) {
                return false;
            } else if (item.equalsIgnoreCase("HEADER_UNLOCK_SETTINGS")) {
                return false;
            } else if (item.equalsIgnoreCase("HEADER_OTHER_SETTINGS")) {
                return false;
            }
            return !item.equalsIgnoreCase("FAKE_ITEM_END");
        }
    }
}
