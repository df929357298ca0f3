package com.evdarix.kioskcore.lib.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManagerListener;
import com.evdarix.kioskcore.lib.purchase.support.googleplay.IabBroadcastReceiver;
import com.evdarix.kioskcore.lib.purchase.support.googleplay.IabHelper;
import com.evdarix.kioskcore.lib.purchase.support.googleplay.IabResult;
import com.evdarix.kioskcore.lib.purchase.support.googleplay.Inventory;
import com.evdarix.kioskcore.lib.purchase.support.googleplay.Purchase;
import com.evdarix.kioskcore.lib.purchase.support.googleplay.SkuDetails;
import com.evdarix.ml451.v2.core.debug.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IPurchaseManager} implementation which is abstracting away the usage of Google Play
 * Billing.
 *
 * In other words, you may want to swap this class with another class implementing
 * {@link IPurchaseManager}, if you intend to use another (payment provider) entity than Google Play
 * to manage your app purchases and in-app subscriptions.
 */
public class GooglePlayPurchaseManager implements IPurchaseManager {
    private static boolean DEBUG = true;
    private static final String TAG = GooglePlayPurchaseManager.class.getSimpleName();

    // The helper object
    private IabHelper mHelper;
    private Activity mActivity;

    // Receiver notified when the purchases are updated
    IabBroadcastReceiver mBroadcastReceiver;

    // Public key used to verify purchase signatures
    private String mAppPublicKey;

    // Handler bound to the main looper
    private Handler mHandler;

    // Will receive callback events once the billing manager is ready to use.
    private IPurchaseManagerListener mListener;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Indicates the billing manager is ready after {@link #initialize()} succeeds. It is reset to
    // `false` by {@link #destroy()}. This is to prevent {@link #retrievePrices} to enqueue its
    // runnable more than it should.
    private boolean mReady;

    // Runnables that will be executed as soon a the billing manager goes into the "ready" state.
    private List<Runnable> mPostInitializeRunnables;

    /**
     * Only stores state; billing setup waits for initialize(). The handler is bound to the main
     * looper, so every runnable posted through it, including all retries and most listener
     * callbacks, runs on the main thread.
     */
    public GooglePlayPurchaseManager(Activity activity, String appPublicKey) {
        mReady = false;
        mPostInitializeRunnables = new ArrayList<Runnable>();
        mHandler = new Handler(Looper.getMainLooper());

        Log.d(TAG, "Init with public key: " + appPublicKey);
        mAppPublicKey = appPublicKey;
        mActivity = activity;
    }

    @Override
    public void setListener(IPurchaseManagerListener listener) {
        mListener = listener;
    }

    @Override
    public void initialize() {
        // Setup is posted instead of run inline. initialize() returns before any helper work
        // starts, and the helper is always created on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                internalInitialize();
            }
        });
    }

    /**
     * Creates the helper, starts setup, registers the purchases-updated receiver and runs a first
     * inventory query. Only after that query succeeds is the manager marked ready and the queued
     * runnables run.
     */
    private void internalInitialize() {
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mActivity, mAppPublicKey);

        // enable debug logging (so that we see useful outputs)
        mHelper.enableDebugLogging(DEBUG, TAG);


        Log.d(TAG, "Start in-app setup");
        // Captured so the inner listener locks the same monitor that retrievePrices and
        // restoreTransactions lock when they queue runnables.
        final GooglePlayPurchaseManager manager = this;
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup is reported to the listener and leaves mReady false, so runnables
                // queued by retrievePrices or restoreTransactions stay queued.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    onInitializeFailure("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Important: Dynamically register for broadcast messages about updated purchases.
                // We register the receiver here instead of as a <receiver> in the Manifest
                // because we always query the inventory at startup, so therefore we can ignore
                // any broadcasts sent while the app isn't running.
                // The receiver must be registered after IabHelper is setup, but before the
                // first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                    public void receivedBroadcast() {
                        // Received a broadcast notification that the inventory of items has changed
                        refreshInventory();
                    }
                });
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // Any matching broadcast triggers refreshInventory(), whose result is ignored; it
                // only re-syncs the helper's view of owned items.
                mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(true, null, new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        Log.d(TAG, "Query inventory finished.");

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) return;

                        // Is it a failure?
                        if (result.isFailure()) {
                            onInitializeFailure("Failed to query inventory: " + result);
                            return;
                        }

                        // This sets mReady before the queue is drained, so retrievePrices and
                        // restoreTransactions calls from here on run directly instead of joining
                        // the list.
                        onInitializeSuccess("Query inventory was successful / " + result + " / " + inventory);

                        // notify that the manager is ready
                        synchronized (manager) {
                            // swap out the queue of runnables to avoid "currently modifying this list"
                            // problem if the manager receives notification while it's dequeuing the
                            // runnables, which would schedule runnables to be executed on the next initialize
                            List<Runnable> runnables = mPostInitializeRunnables;
                            // Replayed runnables call retrievePrices or restoreTransactions, which
                            // now see mReady true and go straight to refreshInventory instead of
                            // re-queueing. Any add that still happens lands in the fresh list, not
                            // the one being iterated.
                            mPostInitializeRunnables = new ArrayList<Runnable>();

                            // execute runnables
                            for (Runnable r : runnables) {
                                // Runs while holding the lock, so a slow runnable delays any other
                                // thread trying to queue one.
                                r.run();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void destroy() {
        // A second call does nothing because mHelper is cleared here. The posted retry wrappers
        // and the purchase-finished callback test mHelper and drop their work once it is null.
        if (mHelper != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
            mHelper = null;
            mActivity = null;
            // After this, retrievePrices and restoreTransactions queue their work again until a
            // new initialize() succeeds.
            mReady = false;
        }
    }

    @Override
    public void purchase(final String payload, final String productIdentifier) {
        // Each call runs a fresh inventory query that includes this sku. An unknown product fails,
        // an owned product succeeds with its existing token as receipt, and anything else starts
        // the purchase flow with the payload as extra data.
        Log.d(TAG, "Manager.purchase(" + payload + ", " + productIdentifier + ") ...");
        // query inventory of fresh data for the product
        // -> if the product is not on Google Play, report a purchase failure
        // -> if the product is already purchased, report a success but warn through logs
        // -> otherwise launch the purchase flow, which shows a dialog

        List<String> moreSkus = new ArrayList<String>();
        moreSkus.add(productIdentifier);
        refreshInventory(moreSkus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                SkuDetails details = inv.getSkuDetails(productIdentifier);
                if (details == null) { // product not found in Play Store inventory
                    String message = "Product not found in Google Play inventory.";

                    Log.e(TAG, message);
                    mListener.onPurchaseFailure(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                } else {
                    Purchase purchase = inv.getPurchase(productIdentifier);
                    if (purchase != null) {
                        String message = "Item already purchased.";
                        Log.w(TAG, message);

                        Map<String, Object> _data = new HashMap<>();
                        _data.put("receipt", purchase.getToken());
                        _data.put("message", message);
                        mListener.onPurchaseSuccess(payload, productIdentifier, _data);
                    } else {
                        // The flow finishes through handleActivityResult, so the hosting activity
                        // has to pass its activity results there for this listener to be called.
                        launchPurchaseFlow(mActivity, productIdentifier, details.getType(), null, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                // Have we been disposed of in the meantime? If so, quit.
                                if (mHelper == null) {
                                    return;
                                }

                                if (result != null && result.isSuccess() && info != null) {
                                    // Even when Play reports success, a purchase for a different
                                    // sku than the one requested is reported as a failure.
                                    if (!productIdentifier.equals(info.getSku())) {
                                        String message = "Google Play returned wrong sku: " + info.getSku() + " should be " + productIdentifier;
                                        Log.e(TAG, message);
                                        mListener.onPurchaseFailure(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                                    } else {
                                        String message = "Google Play purchase success: " + info;
                                        Log.i(TAG, message);
                                        Map<String, Object> _data = new HashMap<>();
                                        _data.put("receipt", info.getToken());
                                        _data.put("message", message);
                                        mListener.onPurchaseSuccess(payload, productIdentifier, _data);
                                    }
                                } else {
                                    String message = "Google Play purchase error: " + result;
                                    Log.e(TAG, message);
                                    mListener.onPurchaseFailure(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                                }
                            }
                        }, payload);
                    }
                }
            }
        });
    }

    @Override
    public void confirmPurchase(final String payload, final String productIdentifier) {
        // Only "inapp" products are consumed. Any other type is confirmed at once, since nothing
        // needs consuming.
        Log.d(TAG, "Manager.confirmPurchase(" + payload + ", " + productIdentifier + ") ...");
        List<String> moreSkus = new ArrayList<String>();
        moreSkus.add(productIdentifier);
        refreshInventory(moreSkus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                SkuDetails details = inv.getSkuDetails(productIdentifier);
                // This branch needs details to be non-null, so an unknown product falls through to
                // the not-found failure below rather than being confirmed.
                if (details != null && ! "inapp".equals(details.getType())) {
                    // there is no need to consume a subscription (or any non `in-app` product)
                    // -> just confirm the purchase instantly
                    String message = "No need to consume a subscription (or any non `in-app` product).";
                    Log.d(TAG, message);
                    mListener.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                } else if (details == null) { // product not found in Play Store inventory
                    String message = "Product not found in Google Play inventory.";
                    Log.e(TAG, message);
                    mListener.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                } else if (! inv.hasPurchase(productIdentifier)) {
                    String message = "Item not owned cannot be consumed to confirm purchase.";
                    Log.e(TAG, message);
                    mListener.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                } else {
                    Purchase purchase = inv.getPurchase(productIdentifier);
                    // Even when hasPurchase is true, a null purchase is reported as a failure and
                    // never passed to consumeAsync.
                    if (purchase == null) {
                        String message = "Could not find purchased item in inventory";
                        Log.e(TAG, message);
                        mListener.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                    } else {
                        consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                if (result.isSuccess()) {
                                    String message = "Purchase confirm success: " + result;
                                    Log.d(TAG, message);
                                    mListener.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                                } else {
                                    String message = "Error when confirming purchase: " + result;
                                    Log.e(TAG, message);
                                    mListener.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", (Object) message));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void retrievePrices(final Collection<String> productIdentifiers) {
        // Before the manager is ready, the call is queued and replayed with the same collection
        // after the first successful inventory query. If initialization never succeeds, it never
        // runs. The queue is changed only under the lock that the drain in internalInitialize
        // holds.
        if (! mReady) {
            synchronized (this) {
                mPostInitializeRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        retrievePrices(productIdentifiers);
                    }
                });
            }
        } else {
            ArrayList<String> moreSkus = new ArrayList<String>();
            // Copied because refreshInventory takes a List. A duplicated id stays in the query but
            // maps to a single entry in the result.
            moreSkus.addAll(productIdentifiers);
            Log.d(TAG, "Querying inventory to retrieve prices of: " + moreSkus + ".");
            refreshInventory(moreSkus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Map of (productId => PriceInfo)
                    Map<String, PriceInfo> prices = new HashMap<>();

                    // Is it a failure?
                    if (result.isFailure()) {
                        // On failure the listener is still called, but with an empty map instead
                        // of invalid entries for each id.
                        onPricesRetrieved(prices);
                    } else {
                        // add ("valid") PriceInfos from the Google Play inventory
                        for (String productId : productIdentifiers) {
                            SkuDetails details = inventory.getSkuDetails(productId);
                            if (details != null) {
                                PriceInfo priceInfo = new PriceInfo();
                                priceInfo.priceCurrency = details.getPriceCurrencyCode();
                                priceInfo.priceString = details.getPrice();
                                // Micros to currency units as a double, for example 1990000 micros
                                // gives about 1.99. The result may carry floating-point rounding
                                // error.
                                priceInfo.priceValue = (double) details.getPriceAmountMicros() * 0.000001;
                                priceInfo.valid = true;

                                prices.put(productId, priceInfo);
                            }
                        }

                        // fill PriceInfos of missing details to be "invalid"
                        for (String productId : productIdentifiers) {
                            // On success every requested id ends up in the map. Ids without
                            // details get valid=false, priceString "?", priceValue -1.0 and a null
                            // currency, so callers check valid before using the price.
                            if (! prices.containsKey(productId)) {
                                PriceInfo priceInfo = new PriceInfo();
                                priceInfo.priceCurrency = null;
                                priceInfo.priceString = "?";
                                priceInfo.priceValue = -1.0;
                                priceInfo.valid = false;

                                prices.put(productId, priceInfo);
                            }
                        }

                        onPricesRetrieved(prices);
                    }
                }
            });
        }
    }

    @Override
    public void restoreTransactions() {
        // Queued before the manager is ready, in the same way and under the same lock as
        // retrievePrices.
        if (! mReady) {
            synchronized (this) {
                mPostInitializeRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        restoreTransactions();
                    }
                });
            }
        } else {
            // No extra skus are requested. The receipt list is built from every purchase in the
            // returned inventory and is empty when nothing is owned.
            refreshInventory(null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (!result.isSuccess()) {
                        String message = "Error when restoring transactions: " + result;
                        Log.e(TAG, message);
                        mListener.onRestoreTransactionsFailure(Collections.singletonMap("message", (Object) message));
                    } else {
                        List<Map<String, Object>> receiptList = new ArrayList<Map<String, Object>>();
                        for (Purchase purchase : inventory.getAllPurchases()) {
                            Map<String, Object> info = new HashMap<String, Object>();
                            info.put("productId", purchase.getSku());
                            info.put("purchaseKind", purchase.getItemType());
                            info.put("purchaseToken", purchase.getToken());
                            receiptList.add(info);
                        }

                        // For example, 1 gives "Retrieved 1 product", while 0 or 3 give
                        // "products".
                        String message = "Retrieved " + receiptList.size() + " product" + (receiptList.size() == 1 ? "" : "s") + ": " + result;
                        Log.d(TAG, message);
                        Map<String, Object> info = new HashMap<String, Object>();
                        info.put("message", message);
                        info.put("receiptList", receiptList);
                        mListener.onRestoreTransactionsSuccess(info);
                    }
                }
            });
        }
    }

    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before initialize() has created the helper or after destroy(), leaving the
        // caller to handle the result itself.
        if (mHelper == null) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /* -- IPurchaseManagerListener sync/handle to async -- */

    private void onPricesRetrieved(final Map<String, PriceInfo> prices) {
        Log.i(TAG, "Prices retrieved: " + prices);
        // Listener calls are posted to the main thread. The map is handed over as built.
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
        // Set on whichever thread delivers the inventory callback, before the success callback is
        // posted.
        mReady = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInitializeSuccess(Collections.singletonMap("message", (Object) message));
            }
        });
    }

    /** Refreshes the inventory, ignoring the result. */
    private void refreshInventory() {
        refreshInventory(null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // nothing to do
            }
        });
    }

    /* -- hack the IabHelper async-only methods -- */
    private void refreshInventory(final List<String> moreSkus, final IabHelper.QueryInventoryFinishedListener listener) {
        // Each helper wrapper posts to the main thread and, while the helper reports an async
        // operation in progress, re-posts itself every 500 ms with no retry limit. After destroy()
        // the request is dropped silently and the listener is never called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHelper == null) {
                    // disposed, nothing to do
                } else if (mHelper.isAsyncInProgress()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshInventory(moreSkus, listener);
                        }
                    }, 500L);
                } else {
                    mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            Log.d(TAG, "Query inventory finished (refresh).");

                            if (result.isFailure()) {
                                Log.e(TAG, "Failed to query inventory (refresh): " + result);
                            }

                            // Failures are passed on too, so each caller decides how to react to
                            // them.
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    });
                }
            }
        });
    }

    private void launchPurchaseFlow(final Activity act, final String sku, final String itemType,
                                    final List<String> oldSkus, final int requestCode,
                                    final IabHelper.OnIabPurchaseFinishedListener listener,
                                    final String extraData) {
        // Uses the same post-and-retry pattern as refreshInventory, so a purchase never starts
        // while another helper operation is running.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHelper == null) {
                    // disposed, nothing to do
                } else if (mHelper.isAsyncInProgress()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchPurchaseFlow(act, sku, itemType, oldSkus, requestCode, listener, extraData);
                        }
                    }, 500L);
                } else {
                    mHelper.launchPurchaseFlow(act, sku, itemType, oldSkus, requestCode, listener, extraData);
                }
            }
        });
    }

    private void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        // Uses the same post-and-retry pattern. A consume is dropped without a callback if the
        // manager was destroyed first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHelper == null) {
                    // disposed, nothing to do
                } else if (mHelper.isAsyncInProgress()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            consumeAsync(purchase, listener);
                        }
                    }, 500L);
                } else {
                    mHelper.consumeAsync(purchase, listener);
                }
            }
        });
    }
}
