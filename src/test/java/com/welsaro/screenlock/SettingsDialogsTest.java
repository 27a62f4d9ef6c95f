/*
 * Drives the settings dialogs and the animation preview through a real activity under Robolectric
 * and checks the system state they leave behind. Each dialog is shown on the activity's fragment
 * manager, and the main looper is idled so its views exist before a slider or row is touched. The
 * assertions then read back the audio stream volumes, the system brightness settings, or the
 * preview's pending exit transition and finishing state.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.SeekBar;

import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own activity;
     * setup() takes it through create, start and resume so its fragment manager can show dialogs.
     */
    private final MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();

    @Test
    public void eachVolumeSliderSetsItsOwnStream() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The voice call stream is set to 2 before the dialog opens and must still read 2 at the
        // end, which shows that neither slider wrote to it.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        VolumeControlDialog dialog = new VolumeControlDialog();
        dialog.show(activity.getFragmentManager(), "volume");
        // show() commits the fragment transaction asynchronously, so getDialog() would still
        // return null if the main looper were not idled first.
        ShadowLooper.idleMainLooper();

        ((SeekBar) dialog.getDialog().findViewById(R.id.ring_volume)).setProgress(5);
        ((SeekBar) dialog.getDialog().findViewById(R.id.music_volume)).setProgress(4);

        // Each assertion ties one slider to one stream: progress 5 must land on the ring stream
        // and progress 4 on the music stream.
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void brightnessSliderAndAutoRowWriteTheSystemSettings() {
        BrightnessDialog dialog = new BrightnessDialog();
        dialog.show(activity.getFragmentManager(), "brightness");
        ShadowLooper.idleMainLooper();

        ((SeekBar) dialog.getDialog().findViewById(R.id.brightness_value)).setProgress(120);
        // The click goes to the row group view, not to a check box inside it, and that click alone
        // is expected to switch the mode to automatic.
        dialog.getDialog().findViewById(R.id.checkbox_group).performClick();

        // The default of -1 makes a setting that was never written fail the assertion rather than
        // match some platform default.
        assertEquals(120, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void previewPlaysTheChosenExitAnimationAndCloses() {
        Intent intent = new Intent(activity, PreviewAnimationActivity.class)
                .putExtra("animation", "tv").putExtra("speed", "speed_fast");
        PreviewAnimationActivity preview = Robolectric.buildActivity(PreviewAnimationActivity.class, intent).setup().get();

        // The pending exit animation is read right after setup, so it must already be chosen from
        // the "tv" and "speed_fast" extras by the time the activity is resumed.
        assertEquals(R.anim.tv_out_fast, shadowOf(preview).getPendingTransitionExitAnimationResourceId());
        // Idling 450 ms of looper time runs every delayed task due in that window, and the preview
        // must have called finish within it.
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        assertTrue(preview.isFinishing());
    }
}
