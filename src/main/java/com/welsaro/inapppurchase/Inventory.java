/*
 * IabHelper fills both package-private maps directly while answering a query, and a repeated sku
 * overwrites the earlier entry. Callers only read through the two getters.
 */
package com.welsaro.inapppurchase;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the details of the skus asked for, each
 * by sku. A sku that is not there gives null.
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
