package com.welsaro.screenlock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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

    @Test
    public void launcherShowsTheSettingsList() {
        MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertNotNull(list.getAdapter());
        assertTrue(list.isShown());
    }
}
