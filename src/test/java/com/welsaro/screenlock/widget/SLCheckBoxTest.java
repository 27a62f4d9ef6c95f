package com.welsaro.screenlock.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.welsaro.screenlock.MainSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SLCheckBoxTest {

    @Test
    public void rowClickTogglesTheDisplayOnlyCheckBox() {
        MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        SLCheckBox checkBox = new SLCheckBoxLight(activity, null);
        row.addView(checkBox);
        // As the settings screens do: the row's click toggles the box, which takes no taps itself.
        row.setOnClickListener(v -> checkBox.toggle());
        checkBox.setCheckedNoAnimation(true);
        assertTrue(checkBox.isChecked());
        assertFalse(checkBox.isClickable());

        row.performClick();
        assertFalse(checkBox.isChecked());
        row.performClick();
        assertTrue(checkBox.isChecked());
    }
}
