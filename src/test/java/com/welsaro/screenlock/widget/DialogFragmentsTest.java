/*
 * Shows each of the two confirm-style dialog fragments from a settings activity and sets the
 * message and both buttons through setters. Each test then clicks one button and checks that only
 * that button's callback ran and that the dialog closed. Both tests go through the framework
 * FragmentManager from getFragmentManager. They idle the main looper after show and after the
 * click, so queued transactions and dismissal have run before anything is asserted.
 */
package com.welsaro.screenlock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.welsaro.screenlock.MainSettingActivity;
import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own activity and an
     * empty click log.
     */
    private final MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    @Test
    public void customDialogShowsMessageAndButtonsCallBack() {
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setMessage("Lock now?");
        dialog.setNegativeButton(android.R.string.cancel, () -> clicks.add("negative"));
        dialog.setPositiveButton(android.R.string.ok, () -> clicks.add("positive"));
        dialog.show(activity.getFragmentManager(), "custom");
        ShadowLooper.idleMainLooper();

        Dialog shown = dialog.getDialog();
        assertEquals("Lock now?", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        TextView positive = shown.findViewById(R.id.positive_btn);
        assertEquals("OK", positive.getText().toString());
        // isShown needs the button and every ancestor to be visible, so this catches a button left
        // hidden after its setter ran.
        assertTrue(positive.isShown());
        positive.performClick();
        ShadowLooper.idleMainLooper();

        // Comparing the whole list also catches the negative callback firing, or the positive one
        // firing twice.
        assertEquals(List.of("positive"), clicks);
        assertFalse(shown.isShowing());
    }

    @Test
    public void messageDialogShowsMessageAndButtonsCallBack() {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setMessage("No network");
        dialog.setNegativeButton(android.R.string.cancel, () -> clicks.add("negative"));
        dialog.setPositiveButton(android.R.string.ok, () -> clicks.add("positive"));
        dialog.show(activity.getFragmentManager(), "message");
        ShadowLooper.idleMainLooper();

        // This dialog is an AlertDialog, so its buttons are reached through getButton rather than
        // by view ids.
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertEquals("No network", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        assertEquals("CANCEL", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("negative"), clicks);
        assertFalse(shown.isShowing());
    }
}
