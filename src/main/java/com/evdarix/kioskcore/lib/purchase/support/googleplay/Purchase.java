package com.evdarix.kioskcore.lib.purchase.support.googleplay;

import net.arnx.jsonic.JSON;

import java.util.Map;

/**
 * A purchase as the store reports it: its JSON data and the store's signature of that data.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final Map<String, Object> mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = JSON.decode(jsonPurchaseInfo);
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return (String) mJson.get("productId"); }
    public String getToken() { return (String) mJson.get("purchaseToken"); }
    public String getDeveloperPayload() { return (String) mJson.get("developerPayload"); }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
