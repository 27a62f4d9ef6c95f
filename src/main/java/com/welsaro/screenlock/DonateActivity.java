/*
 * Shows a donation dialog that sells four in-app products through IabHelper and closes itself once
 * the flow ends. onCreate builds the dialog and calls initSettingUi, which starts billing setup.
 * onSetupFinished then queries the inventory for the four product ids, and inventoryListener
 * consumes any that are already owned, collects their details and preselects one. The donate
 * button launches the purchase, purchaseListener consumes the bought item, and consumeListener
 * thanks the user and finishes. When setup or the query fails, a no-network dialog or a "not
 * supported" toast follows. onDestroy disposes the helper and nulls it, and every callback checks
 * for that null.
 */
package com.welsaro.screenlock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaro.base.SettingsPrefs;
import com.welsaro.inapppurchase.IabHelper;
import com.welsaro.inapppurchase.IabHelper.OnConsumeFinishedListener;
import com.welsaro.inapppurchase.IabHelper.OnIabPurchaseFinishedListener;
import com.welsaro.inapppurchase.IabHelper.QueryInventoryFinishedListener;
import com.welsaro.inapppurchase.IabResult;
import com.welsaro.inapppurchase.Inventory;
import com.welsaro.inapppurchase.Purchase;
import com.welsaro.inapppurchase.SkuDetails;
import com.welsaro.screenlock.util.Logger;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.weather.NetworkChangeReceiver;
import com.welsaro.screenlock.widget.MessageDialogFragment;
import com.welsaro.screenlockpaid.R;

import java.util.ArrayList;
import java.util.List;

public class DonateActivity extends BaseActivity {

    private static final String TAG = DonateActivity.class.getSimpleName();

    /**
     * Null before initSettingUi and after onDestroy; each billing callback tests it first because
     * results can arrive after disposal.
     */
    private IabHelper billingHelper;

    /**
     * Holds one title per entry of skuDetailsList at the same index, and is filled only when at
     * least one product was found.
     */
    private String[] skuTitles;
    private SettingsPrefs prefs;

    /**
     * Becomes true when the inventory query succeeds; until then onDonateClicked ignores taps.
     */
    private boolean setupDone = false;
    /**
     * Holds entries in the order the ids are checked in inventoryListener, skipping missing ones;
     * positions match skuTitles and the picker rows.
     */
    private final ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();

    private View donateView;
    private Button priceButton;
    private ListView skuListView;

    private MessageDialogFragment messageDialog;

    /**
     * -1 means no product is available, which both showSkuPicker and onDonateClicked test.
     */
    private int selectedSkuIndex = -1;
    /**
     * Set only for a new purchase, so consuming items left over from the inventory query does not
     * close the activity.
     */
    private boolean purchasePending = false;

    /**
     * Runs for leftover consumptions and for new purchases alike; the thank-you toast shows on any
     * success, but finish() only follows a new purchase.
     */
    private final OnConsumeFinishedListener consumeListener = new OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // With the helper already disposed, the activity still closes if a purchase was
            // waiting on this consumption.
            if (billingHelper == null) {
                if (purchasePending) {
                    finish();
                }
                return;
            }

            if (result.isSuccess()) {
                ScreenLockUtils.showToast(getString(R.string.donate_thanks_dialog));
            }
            if (purchasePending) {
                finish();
            }
        }
    };

    /**
     * A failed purchase closes the activity; a successful one is consumed, and consumeListener
     * then finishes.
     */
    private final OnIabPurchaseFinishedListener purchaseListener = new OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (billingHelper == null) {
                finish();
                return;
            }

            if (result.isFailure()) {
                finish();
            } else {
                purchasePending = true;
                billingHelper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    private final QueryInventoryFinishedListener inventoryListener = new QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Network state decides the message: offline gets the settings dialog, otherwise
            // billing is treated as unsupported and the activity closes.
            if (billingHelper == null || result.isFailure()) {
                if (!NetworkChangeReceiver.isNetworkAvailable(DonateActivity.this)) {
                    // The donate dialog is dismissed first so the no-network dialog is the only
                    // one shown.
                    if (messageDialog != null) {
                        messageDialog.dismiss();
                    }
                    showNoNetworkDialog();
                } else {
                    ScreenLockUtils.showToast(getString(R.string.donations_not_supported));
                    finish();
                }
            } else {

                // Owned copies of the products are consumed before any new purchase;
                // purchasePending is still false here, so these consumptions do not finish the
                // activity.
                Purchase tmp;
                tmp = inventory.getPurchase("com.welsaro.screenlock.30");
                if (tmp != null) {
                    billingHelper.consumeAsync(tmp, consumeListener); // Consume owned skus
                }
                tmp = inventory.getPurchase("com.welsaro.screenlock.60");
                if (tmp != null) {
                    billingHelper.consumeAsync(tmp, consumeListener); // Consume owned skus
                }
                tmp = inventory.getPurchase("com.welsaro.screenlock.300");
                if (tmp != null) {
                    billingHelper.consumeAsync(tmp, consumeListener); // Consume owned skus
                }
                tmp = inventory.getPurchase("com.welsaro.screenlock.600");
                if (tmp != null) {
                    billingHelper.consumeAsync(tmp, consumeListener); // Consume owned skus
                }

                // The order of these checks fixes the list indexes: with all four found, index 0
                // is the .30 id and index 3 is the .600 id.
                SkuDetails details = inventory.getSkuDetails("com.welsaro.screenlock.30");
                if (details != null) {
                    skuDetailsList.add(details);
                }
                details = inventory.getSkuDetails("com.welsaro.screenlock.60");
                if (details != null) {
                    skuDetailsList.add(details);
                }
                details = inventory.getSkuDetails("com.welsaro.screenlock.300");
                if (details != null) {
                    skuDetailsList.add(details);
                }
                details = inventory.getSkuDetails("com.welsaro.screenlock.600");
                if (details != null) {
                    skuDetailsList.add(details);
                }
                
                // Example: four products give four titles and index 1 (the .60 title); a single
                // product gives index 0.
                if (skuDetailsList.size() > 0) {
                    skuTitles = new String[skuDetailsList.size()];
                    // Preselect the second entry when there is one
                    selectedSkuIndex = skuDetailsList.size() > 1 ? 1 : 0;
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        skuTitles[i] = skuDetailsList.get(i).getTitle();
                    }
                    priceButton.setText(skuTitles[selectedSkuIndex]);
                } else  {
                    if (!NetworkChangeReceiver.isNetworkAvailable(DonateActivity.this)) {
                        if (messageDialog != null) {
                            messageDialog.dismiss();
                        }
                        showNoNetworkDialog();
                    } else {
                        ScreenLockUtils.showToast(getString(R.string.donations_not_supported));
                        finish();
                    }
                }

                // Also reached with an empty list; selectedSkuIndex then stays -1, and
                // onDonateClicked finishes instead of buying.
                setupDone = true;
            }
        }
    };

    /**
     * which is the picker row, which is also the index into skuTitles and skuDetailsList.
     */
    private void onSkuSelected(DialogInterface dialog, int which) {
        priceButton.setText(skuTitles[which]);
        selectedSkuIndex = which;
        dialog.dismiss();
    }

    private void onDonateClicked() {
        if (!setupDone) {
            return;
        }
        if (selectedSkuIndex < 0) {
            finish();
            return;
        }

        // The stored "Uuid" preference, or "" when unset, is passed as the purchase's extra data
        // string.
        String uniqueIdentifier = prefs.getString("Uuid", "");
        SkuDetails skuDetails = skuDetailsList.get(selectedSkuIndex);
        String sku = skuDetails.getSku();
        billingHelper.launchPurchaseFlow(DonateActivity.this, sku, 0, // requestCode
                purchaseListener, uniqueIdentifier);

    }

    private void onCancel() {
        finish();
    }

    /**
     * Opens the system settings, where the user can turn on networking, and closes this activity.
     */
    private void goToSettings() {
        ScreenLockApplication.setLicensedFlag(true);
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing until a product list has loaded; the current selection is shown checked, and
     * picking a row calls onSkuSelected.
     */
    private void showSkuPicker() {
        if (selectedSkuIndex < 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(skuTitles, selectedSkuIndex,
                (dialog, which) -> onSkuSelected(dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }

    private void showNoNetworkDialog() {
        MessageDialogFragment dialog = new MessageDialogFragment();
        // Not cancelable, so the user must choose between closing the activity and opening
        // settings.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.no_network_weather_msg));
        dialog.setNegativeButton(android.R.string.cancel, this::onCancel);
        dialog.setPositiveButton(R.string.dlg_nv_btn_settings, this::goToSettings);
        dialog.show(getFragmentManager(), "no network for weather dialog");
    }

    private void initSettingUi() {

        TextView descriptionText;
        descriptionText = donateView.findViewById(R.id.donate_label);
        descriptionText.setText(getString(R.string.donations_donate_description));

        // A selection is made through the picker dialog opened from the price button, so the list
        // view stays hidden.
        priceButton.setVisibility(View.VISIBLE);
        skuListView.setVisibility(View.GONE);
        priceButton.setOnClickListener(this::onPriceClicked);


        final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // An existing helper is reused rather than replaced.
        if (billingHelper == null) {
            billingHelper = new IabHelper(this, base64EncodedPublicKey);
        }

        try {
            // Setup is asynchronous; onSetupFinished receives the result and hides the progress
            // shown here.
            billingHelper.startSetup(this::onSetupFinished);
            showProgressWithMessage(true, getString(R.string.loading));
        } catch (NullPointerException e) {
            Logger.logError(TAG, "initSettingUi startSetup " + e.getMessage());
            ScreenLockUtils.showToast(getString(R.string.donations_not_supported));
            finish();
        }
    }

    private void onPriceClicked(View view) {
        showSkuPicker();
    }

    private void onSetupFinished(IabResult result) {
        showProgress(false);
        if (billingHelper == null || !result.isSuccess()) {
            Logger.logError(TAG, "Problem setting up in-app billing: " + result);
            if (!NetworkChangeReceiver.isNetworkAvailable(DonateActivity.this)) {
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
                showNoNetworkDialog();
            } else {
                ScreenLockUtils.showToast(getString(R.string.donations_not_supported));
                finish();
            }
            return;
        }

        // IAB is set up; query the inventory including the donation skus
        List<String> additionalSkuList = new ArrayList<>();
        // These ids must match the ones inventoryListener reads; adding a product means changing
        // both places.
        additionalSkuList.add("com.welsaro.screenlock.30");
        additionalSkuList.add("com.welsaro.screenlock.60");
        additionalSkuList.add("com.welsaro.screenlock.300");
        additionalSkuList.add("com.welsaro.screenlock.600");
        // The true flag goes with the id list so the inventory also carries details for these
        // products, which inventoryListener reads.
        billingHelper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling If not
        // handled, pass it to the superclass
        if (billingHelper == null) {
            // After onDestroy the helper is gone, so results are dropped.
            return;
        }
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        // Places the window at the top of the visible display frame, full width and as tall as
        // that frame.
        final Window window = getWindow();
        final Rect area = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(area);
        final WindowManager.LayoutParams params = window.getAttributes();
        params.y = area.top;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = area.height();
        window.setAttributes(params);

        // Inflated without a parent because it becomes the custom view of the donate dialog.
        donateView = getLayoutInflater().inflate(R.layout.donate, null);

        skuListView = donateView.findViewById(R.id.donate_list);
        priceButton = donateView.findViewById(R.id.donate_price_button);

        prefs = new SettingsPrefs(this, "Settings");

        messageDialog = new MessageDialogFragment();
        messageDialog.setCancelable(true);
        messageDialog.setCustomView(donateView);
        messageDialog.setNegativeButton(android.R.string.cancel, this::finish);
        messageDialog.setPositiveButton(R.string.donate, this::onDonateClicked);

        // Must run after priceButton and skuListView are assigned, since it configures both.
        initSettingUi();

        messageDialog.show(getFragmentManager(), "donate dlg");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failure during dispose is only logged; the field is nulled either way so late
        // callbacks take their null branches.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IllegalArgumentException e) {
                Logger.logError(TAG, e.getMessage());
            }
        }
        billingHelper = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity closes whenever it stops being visible, rather than staying around in the
        // background.
        finish();
    }
}
