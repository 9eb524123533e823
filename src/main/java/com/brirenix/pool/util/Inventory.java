package com.brirenix.pool.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The unconsumed purchases the billing service reported, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public boolean hasPurchase(String sku) { return mPurchases.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }

    /**
     * Keyed by SKU: a later purchase of the same SKU replaces the earlier one.
     */
    void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
}
