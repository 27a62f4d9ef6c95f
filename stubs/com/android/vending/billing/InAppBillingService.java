/*
 * Stand-in for Google Play's in-app billing service (the store app's service that the billing
 * helper binds to; not part of this build). It sells the four donation skus and answers "unpaid":
 * no purchase is owned, and its purchase screen ends as cancelled unless a test has called
 * approvePurchase for that sku. Like the store, it signs each purchase with a key pair whose public
 * half (publicKey()) is what an app would be given to check signatures. Its state lives per
 * application; setBillingAvailable(false) makes it report billing as unavailable, and without a
 * connected network (ConnectivityManager) it answers service unavailable to every query.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class InAppBillingService {
    private static final int OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2,
            BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** sku, title, price */
    private static final String[][] PRODUCTS = {
            {"com.welsaro.screenlock.30", "Donate $0.30", "$0.30"},
            {"com.welsaro.screenlock.60", "Donate $0.60", "$0.60"},
            {"com.welsaro.screenlock.300", "Donate $3.00", "$3.00"},
            {"com.welsaro.screenlock.600", "Donate $6.00", "$6.00"},
    };

    private static final KeyPair KEYS = newKeyPair();
    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private static class Store {
        boolean billingAvailable = true;
        final Set<String> approved = new HashSet<>();
        /** sku -> {purchase data, signature, token} */
        final Map<String, String[]> owned = new LinkedHashMap<>();
    }

    private final Context context;
    private final Store store;

    /** Binding to the service. */
    public InAppBillingService(Context context) {
        this.context = context.getApplicationContext();
        this.store = store(context);
    }

    public int isBillingSupported(String packageName) {
        return store.billingAvailable ? OK : BILLING_UNAVAILABLE;
    }

    /** Adds the JSON details of each asked sku the store sells to out. */
    public int getSkuDetails(String packageName, List<String> skus, List<String> out) {
        int response = availability();
        if (response != OK) {
            return response;
        }
        for (String[] p : PRODUCTS) {
            if (skus.contains(p[0])) {
                Map<String, Object> details = new HashMap<>();
                details.put("productId", p[0]);
                details.put("type", "inapp");
                details.put("title", p[1]);
                details.put("price", p[2]);
                out.add(new JSONObject(details).toString());
            }
        }
        return OK;
    }

    /** Adds each owned purchase's data and signature to data and signatures. */
    public int getPurchases(String packageName, List<String> data, List<String> signatures) {
        int response = availability();
        if (response != OK) {
            return response;
        }
        for (String[] p : store.owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        return OK;
    }

    /** RESPONSE_CODE, and when it is OK, BUY_INTENT: the intent that opens the purchase screen. */
    public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
        Bundle bundle = new Bundle();
        int response = availability();
        if (response == OK && !sells(sku)) {
            response = ITEM_UNAVAILABLE;
        } else if (response == OK && store.owned.containsKey(sku)) {
            response = ITEM_ALREADY_OWNED;
        }
        bundle.putInt("RESPONSE_CODE", response);
        if (response == OK) {
            bundle.putParcelable("BUY_INTENT", new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending").putExtra("packageName", packageName)
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload));
        }
        return bundle;
    }

    public int consumePurchase(String packageName, String purchaseToken) {
        int response = availability();
        if (response != OK) {
            return response;
        }
        for (Map.Entry<String, String[]> e : store.owned.entrySet()) {
            if (e.getValue()[2].equals(purchaseToken)) {
                store.owned.remove(e.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /**
     * What the purchase screen opened by buyIntent returns: cancelled (unpaid) unless a test has
     * approved this sku, in which case the sku is owned from now on and its signed purchase comes
     * back.
     */
    public static Instrumentation.ActivityResult purchaseScreenResult(Context context, Intent buyIntent) {
        Store store = store(context);
        String sku = buyIntent.getStringExtra("sku");
        Intent data = new Intent();
        if (!store.approved.remove(sku)) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        Map<String, Object> purchase = new HashMap<>();
        String token = UUID.randomUUID().toString();
        purchase.put("packageName", buyIntent.getStringExtra("packageName"));
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
        purchase.put("purchaseToken", token);
        String json = new JSONObject(purchase).toString();
        String signature = sign(json);
        store.owned.put(sku, new String[]{json, signature, token});
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** Tests only: the next purchase screen for sku ends paid. */
    public static void approvePurchase(Context context, String sku) {
        store(context).approved.add(sku);
    }

    /** Tests only. */
    public static void setBillingAvailable(Context context, boolean available) {
        store(context).billingAvailable = available;
    }

    /** The base64-encoded X.509 public key that checks the store's purchase signatures. */
    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private int availability() {
        if (!store.billingAvailable) {
            return BILLING_UNAVAILABLE;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() ? OK : SERVICE_UNAVAILABLE;
    }

    private static boolean sells(String sku) {
        for (String[] p : PRODUCTS) {
            if (p[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized Store store(Context context) {
        Context app = context.getApplicationContext();
        Store store = STORES.get(app);
        if (store == null) {
            store = new Store();
            STORES.put(app, store);
        }
        return store;
    }

    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KEYS.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
