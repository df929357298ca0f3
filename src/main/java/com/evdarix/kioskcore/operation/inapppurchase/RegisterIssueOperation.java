package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers a store purchase of an issue with the platform ("inapppurchase"/"register_issue"):
 * the product, the store receipt, the price paid and the payment service provider.
 */
public class RegisterIssueOperation extends PurchaseOperation {

    private String mReceipt;
    private String mIssueMid;
    private String mPrice;

    public RegisterIssueOperation(Context context) {
        this(context, null);
    }

    public RegisterIssueOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", mIssueMid);
        params.put("product_id", getProductIdentifier());
        params.put("receipt", mReceipt);
        params.put("price", mPrice);
        params.put("payment_service_provider", getPaymentServiceProvider());
        sendRequest("inapppurchase", "register_issue", params);
    }

    public void setReceipt(String receipt) { mReceipt = receipt; }
    public void setIssueMid(String mid) { mIssueMid = mid; }
    public void setPrice(String price) { mPrice = price; }
}
