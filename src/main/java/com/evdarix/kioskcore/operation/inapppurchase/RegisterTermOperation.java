package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers a store purchase of a subscription term with the platform
 * ("inapppurchase"/"register_term"): the product, the store receipt and the payment service
 * provider.
 */
public class RegisterTermOperation extends PurchaseOperation {

    private String mReceipt;
    private String mTermMid;

    public RegisterTermOperation(Context context) {
        this(context, null);
    }

    public RegisterTermOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("term", mTermMid);
        params.put("product_id", getProductIdentifier());
        params.put("receipt", mReceipt);
        params.put("payment_service_provider", getPaymentServiceProvider());
        sendRequest("inapppurchase", "register_term", params);
    }

    public void setReceipt(String receipt) { mReceipt = receipt; }
    public void setTermMid(String mid) { mTermMid = mid; }
}
