/*
 * Wraps the billing service stub. startSetup binds it and reports on the caller's thread.
 * queryInventoryAsync and consumeAsync run service calls on a new thread and post their listener
 * to the main looper. launchPurchaseFlow stores the request code, item type and listener that
 * handleActivityResult later reads to end the flow. startSetup must have bound the service before
 * any other call. mAsyncInProgress is raised as each of these starts and lowered just before its
 * listener runs; these methods only report it and don't refuse a second call.
 */
package com.evdarix.kioskcore.lib.purchase.support.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.evdarix.stubs.playbilling.PlayBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the store's in-app billing service: setup, inventory queries, the purchase flow and
 * consumption. A purchase counts only when its signature verifies against the public key given to
 * the constructor; with no key, no purchase passes. One asynchronous operation runs at a time, and
 * listeners are called on the main thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes mark failures found by the helper itself rather than answered by the service.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    /**
     * Passed to the service as the product type; an inventory query covers both, in-app first.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Extra keys read from the purchase dialog's result intent in handleActivityResult.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Used to post async results, so every async listener runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayBillingService mService;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * Volatile because it may be raised on a calling thread and lowered on the main thread, and it
     * can be read from either.
     */
    private volatile boolean mAsyncInProgress = false;

    /**
     * State of the single pending purchase flow; a second launch before the first ends overwrites
     * all three fields.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Prefers the application context, so the helper does not keep a passed Activity alive.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds the store's billing service and checks that in-app billing is supported.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mService = PlayBillingService.bind(mContext);
        if (mService == null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        } else if (!mService.isBillingSupported(ITEM_TYPE_INAPP)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not supported."));
        } else {
            logDebug("Setup successful.");
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Queries the owned purchases and, when asked, the details of the owned products and of
     * moreSkus, off the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        flagStartAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = new Inventory();
                try {
                    // Each type gets its own sku list, so details are requested per type with only
                    // that type's owned products.
                    for (String itemType : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                        List<String> skus = new ArrayList<String>();
                        // Each owned entry is a pair: the purchase JSON at index 0 and its
                        // signature at index 1.
                        for (String[] owned : mService.getPurchases(itemType)) {
                            // A purchase that fails verification is left out of the inventory and
                            // also out of the details request, unless moreSkus names it.
                            if (verifyPurchase(owned[0], owned[1])) {
                                Purchase purchase = new Purchase(itemType, owned[0]);
                                inventory.addPurchase(purchase);
                                skus.add(purchase.getSku());
                            } else {
                                Log.w(mDebugTag, "Purchase signature verification failed; not adding item: " + owned[0]);
                            }
                        }
                        if (querySkuDetails) {
                            if (moreSkus != null) {
                                // moreSkus is appended under both types, so each extra sku is
                                // queried as in-app and as a subscription. A repeated sku's
                                // details replace the earlier entry in the inventory.
                                skus.addAll(moreSkus);
                            }
                            for (String json : mService.getSkuDetails(itemType, skus)) {
                                inventory.addSkuDetails(new SkuDetails(itemType, json));
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including a null service, keeps the inventory gathered so far.
                    // For example, if the subscription query throws, the listener still gets the
                    // in-app purchases along with a failing result.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the listener runs, so the listener can start the next
                        // operation with the flag already down.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the store's purchase dialog over act. Its result comes back to act's onActivityResult
     * under requestCode, and the app hands it to handleActivityResult, which ends the flow.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        flagStartAsync();
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;
        // The answer comes back through the activity result, not through a listener call here, so
        // the flag stays raised until handleActivityResult runs.
        mService.launchBuyFlow(act, requestCode, mContext.getPackageName(), sku, itemType, extraData);
    }

    /**
     * Ends a purchase flow with the store dialog's result. Returns false for a result that isn't
     * the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false once the flow has been handled, because the listener is cleared
        // below; in that case the async flag is left as it is.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a second delivery of the same result returns false
        // instead of reporting twice.
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code counts as OK, so in that case the activity result code alone
        // decides cancellation.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature"), null);
            } else if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            } else {
                // The item type comes from the launch call, not from the returned data.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(mPurchasingItemType, purchaseData));
            }
        } else {
            // For example, an activity result other than RESULT_OK with no response code extra:
            // the code defaults to 0 and is reported as 1, user canceled. A nonzero code passes
            // through unchanged.
            listener.onIabPurchaseFinished(new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode,
                    "Purchase did not end with a payment"), null);
        }
        return true;
    }

    /**
     * Consumes an owned in-app purchase, off the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is read from the purchase JSON's purchaseToken, and the service's
                // response code becomes the result code as it is.
                int response = mService.consumePurchase(purchase.getToken());
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * True only when the signature of signedData verifies against the constructor's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Null data or a null signature also fails here instead of throwing.
        if (mSignatureBase64 == null || mSignatureBase64.length() == 0 || signedData == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call, as X.509 SubjectPublicKeyInfo bytes
            // carried in Base64.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the data's UTF-8 bytes, so the JSON must be passed exactly as
            // it was received.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(mDebugTag, "Signature verification error: " + e);
            return false;
        }
    }

    private void flagStartAsync() {
        mAsyncInProgress = true;
    }

    private void flagEndAsync() {
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
