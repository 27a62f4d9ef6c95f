/*
 * Tests that the fake power-off settings dialog commits its checkboxes only on the positive
 * button. open() clicks the FAKE_POWER_OFF row and idles so the dialog fragment is attached before
 * it is found by tag. The first pass toggles volume-key and double-tap unlock, opens the clock
 * chooser and saves. The second pass toggles the clock checkbox and cancels, so the stored clock
 * flag keeps its value.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.welsaro.screenlock.util.AppSettings;
import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The fake power-off settings dialog, as the main settings screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class FakePowerOffSettingsDialogTest {

    private static Dialog open(MainSettingActivity activity) {
        MainSettingActivityTest.clickRow(activity, "FAKE_POWER_OFF");
        ShadowLooper.idleMainLooper();
        return ((FakePowerOffSettingsDialog) activity.getFragmentManager()
                .findFragmentByTag("fake power off settings dlg")).getDialog();
    }

    @Test
    public void savesTheTogglesOnFinishAndDiscardsThemOnCancel() {
        MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        Dialog dialog = open(activity);
        dialog.findViewById(R.id.volume_key_unlock_group).findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.double_tap_unlock_group).findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.clock_group).findViewById(R.id.setting_btn).performClick();
        assertEquals(ClockViewChooserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.positive_btn).performClick();
        AppSettings settings = AppSettings.getInstance();
        assertFalse(settings.isVolumeKeyUnlockWhenLocking());
        assertTrue(settings.isDoubleTapUnlockWhenLocking());
        // Fingerprint support was not toggled in this pass; the test expects it to read true after
        // saving.
        assertTrue(settings.isFingerprintSupportEnabled());

        // Idling lets the dismissed fragment go before the row is clicked again and a new dialog
        // is looked up under the same tag.
        ShadowLooper.idleMainLooper();
        dialog = open(activity);
        dialog.findViewById(R.id.clock_group).findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.neggtive_btn).performClick();
        // The clock flag still reads true, so the cancelled toggle was not written.
        assertTrue(settings.isFakePowerOffClock());
    }
}
