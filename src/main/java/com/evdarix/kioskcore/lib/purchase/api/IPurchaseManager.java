/*
 * Declares the contract for an in-app purchase backend: callers give it an Activity and an
 * IPurchaseManagerListener, then ask it to initialize, fetch prices, purchase, confirm a purchase
 * with its receipt, restore transactions and finally destroy. PriceInfo holds one product's price
 * as display text, numeric value and currency.
 */
package com.evdarix.kioskcore.lib.purchase.api;

import android.app.Activity;

import java.util.Collection;

public interface IPurchaseManager {

    class PriceInfo {

        public String   priceString     = null;
        public double   priceValue      = 0d;
        public String   priceCurrency   = null;
        /**
         * Starts false, so a fresh PriceInfo reads as unpriced until filled; priceValue defaults
         * to 0 and both strings to null.
         */
        public boolean  valid           = false;

        @Override
        public String toString(){
            return
                    "PriceInfo("
                        + "valid="          + this.valid
                        + ", priceString="  + this.priceString
                        + ", priceValue="   + this.priceValue
                        + ", priceCurrency="   + this.priceCurrency
                    + ")";
        }

    }

    void initialize();

    void destroy();

    void setActivity(Activity activity);

    void setListener(IPurchaseManagerListener purchaseManagerListener);

    void purchase(String productId, String userDatas);

    void confirmPurchase(String productId, String receipt);

    void retrievePrices(Collection<String> productIds);

    void restoreTransactions();

}
