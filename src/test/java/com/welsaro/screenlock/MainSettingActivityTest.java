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

    @Test
    public void launcherShowsTheSettingsList() {
        MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertNotNull(list.getAdapter());
        assertTrue(list.isShown());
    }
}
