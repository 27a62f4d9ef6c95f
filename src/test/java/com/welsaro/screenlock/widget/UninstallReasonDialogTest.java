/*
 * Checks that the uninstall-reason dialog keeps its confirm button disabled until a reason is
 * picked in its list. It then checks that the position of the picked reason is passed to the
 * confirm listener.
 */
package com.welsaro.screenlock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UninstallReasonDialogTest {

    @Test
    public void confirmButtonIsEnabledOnceAReasonIsChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // -2 marks that the listener never ran, which no list position can be mistaken for.
        int[] confirmed = {-2};
        UninstallReasonDialog dialog = new UninstallReasonDialog();
        dialog.setConfirmListener(reason -> confirmed[0] = reason);
        dialog.show(activity.getFragmentManager(), "uninstall");
        ShadowLooper.idleMainLooper();
        Dialog shown = dialog.getDialog();
        assertFalse(shown.findViewById(R.id.positive_btn).isEnabled());

        ListView reasons = shown.findViewById(R.id.listview);
        // Runs the list's item-click handling for position 1 with that row's view, as a tap would,
        // without any touch events.
        reasons.performItemClick(reasons.getChildAt(1), 1, 0);
        assertTrue(shown.findViewById(R.id.positive_btn).isEnabled());
        shown.findViewById(R.id.positive_btn).performClick();
        assertEquals(1, confirmed[0]);
    }
}
