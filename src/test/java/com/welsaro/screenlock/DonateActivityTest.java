/*
 * Tests the donate screen as reached from the main settings row. openFromMainScreen clicks DONATE,
 * builds DonateActivity from the started intent, and idles so the first dialog is attached.
 * Dialogs are then found by tag through the framework fragment manager. The purchase test answers
 * the store's buy intent with InAppBillingService.purchaseScreenResult and feeds that back through
 * onActivityResult. The network test removes the active network, so the no-network dialog appears
 * instead.
 */
package com.welsaro.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.welsaro.screenlockpaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    private DonateActivity openFromMainScreen() {
        MainSettingActivity main = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
        MainSettingActivityTest.clickRow(main, "DONATE");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DonateActivity> controller = Robolectric.buildActivity(DonateActivity.class, started).setup();
        // Idling runs posted work, such as the dialog fragment's commit, before the test looks the
        // fragment up by tag.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private AlertDialog shownDialog(DonateActivity activity, String tag) {
        // The cast is to the framework DialogFragment because these dialogs live in
        // getFragmentManager(), not the support manager.
        return (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void listsTheStoresAmountsAndAnUnpaidPurchaseEndsTheScreen() {
        DonateActivity activity = openFromMainScreen();
        AlertDialog dialog = shownDialog(activity, "donate dlg");
        // The second of the store's four amounts is preselected.
        assertEquals("Donate $0.60", ((Button) dialog.findViewById(R.id.donate_price_button)).getText().toString());

        // Confirming leads to the store's buy screen being started for result. Its intent is read
        // off the queue after idling.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent buyIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityResult answer = InAppBillingService.purchaseScreenResult(activity, buyIntent);
        // Request code 0 is passed straight in; the test checks only that this answer makes the
        // screen finish.
        activity.onActivityResult(0, answer.getResultCode(), answer.getResultData());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkItOffersTheNetworkSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DonateActivity activity = openFromMainScreen();

        AlertDialog dialog = shownDialog(activity, "no network for weather dialog");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
