/*
 * Base class for purchase operations that holds the product identifier and the payment service
 * provider. The provider defaults to the global KioskCoreContext value at construction. Here start
 * and the resume and remove methods do nothing, and subclasses such as the issue and term
 * purchases supply start.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;

public class PurchaseOperation extends DefaultAPIOperation {

    private String productIdentifier;
    private String paymentServiceProvider;

    public PurchaseOperation(Context context) { this(context, null); }

    public PurchaseOperation(Context context, DefaultOperation.OperationCallback callback) {
        super(context, callback);
        // The default comes from the global context when the object is built; a later
        // setPaymentServiceProvider call overrides it.
        setPaymentServiceProvider(KioskCoreContext.defaultContext().getPaymentServiceProvider());
    }

    @Override
    public void start() {
    }
    
    public  String getPaymentServiceProvider() { return paymentServiceProvider; }
    public  void setPaymentServiceProvider(String gateway) {
        paymentServiceProvider = gateway;
    }
    
    public String getProductIdentifier() { return productIdentifier; }
    public void setProductIdentifier(String identifier) {
        productIdentifier = identifier;
    }


    public void resumeOperationForProductId(String identifier) {
    }

    public void removeOperationForProductId(String identifier) {
    }
}
