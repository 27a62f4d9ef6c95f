/*
 * Drives IabHelper through setup, inventory queries, purchase flows and consumption, with
 * InAppBillingService supplying the key, the approvals and the store screen's answer. Every
 * asynchronous listener writes into the shared got array: got[0] holds an IabResult, and got[1] an
 * Inventory or Purchase. ShadowLooper.idleMainLooper runs the queued work before each assertion.
 * startSetup must finish before any query or purchase, so each test idles once after it.
 */
package com.welsaro.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * An array because lambdas cannot assign local variables; its slots carry over between steps
     * unless a listener overwrites them.
     */
    private final Object[] got = new Object[2];

    @Test
    public void setupAndInventoryGiveTheAskedSkusAndNoPurchase() {
        IabHelper helper = new IabHelper(act, InAppBillingService.publicKey());
        // The query is issued from the setup listener, so it runs only once setup has completed.
        helper.startSetup(setup -> helper.queryInventoryAsync(true,
                Arrays.asList("com.welsaro.screenlock.30", "com.welsaro.screenlock.600"),
                (result, inventory) -> { got[0] = result; got[1] = inventory; }));
        ShadowLooper.idleMainLooper();

        Inventory inventory = (Inventory) got[1];
        assertTrue(((IabResult) got[0]).isSuccess());
        assertEquals("Donate $0.30", inventory.getSkuDetails("com.welsaro.screenlock.30").getTitle());
        assertEquals("com.welsaro.screenlock.600", inventory.getSkuDetails("com.welsaro.screenlock.600").getSku());
        // The 60 sku was not in the asked list, so it has no details here.
        assertNull(inventory.getSkuDetails("com.welsaro.screenlock.60"));
        // Nothing has been approved yet, so the inventory owns no purchase.
        assertNull(inventory.getPurchase("com.welsaro.screenlock.30"));
    }

    @Test
    public void purchaseIsPaidOnlyWhenTheTestApprovesItAndItsSignatureVerifies() {
        IabHelper helper = new IabHelper(act, InAppBillingService.publicKey());
        helper.startSetup(setup -> { });
        ShadowLooper.idleMainLooper();

        // Unpaid: the store's screen ends cancelled.
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, buy(helper).getResponse());
        // buy stores the listener's purchase in got[1], which is null when the flow ends
        // cancelled.
        assertNull(got[1]);

        // Paid, but checked with the wrong key (the placeholder DonateActivity holds): refused.
        InAppBillingService.approvePurchase(act, "com.welsaro.screenlock.60");
        IabHelper placeholderKey = new IabHelper(act, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        placeholderKey.startSetup(setup -> { });
        ShadowLooper.idleMainLooper();
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, buy(placeholderKey).getResponse());

        // Now owned, so it is found by the inventory query; consuming it gives it back.
        helper.queryInventoryAsync(false, null, (result, inventory) -> got[1] = inventory);
        ShadowLooper.idleMainLooper();
        Purchase purchase = ((Inventory) got[1]).getPurchase("com.welsaro.screenlock.60");
        assertEquals("com.welsaro.screenlock.60", purchase.getSku());
        helper.consumeAsync(purchase, (p, result) -> got[0] = result);
        ShadowLooper.idleMainLooper();
        assertTrue(((IabResult) got[0]).isSuccess());

        // Approved again and checked with the store's key: succeeds.
        InAppBillingService.approvePurchase(act, "com.welsaro.screenlock.60");
        assertTrue(buy(helper).isSuccess());
        assertEquals("com.welsaro.screenlock.60", ((Purchase) got[1]).getSku());
    }

    /** Runs a purchase flow of the 60 sku; the store's screen answers through handleActivityResult. */
    private IabResult buy(IabHelper helper) {
        // The request code 3 is the one handed back to handleActivityResult below, which must
        // claim the result for the listener to run.
        helper.launchPurchaseFlow(act, "com.welsaro.screenlock.60", 3,
                (result, purchase) -> { got[0] = result; got[1] = purchase; }, "uuid");
        Intent buyIntent = shadowOf(act).getNextStartedActivityForResult().intent;
        // Turns the started buy intent into the result code and data the store screen would
        // return, cancelled or approved depending on approvePurchase.
        ActivityResult answer = InAppBillingService.purchaseScreenResult(act, buyIntent);
        assertTrue(helper.handleActivityResult(3, answer.getResultCode(), answer.getResultData()));
        return (IabResult) got[0];
    }
}
