package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
public class MainSettingActivityTest {

    /** Taps the main screen's row with the given tag, as the user does. */
    static void clickRow(MainSettingActivity activity, String tag) {
        ListView list = activity.findViewById(R.id.listview);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (tag.equals(list.getAdapter().getItem(row))) {
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                return;
            }
        }
        throw new AssertionError("no row " + tag);
    }

    private final MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();

    private String startedClass() {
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
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IconChooserAdActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(3, chooser.getIntExtra("type", 0));

        // The chooser's answer turns the notification shortcut on.
        IconInfo icon = new IconInfo(0);
        icon.shortcutType = 3;
        icon.sourceType = 1;
        icon.iconResId = R.drawable.ic_notification;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("selectedIcon", icon));
        assertTrue(AppSettings.getInstance().isNotificationEnabled());
    }

    @Test
    public void shakeRowTurnsShakeToLockOnAndOff() {
        clickRow(activity, "SHAKE");
        assertTrue(AppSettings.getInstance().isShakePhoneEnabled());
        clickRow(activity, "SHAKE");
        assertFalse(AppSettings.getInstance().isShakePhoneEnabled());
    }
}
