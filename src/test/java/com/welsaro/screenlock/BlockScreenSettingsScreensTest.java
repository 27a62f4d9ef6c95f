/*
 * Checks the result screen that follows a block, and the block screen settings list, driving both
 * through clicks and lifecycle changes as a user would. Helpers prepare the environment first.
 * They mark the app's accessibility service on in the secure settings, make the system
 * accessibility settings intent resolvable, and install the package that shows the streaming
 * support row. BlockScreenSettings is a shared instance, so each test compares the stored values
 * with what the rows display. Tests that leave an activity and come back use pause and resume to
 * make the screen read the accessibility state again.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsaro.screenlock.util.BlockScreenSettings;
import com.welsaro.screenlock.widget.SLCheckBox;
import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The block screen's result screen and its settings list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class BlockScreenSettingsScreensTest {

    private static void enableAccessibility() {
        // The setting holds a colon-separated list of flattened component names. This one entry is
        // the app's own service under the paid package name.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.welsaro.screenlockpaid/com.welsaro.screenlock.AppAccessibilityService");
    }

    private static void addAccessibilitySettingsPage() {
        // Registers a settings activity for ACTION_ACCESSIBILITY_SETTINGS with CATEGORY_DEFAULT,
        // the category startActivity adds to implicit intents. This lets that intent resolve to a
        // handler.
        ComponentName page = new ComponentName("com.android.settings", "com.android.settings.AccessibilitySettings");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(page);
        IntentFilter filter = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(page, filter);
    }

    private static void installNetflix() {
        // Only the package name is set; the package being present is what makes the support row
        // visible in the test below.
        PackageInfo netflix = new PackageInfo();
        netflix.packageName = "com.netflix.mediaclient";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(netflix);
    }

    private static void clickRow(ListView list, String tag) {
        // Rows are found by tag rather than index, so the tests do not depend on row order. The
        // listener receives the row's adapter position, as it would from a real tap.
        View row = list.findViewWithTag(tag);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    @Test
    public void resultScreenShowsDurationAndTouchesAndOpensSettings() {
        // start records the result intent in the shadow application. Building the variant activity
        // from that intent carries the duration 90000 and the 7 touches into the screen.
        BlockScreenResultActivity.start(90000, 7);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity result = Robolectric.buildActivity(BlockScreenResultVariantActivity.class, intent).setup().get();
        assertEquals("1 minute", ((TextView) result.findViewById(R.id.duration)).getText().toString());
        assertEquals("7", ((TextView) result.findViewById(R.id.anti_touches)).getText().toString());
        // The support package is not installed in this test, so its row stays gone.
        assertEquals(View.GONE, result.findViewById(R.id.support_netflix_group).getVisibility());

        result.findViewById(R.id.setting_btn).performClick();
        assertEquals(BlockScreenSettingVariantActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        result.findViewById(R.id.close_btn).performClick();
        // The close button finishes the result screen rather than starting another one.
        assertTrue(result.isFinishing());
    }

    @Test
    public void resultScreenNetflixRowTurnsOnWhatItShowsAsOff() {
        // Stored on, but the accessibility service is off: the row shows unchecked, so a tap
        // must turn it on (through the accessibility setup), not store off.
        installNetflix();
        addAccessibilitySettingsPage();
        // Stored on while the accessibility service is off is the mismatch under test.
        BlockScreenSettings.getInstance().setNetflix(true);
        ActivityController<BlockScreenResultVariantActivity> controller =
                Robolectric.buildActivity(BlockScreenResultVariantActivity.class).setup();
        View row = controller.get().findViewById(R.id.support_netflix_group);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertTrue(BlockScreenSettings.getInstance().getNetflix());
        // The accessibility setup guide opens first; it leads to the settings page.
        assertEquals(AccessibilitySetupActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        enableAccessibility();
        // Pause and resume make the screen read the accessibility state again, and with the
        // service now on, the row shows checked.
        controller.pause().resume();
        assertTrue(((SLCheckBox) row.findViewById(R.id.checkbox)).isChecked());
        assertTrue(BlockScreenSettings.getInstance().getNetflix());
    }

    /** A phone with hardware keys. */
    @Implements(KeyCharacterMap.class)
    public static class HardwareKeys extends ShadowKeyCharacterMap {
        @Implementation
        protected static boolean deviceHasKey(int keyCode) {
            // True for every key code, whatever key is asked about.
            return true;
        }
    }

    @Test
    @Config(shadows = HardwareKeys.class)
    public void hardwareButtonsRowLeftOffAtItsSetupLetsTheUserStayOnTheSettings() {
        ActivityController<BlockScreenSettingVariantActivity> controller =
                Robolectric.buildActivity(BlockScreenSettingVariantActivity.class).setup();
        clickRow(controller.get().findViewById(R.id.listview), "BK_HARDWARE_BUTTONS");
        assertEquals(AccessibilitySetupActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // back from the setup without turning the service on
        controller.pause().resume();
        // A null next activity shows that resuming without the service on does not send the user
        // to the setup a second time.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void settingsRowsChangeTheBlockScreenSettings() {
        // With the service already on, rows that depend on it toggle directly instead of opening
        // the setup.
        enableAccessibility();
        Activity activity = Robolectric.buildActivity(BlockScreenSettingVariantActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        BlockScreenSettings settings = BlockScreenSettings.getInstance();

        // Each click flips its stored value: keep-screen-on goes on, while incoming-call
        // unblocking and the result screen go off, so those two start on.
        clickRow(list, "KEEP_SCREEN_ON");
        assertTrue(settings.getKeepScreenOn());
        clickRow(list, "AUTO_UNBLOCK_INCOMING_CALL");
        assertFalse(settings.getIncomingCall());
        clickRow(list, "SHOW_RESULT");
        assertFalse(settings.getShowResult());
        clickRow(list, "NETFLIX_SUPPORT");
        assertTrue(settings.getNetflix());
        // The row's checkbox must follow the stored value, not only the settings object.
        assertTrue(((SLCheckBox) list.findViewWithTag("NETFLIX_SUPPORT").findViewById(R.id.checkbox)).isChecked());

        clickRow(list, "COUNTDOWN");
        // The countdown dialog is shown through a fragment transaction, which commits only when
        // the looper runs.
        ShadowLooper.idleMainLooper();
        CountdownDialog dialog = (CountdownDialog) activity.getFragmentManager()
                .findFragmentByTag("BlockScreenCountdownSettingDialogFragment");
        ((SeekBar) dialog.getDialog().findViewById(R.id.duration)).setProgress(3);
        // The positive button stores the seek bar's progress of 3 as the countdown duration, which
        // the row's second text then shows as 3 seconds.
        dialog.getDialog().findViewById(R.id.positive_btn).performClick();
        assertEquals(3, settings.getCountdownDuration());
        assertEquals("3 seconds", ((TextView) list.findViewWithTag("COUNTDOWN").findViewById(R.id.text2)).getText().toString());
    }
}
