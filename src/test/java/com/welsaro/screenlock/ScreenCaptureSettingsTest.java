/*
 * Drives the screenshot and screen recorder settings screens. Each test taps rows found by view
 * tag, picks items in the dialogs they open, then reads the stored choice from AppSettings or
 * ScreenRecorderPrefs and the row's summary text. External storage is marked mounted before each
 * test, so the folder choices run with storage present.
 */
package com.welsaro.screenlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaro.screenlock.screenrecorder.ScreenRecorderConfig;
import com.welsaro.screenlock.screenrecorder.ScreenRecorderSettingVariantActivity;
import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlockpaid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The screenshot and the recorder settings screens, on a screen tall enough for all their rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScreenCaptureSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Taps the settings row with the tag; with a choice, picks it in the dialog that opens. */
    private static void choose(Activity settings, String tag, int choice) {
        ListView list = settings.findViewById(R.id.listview);
        // findViewWithTag only finds rows attached to the list, which is why the class runs on a
        // 1200dp-tall screen that lays out every row.
        View row = list.findViewWithTag(tag);
        // The position comes from the row view itself, so the click lands on the row that was
        // found.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // A negative choice means the row toggles directly, with no dialog to answer.
        if (choice >= 0) {
            // ShadowAlertDialog returns the most recently shown dialog, which is the one this tap
            // opened.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            shadowOf(dialog).clickOnItem(choice);
        }
    }

    private static String rowText(Activity settings, String tag) {
        View row = ((ListView) settings.findViewById(R.id.listview)).findViewWithTag(tag);
        // text2 is the row's summary line under its title.
        return ((TextView) row.findViewById(R.id.text2)).getText().toString();
    }

    @Test
    public void captureSettingsChangeFormatFolderAndResult() {
        Activity settings = Robolectric.buildActivity(ScreenCaptureSettingVariantActivity.class).setup().get();
        // Choice 0 stores extension 0, and the row summary then reads JPEG.
        choose(settings, "FILE_FORMAT", 0);
        assertEquals(0, AppSettings.getInstance().getScreenshotExtension());
        assertEquals("JPEG", rowText(settings, "FILE_FORMAT"));
        choose(settings, "SAVE_FOLDER", 1);
        assertEquals(AppSettings.ScreenshotDcimDir, AppSettings.getInstance().getScreenCaptureCustomPath());
        // Show result is a toggle, and one tap turns it from on to off.
        choose(settings, "SHOW_RESULT", -1);
        assertFalse(AppSettings.getInstance().isScreenCaptureResult());
    }

    /** The recorder's folder choice stores the recorder's folder. */
    @Test
    public void recorderSettingsChangeResultSoundAndFolder() {
        Activity settings = Robolectric.buildActivity(ScreenRecorderSettingVariantActivity.class).setup().get();
        choose(settings, "SHOW_RESULT", -1);
        assertFalse(ScreenRecorderPrefs.getInstance().isShowResult());
        choose(settings, "AUDIO_SOURCE", 0);
        assertEquals(0, ScreenRecorderPrefs.getInstance().getAudioSource());
        assertEquals(app.getString(R.string.audio_source_no_sound), rowText(settings, "AUDIO_SOURCE"));
        choose(settings, "SAVE_FOLDER", 0);
        // Choice 0 in the recorder's folder dialog stores ScreenRecorderConfig.outputDirectory,
        // whereas the screenshot folder used choice 1 to store the DCIM folder.
        assertEquals(ScreenRecorderConfig.outputDirectory, ScreenRecorderPrefs.getInstance().getCustomPath());
    }
}
