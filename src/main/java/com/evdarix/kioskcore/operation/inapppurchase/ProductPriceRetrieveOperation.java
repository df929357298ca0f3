/*
 * Passes the product identifiers set earlier to the purchase manager held by the default
 * kiosk-core context; neither path through start triggers this operation's callback.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Asks the purchase manager for the prices of some products. The prices come back through the
 * context's listener (onPricesRetrieved), not through this operation's callback.
 */
public class ProductPriceRetrieveOperation extends DefaultOperation {

    private Collection<String> mProductIdentifiers;

    public ProductPriceRetrieveOperation(Context context) {
        this(context, null);
    }

    public ProductPriceRetrieveOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        // The manager is looked up on each start rather than at construction, so a manager set on
        // the context later is still found.
        IPurchaseManager manager = KioskCoreContext.defaultContext().getPurchaseManager();
        // Without a manager the request is dropped and only a warning is logged.
        if (manager == null) {
            Log.w("MLKC", "No purchase manager to retrieve prices from.");
            return;
        }
        // Copies the identifiers into a new list, so setProductIdentifiers must come first: with
        // no collection set, this copy throws a NullPointerException.
        manager.retrievePrices(new ArrayList<String>(mProductIdentifiers));
    }

    public void setProductIdentifiers(Collection<String> productIdentifiers) {
        mProductIdentifiers = productIdentifiers;
    }
}
