/*
 * Wraps an InAppBillingService for the app. startSetup creates the service and must run first,
 * since every later call reads the mService it stores. The purchase flow spans two calls that
 * share mRequestCode and mPurchaseListener: launchPurchaseFlow records them and starts the store's
 * screen, and handleActivityResult matches the returned request code, clears the listener and
 * reports. Every outcome reaches its listener as an IabResult, whose negative codes come from this
 * class.
 */
package com.welsaro.inapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service: setup, inventory query, purchase flow and consume.
 * The async calls return at once and answer their listener later from the main thread. A purchase
 * is trusted only when its signature verifies against the base64-encoded public key given to the
 * constructor; one that does not is a failed purchase and is left out of the inventory.
 */
public class IabHelper {
    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // The helper's own codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * Distinct from store code 1 (User Canceled): this one is produced only when the purchase
     * screen returns RESULT_CANCELED.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Used when the purchase screen returns a result code other than OK or CANCELED.
     */
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so the helper does not hold on to an activity.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so posted work and listener callbacks run on the main thread
     * whichever thread made the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startSetup and cleared by dispose; every other call uses it, so startSetup must come
     * first.
     */
    private InAppBillingService mService;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow is pending.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Keeps only the application context and the key string. The key is decoded on each
     * verification, not here, so a key that does not decode shows up as every purchase failing
     * verification.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Stored at once, before the posted support check runs, so calls made right after
        // startSetup already see the service.
        final InAppBillingService service = mService = new InAppBillingService(mContext);
        mHandler.post(() -> {
            // Any code other than 0 is reported as a setup failure carrying that code.
            int response = service.isBillingSupported(mContext.getPackageName());
            listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Setup successful." : "Error checking for billing support."));
        });
    }

    /** Queries the owned purchases and, when querySkuDetails, the details of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Captures the current service, so the posted work uses it even if mService changes before
        // it runs.
        final InAppBillingService service = mService;
        mHandler.post(() -> {
            String packageName = mContext.getPackageName();
            Inventory inventory = new Inventory();
            List<String> data = new ArrayList<>();
            List<String> signatures = new ArrayList<>();
            // data and signatures are read as parallel lists: entry i of signatures is checked
            // against entry i of data.
            int response = service.getPurchases(packageName, data, signatures);
            try {
                for (int i = 0; i < data.size(); i++) {
                    // A purchase whose signature does not verify is skipped without changing the
                    // response code. Purchases are keyed by sku, so a later entry for the same sku
                    // replaces an earlier one.
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        Purchase purchase = new Purchase(data.get(i));
                        inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                    }
                }
                List<String> details = new ArrayList<>();
                // Details are fetched only when the purchase query succeeded and the caller asked
                // for them; otherwise details stays empty and the loop below does nothing. The
                // details response then replaces the purchase response.
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = service.getSkuDetails(packageName, moreSkus, details);
                }
                for (String json : details) {
                    SkuDetails skuDetails = new SkuDetails(json);
                    inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
                }
            } catch (JSONException e) {
                // Malformed JSON ends the loops early; the listener still gets the inventory
                // filled so far, with this code.
                response = IABHELPER_BAD_RESPONSE;
            }
            // The listener always gets an Inventory, even on failure, so callers must check the
            // result first.
            listener.onQueryInventoryFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Inventory refresh successful." : "Error refreshing inventory."), inventory);
        });
    }

    /**
     * Opens the store's purchase screen for sku; its answer comes back through the activity's
     * onActivityResult, which must hand it to handleActivityResult. extraData travels with the
     * purchase as its developer payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Runs synchronously on the caller's thread, unlike the query and consume calls.
        Bundle buyIntentBundle = mService.getBuyIntent(mContext.getPackageName(), sku, extraData);
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // On failure the listener is called at once and no flow is recorded, so
            // handleActivityResult will not claim a later result for this request code.
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
            return;
        }
        // Recorded before the screen starts so that its result can be matched. A second launch
        // before the first result replaces the first listener, which is then never called.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult((Intent) buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
    }

    /** Returns false when the result is not the one a pending purchase flow waits for. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending flow, leaves the result to the caller's other
        // handling.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any branch runs, so a failed or cancelled result also ends the flow, and
        // one result answers the flow only once.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as 0 (OK), while a null intent counts as a bad
        // response. The branches below test resultCode first, so for example RESULT_CANCELED with
        // a null intent reports IABHELPER_USER_CANCELLED.
        int response = data == null ? IABHELPER_BAD_RESPONSE
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
        } else {
            try {
                // Reached only after the signature check passed on this same data string, so
                // unverified data never becomes a Purchase.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        // purchase is null on every path except success.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Gives the purchase back to the store, so its sku can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final InAppBillingService service = mService;
        mHandler.post(() -> {
            // The token comes from the parsed purchase data; the result names the sku whether the
            // consume succeeded or failed.
            int response = service.consumePurchase(mContext.getPackageName(), purchase.getToken());
            listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + "."));
        });
    }

    /** Lets go of the service; a pending purchase flow is dropped. */
    public void dispose() {
        // Only drops references; nothing in this class closes the service.
        mService = null;
        mPurchaseListener = null;
    }

    /** SHA1withRSA over the purchase data; a key that does not decode verifies nothing. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            // The key is rebuilt from base64 on every call; both the key and the signature are
            // decoded with the DEFAULT flags.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so the data
            // must not be reparsed or reformatted before this check.
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Builds the text that IabResult appends to every message. For example, code 7 gives "7:Item
     * Already Owned" and -1003 gives "-1003:Purchase signature verification failed"; an unlisted
     * code such as 5 gives "5:Unknown".
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            default: return code + ":Unknown";
        }
    }
}
