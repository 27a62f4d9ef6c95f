/*
 * Parses the sku from productId and the token from purchaseToken. Either key missing, or text that
 * is not JSON, throws JSONException, which IabHelper turns into a bad-response result.
 */
package com.welsaro.inapppurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store's signed purchase data (JSON) describes it; its token is what a consume
 * hands back to the store.
 */
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() { return mSku; }

    public String getToken() { return mToken; }
}
