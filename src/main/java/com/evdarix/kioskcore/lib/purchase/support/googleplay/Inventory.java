/*
 * Holds what one inventory query found, in two maps keyed by product id. Only classes in this
 * package fill it, and a later entry with the same id replaces the earlier one.
 */
package com.evdarix.kioskcore.lib.purchase.support.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the details of the products asked for and the owned purchases.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    /**
     * Returns a new list, so changes to it don't touch the inventory; its order follows the
     * HashMap and is not defined.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
    void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }

    @Override
    public String toString() {
        return "Inventory(skus=" + mSkuMap.keySet() + ", purchases=" + mPurchaseMap.keySet() + ")";
    }
}
