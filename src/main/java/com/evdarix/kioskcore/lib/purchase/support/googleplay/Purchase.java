package com.evdarix.kioskcore.lib.purchase.support.googleplay;

import net.arnx.jsonic.JSON;

import java.util.Map;

/**
 * A purchase as the store reports it, read from its JSON data (the helper has checked the store's
 * signature of that data).
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final Map<String, Object> mJson;

    public Purchase(String itemType, String jsonPurchaseInfo) {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mJson = JSON.decode(jsonPurchaseInfo);
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return (String) mJson.get("productId"); }
    public String getToken() { return (String) mJson.get("purchaseToken"); }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
