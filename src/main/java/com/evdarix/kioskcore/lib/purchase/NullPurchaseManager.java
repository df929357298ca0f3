/*
 * Answers initialization, purchase, purchase confirmation and price requests with fixed successful
 * results after a one-second delay, and ignores transaction restores. Each listener callback runs
 * on the main thread through mHandler, so setListener must be called before a delay expires.
 * destroy removes no pending runnables from the handler, so requests already queued still run
 * afterwards.
 */
package com.evdarix.kioskcore.lib.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManagerListener;
import com.evdarix.ml451.v2.core.debug.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Null implementation of the {@link IPurchaseManager} interface, used when there is no need to
 * implement in-app purchases but they should still be checked by model code.
 */
public class NullPurchaseManager implements IPurchaseManager {
    private static boolean DEBUG = true;
    private static final String TAG = NullPurchaseManager.class.getSimpleName();

    /**
     * Main-looper handler through which every listener callback in this class is delivered.
     */
    private Handler mHandler;
    private Activity mActivity;
    private IPurchaseManagerListener mListener;

    public NullPurchaseManager(Activity activity) {
        mHandler = new Handler(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void initialize() {
        // The one-second delay makes setup look asynchronous; onInitializeSuccess then posts
        // again, so the listener hears of success on a later main-looper turn.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onInitializeSuccess("Finish initialization (null manager)");
            }
        }, 1000L);
    }

    @Override
    public void setListener(IPurchaseManagerListener listener) {
        mListener = listener;
    }

    @Override
    public void destroy() {
        // Only drops references; delayed runnables already posted to mHandler stay queued and
        // still fire.
        mActivity = null;
        mListener = null;
    }

    @Override
    public void purchase(final String payload, final String productIdentifier) {
        // simulate long purchase processing
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("message", "Purchase success (null manager)");
                // A fixed receipt value, so nothing downstream can tell one simulated purchase
                // from another by its receipt.
                result.put("receipt", "DEBUG");
                mListener.onPurchaseSuccess(payload, productIdentifier, result);
            }
        }, 1000L);
    }

    @Override
    public void confirmPurchase(final String payload, final String productIdentifier) {
        // simulate long purchase processing
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", (Object) "Purchase confirm success (null manager)"));
            }
        }, 1000L);
    }

    @Override
    public void retrievePrices(final Collection<String> productIdentifiers) {
        // simulate long retrievePrices processing
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, PriceInfo> prices = new HashMap<>();
                for (String productId: productIdentifiers) {
                    // The check only matters for duplicate ids, which collapse to one entry; for
                    // example {"a", "a", "b"} yields a two-entry map, each priced 1.0 EUR and
                    // marked valid.
                    if (! prices.containsKey(productId)) {
                        PriceInfo priceInfo = new PriceInfo();
                        priceInfo.priceCurrency = "EUR";
                        priceInfo.priceString = "1,00 €";
                        priceInfo.priceValue = 1.0;
                        priceInfo.valid = true;
                        prices.put(productId, priceInfo);
                    }
                }
                // Posts once more through mHandler, so the map reaches the listener one
                // main-looper turn after the delay ends.
                onPricesRetrieved(prices);
            }
        }, 1000L);
    }

    @Override
    public void restoreTransactions() {
        // silently ignore
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /* -- IPurchaseManagerListener sync/handle to async -- */

    private void onPricesRetrieved(final Map<String, PriceInfo> prices) {
        Log.i(TAG, "Prices retrieved: " + prices);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPricesRetrieved(prices);
            }
        });
    }

    private void onInitializeFailure(final String message) {
        Log.e(TAG, "Initialize failure: " + message);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInitializeFailure(Collections.singletonMap("message", (Object) message));
            }
        });
    }

    private void onInitializeSuccess(final String message) {
        Log.i(TAG, "Initialize success: " + message);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInitializeSuccess(Collections.singletonMap("message", (Object) message));
            }
        });
    }
}
