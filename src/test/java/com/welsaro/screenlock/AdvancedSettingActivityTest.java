/*
 * Opens AdvancedSettingVariantActivity from the intent that openAdvancedSettingVariant starts from
 * MainSettingActivity, then drives its ListView rows by tag. The helpers click a row and drain the
 * main looper, read a row's checkbox, and find a view inside a DialogFragment's dialog by fragment
 * tag. They also press that dialog's positive button and name the class of the next started
 * activity. Effects are checked through the "Settings" SettingsPrefs, AppSettings, started
 * activities and services, and a local broadcast. The very tall screen qualifier gives the list
 * room to create views for all its rows, which findViewWithTag needs.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderSettingVariantActivity;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.PermissionRequester;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The advanced settings list, opened as the main screen opens it, and the dialogs behind its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1800dp")
public class AdvancedSettingActivityTest {
    private AdvancedSettingActivity screen;
    private ListView list;
    /**
     * Opened on the same "Settings" store the screen writes, so stored values can be read back.
     */
    private final SettingsPrefs prefs = new SettingsPrefs(RuntimeEnvironment.getApplication(), "Settings");

    @Before
    public void open() {
        MainSettingActivity main = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        AdvancedSettingActivity.openAdvancedSettingVariant(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building from the captured intent passes on whatever extras the main screen put on it.
        screen = Robolectric.buildActivity(AdvancedSettingVariantActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.listview);
    }

    private void click(String tag) {
        View row = list.findViewWithTag(tag);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Clicks post work, such as showing a dialog, that only runs when the looper is idled.
        ShadowLooper.idleMainLooper();
    }

    private boolean checked(String tag) {
        return ((SLCheckBox) list.findViewWithTag(tag).findViewById(R.id.checkbox)).isChecked();
    }

    private View dialogView(String tag, int id) {
        // These dialogs are framework DialogFragments, so they are looked up in the activity's
        // framework FragmentManager.
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    private void ok(String tag) {
        dialogView(tag, R.id.positive_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String nextStarted() {
        // Reads from the application's shadow, where activities started by the screen are
        // recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void switchRowsStoreTheirSetting() {
        assertTrue(checked("VIBRATE"));
        click("VIBRATE");
        assertFalse(checked("VIBRATE"));
        // The default true means the assertion only passes if false was actually stored.
        assertFalse(prefs.getBoolean("VibrateEnabled", true));

        click("LIST_ITEM_BOOM_MENU_SETTINGS_FOR_ALL");
        assertTrue(AppSettings.getInstance().isBoomMenuSettingsForAll());
        assertTrue(checked("LIST_ITEM_BOOM_MENU_SETTINGS_FOR_ALL"));

        // The launcher lock icon is a component switched on and off; the row follows after 7 s.
        click("LAUNCHER_LOCK");
        assertTrue(ScreenLockUtils.isLauncherComponentEnabled());
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertTrue(checked("LAUNCHER_LOCK"));
        click("LAUNCHER_LOCK");
        assertFalse(ScreenLockUtils.isLauncherComponentEnabled());
    }

    @Test
    public void animationAndVibrateRowsTurnOnThroughTheirDialogs() {
        click("ANIMATION");
        dialogView("AnimationSettingDialogFragment", R.id.preview_button).performClick();
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreviewAnimationActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(AppSettings.getInstance().getAnimationTag(), preview.getStringExtra("animation"));
        ok("AnimationSettingDialogFragment");
        assertTrue(prefs.getBoolean("AnimationEnabled", false));
        assertTrue(checked("ANIMATION"));
        // Once on, the row's setting button becomes visible.
        assertEquals(View.VISIBLE, list.findViewWithTag("ANIMATION").findViewById(R.id.setting_btn).getVisibility());

        // Vibrate starts on, so the first click turns it off and the second, on an off row, opens
        // its dialog.
        click("VIBRATE");
        click("VIBRATE");
        ((SeekBar) dialogView("VibrateSettingDialogFragment", R.id.vibrate_duration)).setProgress(3);
        ok("VibrateSettingDialogFragment");
        assertEquals(3, prefs.getInt("VibrateDuration", 1));
        assertTrue(checked("VIBRATE"));
    }

    @Test
    public void soundRowPreviewsTheSoundThroughThePlayerAndStoresIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionRequester.PermissionGroups.storagePermissions);
        // Registers the default notification uri with a 1234 ms duration and no preparation delay,
        // so a MediaPlayer can prepare it and report the 1234 that ends up stored as
        // SoundEffectDuration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1234, 0));

        click("SOUND_EFFECT");
        // Idles every looper, not only the main one, so work queued on other loopers has run
        // before the dialog is used.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        // No ringtone picker on this device: the sound button opens the audio file picker.
        dialogView("SoundSettingDialogFragment", R.id.sound_name_button).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The picker is a chooser; the audio intent it offers sits in its EXTRA_INTENT.
        assertEquals("audio/*", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        ok("SoundSettingDialogFragment");
        assertEquals(1234, prefs.getInt("SoundEffectDuration", -1));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), prefs.getString("SoundEffectUri", null));
        assertTrue(checked("SOUND_EFFECT"));
    }

    @Test
    public void airGestureAndFlipCoverTurnOnThroughTheirDialogsAndExcludeEachOther() {
        click("AIR_GESTURE_TO_WAKE_UP");
        // Both proximity rows use the same dialog class, told apart by the type suffix on the
        // fragment tag.
        ok("ProximityWakeupSettingDialogFragment - TYPE_AIR_GESTURE_WAKE_UP");
        assertTrue(AppSettings.getInstance().isAirGestureEnabled());
        assertTrue(checked("AIR_GESTURE_TO_WAKE_UP"));
        // Turning air gesture on starts ProximityService.
        assertEquals(ProximityService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        click("HEADER_FLIP_COVER");
        String flip = "ProximityWakeupSettingDialogFragment - TYPE_FLIP_COVER";
        // The labels show the stored delays (500 ms), not 100 ms less.
        assertEquals("0.5 s", ((TextView) dialogView(flip, R.id.flip_cover_lock_value)).getText().toString());
        assertEquals("0.5 s", ((TextView) dialogView(flip, R.id.flip_cover_wake_up_value)).getText().toString());
        ok(flip);
        assertEquals(1, AppSettings.getInstance().getFlipCoverType());
        assertEquals(500, AppSettings.getInstance().getFlipCoverLockDelay());
        // Turning flip cover on switched air gesture off, and the air gesture row unchecks with
        // it.
        assertFalse(AppSettings.getInstance().isAirGestureEnabled());
        assertTrue(checked("HEADER_FLIP_COVER"));
        assertFalse(checked("AIR_GESTURE_TO_WAKE_UP"));
        // Enabling flip cover also starts SimiToastActivity.
        assertEquals(SimiToastActivity.class.getName(), nextStarted());

        // Clicking the row while it is on turns flip cover off without a dialog, storing type -1.
        click("HEADER_FLIP_COVER");
        assertEquals(-1, AppSettings.getInstance().getFlipCoverType());
        assertFalse(checked("HEADER_FLIP_COVER"));
    }

    @Test
    public void screenRowsOpenTheirSettingsScreens() {
        click("BLOCK_SCREEN_SETTINGS");
        assertEquals(BlockScreenSettingVariantActivity.class.getName(), nextStarted());
        click("SCREENSHOT_SETTINGS");
        assertEquals(ScreenCaptureSettingVariantActivity.class.getName(), nextStarted());
        click("SCREEN_RECORDER_SETTINGS");
        assertEquals(ScreenRecorderSettingVariantActivity.class.getName(), nextStarted());
    }

    @Test
    public void sixthTapOnUpdateNoticeShowsSimiLab() {
        // Stored first so the test can check that the six taps leave this setting as they found
        // it.
        boolean notice = AppSettings.getInstance().isNewVersionNotification();
        for (int i = 0; i < 5; i++) {
            click("NEW_VERSION_UPDATE_NOTIFICATION");
        }
        // Five taps are not enough for the hidden row to appear.
        assertNull(list.findViewWithTag("SIMI_LAB"));
        click("NEW_VERSION_UPDATE_NOTIFICATION");
        ShadowLooper.idleMainLooper();
        assertEquals(notice, AppSettings.getInstance().isNewVersionNotification());
        View simiLab = list.findViewWithTag("SIMI_LAB");
        // The new row is inserted directly above the language row.
        assertEquals(list.getPositionForView(list.findViewWithTag("CHANGE_LANGUAGE")) - 1, list.getPositionForView(simiLab));
        click("SIMI_LAB");
        assertEquals(SimiLabActivity.class.getName(), nextStarted());
    }

    @Test
    public void languageChoiceIsStoredRestartsServicesAndIsBroadcast() {
        // With shake phone on, the language change restarts ShakePhoneService, which is checked
        // below.
        AppSettings.getInstance().setShakePhoneEnabled(true);
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.welsaro.screenlock.AdvancedSettingActivity.action.CHANGE_LANGUAGE"));

        click("CHANGE_LANGUAGE");
        ListView languages = (ListView) dialogView("language list", R.id.listview);
        // The adapter's row view is built and clicked directly instead of going through an item
        // click on the list.
        languages.getAdapter().getView(9, null, languages).performClick(); // French
        ShadowLooper.idleMainLooper();

        assertEquals("fr", prefs.getString("Language", null));
        assertEquals(ShakePhoneService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, received.size());
        // After the change the settings screen finishes itself.
        assertTrue(screen.isFinishing());
    }
}
