/*
 * Reads a product's id, price text, currency and micros amount from a decoded JSON map, and keeps
 * the item type it was queried under.
 */
package com.evdarix.kioskcore.lib.purchase.support.googleplay;

import net.arnx.jsonic.JSON;

import java.util.Map;

/**
 * A product as the store lists it, read from the store's details JSON.
 */
public class SkuDetails {
    private final String mItemType;
    private final Map<String, Object> mJson;

    public SkuDetails(String itemType, String json) {
        mItemType = itemType;
        mJson = JSON.decode(json);
    }

    public String getSku() { return (String) mJson.get("productId"); }
    public String getType() { return mItemType; }
    public String getPrice() { return (String) mJson.get("price"); }
    public String getPriceCurrencyCode() { return (String) mJson.get("price_currency_code"); }
    /**
     * A missing key makes the cast yield null, and longValue then throws NullPointerException.
     */
    public long getPriceAmountMicros() { return ((Number) mJson.get("price_amount_micros")).longValue(); }

    @Override
    public String toString() {
        return "SkuDetails:" + JSON.encode(mJson);
    }
}
