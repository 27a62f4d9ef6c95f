/*
 * Reads productId and title from the JSON. A missing key, or text that is not JSON, throws
 * JSONException, and IabHelper then reports the query as a bad response.
 */
package com.welsaro.inapppurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the store sells, from the JSON details it returns.
 */
public class SkuDetails {
    String mSku;
    String mTitle;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mTitle = o.getString("title");
    }

    public String getSku() { return mSku; }

    public String getTitle() { return mTitle; }
}
