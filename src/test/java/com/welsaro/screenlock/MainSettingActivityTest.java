/*
 * Drives the main settings screen under Robolectric by tapping its list rows by tag, then checks
 * which screen each tap starts and which setting it flips. clickRow and summary both find a row
 * through position, which scans the adapter for the item equal to the tag, so rows are addressed
 * by their adapter item and not by a fixed index. Each test instance builds a fresh activity in
 * its field initializer. AppSettings is a singleton, and its value is read back after each tap.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaro.base.icon.IconInfo;
import com.welsaro.screenlock.util.AppSettings;

import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainSettingActivityTest {

    /** The position of the main screen's row with the given tag. */
    private static int position(ListView list, String tag) {
        // This is a linear scan over the adapter, and a row matches only when its getItem object
        // equals the tag string.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (tag.equals(list.getAdapter().getItem(row))) {
                return row;
            }
        }
        // Failing here, instead of returning -1, keeps a misspelt or removed tag from turning into
        // a click on the wrong row or on no row at all.
        throw new AssertionError("no row " + tag);
    }

    /** Taps the main screen's row with the given tag, as the user does. */
    static void clickRow(MainSettingActivity activity, String tag) {
        ListView list = activity.findViewById(R.id.listview);
        int row = position(list, tag);
        // The row view is built fresh from the adapter, not taken from the list, so the click
        // works even when the row is not laid out; both position and id are passed as the row
        // index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * The activity is built and taken through setup for each test instance, so every test starts
     * with the screen created, started and resumed.
     */
    private final MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The summary line the main screen shows under the row with the given tag. */
    private String summary(String tag) {
        ListView list = activity.findViewById(R.id.listview);
        int row = position(list, tag);
        // Like clickRow, this reads a freshly built row view, so the summary reflects the
        // adapter's state after the last tap.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text2)).getText().toString();
    }

    private String startedClass() {
        // This consumes the next entry of the shadow's started-activity queue, so calling it after
        // each tap reads that tap's result in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherShowsTheSettingsList() {
        ListView list = activity.findViewById(R.id.listview);
        assertTrue(list.isShown());
        assertEquals("Floating button", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void rowsOpenTheScreensNothingElseOpens() {
        clickRow(activity, "ADVANCED");
        assertEquals(AdvancedSettingVariantActivity.class.getName(), startedClass());
        clickRow(activity, "SHAKE_SETTINGS");
        assertEquals(PhoneShakingSettingVariantActivity.class.getName(), startedClass());
        clickRow(activity, "NOTIFICATION_SHORTCUT");
        // The shortcut row starts the chooser for a result, so the chooser is read from the
        // for-result queue, not from the plain started queue.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IconChooserAdActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(3, chooser.getIntExtra("type", 0));

        // The chooser's answer turns the notification shortcut on.
        IconInfo icon = new IconInfo(0);
        icon.shortcutType = 3;
        icon.sourceType = 1;
        icon.iconResId = R.drawable.ic_notification;
        // Feeding the result back through the shadow runs the activity's result handling with an
        // icon whose shortcutType matches the chooser's type extra of 3.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("selectedIcon", icon));
        assertTrue(AppSettings.getInstance().isNotificationEnabled());

        // A tap on the row that is On turns the notification shortcut off.
        clickRow(activity, "NOTIFICATION_SHORTCUT");
        assertFalse(AppSettings.getInstance().isNotificationEnabled());
        // Turning the shortcut off is checked in two places: the setting, and the notification
        // manager, where no notification may remain posted.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(activity.getString(R.string.state_off), summary("NOTIFICATION_SHORTCUT"));
    }

    /**
     * Without "display over other apps" the floating button row opens the permission guide; with
     * it, the chosen icon turns the button on, and a tap on the row that is On turns it off.
     */
    @Test
    public void floatingButtonRowAsksForTheOverlayPermissionAndTurnsTheButtonOnAndOff() {
        clickRow(activity, "FLOATING_BUTTON");
        // Fragment transactions are queued, so they are executed before the dialog is looked up by
        // its tag.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("permission request dlg 3") instanceof PermissionRequestDialog);
        // A null result proves the icon chooser was not started while the permission was missing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Granting the overlay permission through ShadowSettings makes the next tap reach the
        // chooser instead of the dialog.
        ShadowSettings.setCanDrawOverlays(true);
        clickRow(activity, "FLOATING_BUTTON");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        IconInfo icon = IconRepository.getInstance().queryIcon(app, 21);
        icon.shortcutType = 2;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("selectedIcon", icon));
        // The service that the result started is created and run by hand here, so its start
        // command runs before the setting is checked.
        Robolectric.buildService(FloatingShortcutService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(AppSettings.getInstance().isFloatingShortcutEnabled());

        clickRow(activity, "FLOATING_BUTTON");
        assertFalse(AppSettings.getInstance().isFloatingShortcutEnabled());
        // Turning the button off must stop FloatingShortcutService, which is read from the
        // application's stopped-service queue.
        assertEquals(FloatingShortcutService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.state_off), summary("FLOATING_BUTTON"));
    }

    @Test
    public void shakeRowTurnsShakeToLockOnAndOff() {
        // The shake row toggles in place: the first tap turns the setting on from its starting off
        // state, and the second turns it off again.
        clickRow(activity, "SHAKE");
        assertTrue(AppSettings.getInstance().isShakePhoneEnabled());
        clickRow(activity, "SHAKE");
        assertFalse(AppSettings.getInstance().isShakePhoneEnabled());
    }
}
