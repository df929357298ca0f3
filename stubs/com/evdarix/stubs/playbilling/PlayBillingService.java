package com.evdarix.stubs.playbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.arnx.jsonic.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Google Play's in-app billing service (the store app's billing service that an app
 * binds to). It answers unpaid: billing is supported, SKU details carry the prices of its own data
 * file (stubs/playbilling/skus.json), the inventory holds no purchase and a purchase flow ends
 * without payment, as when the buyer backs out of the store's dialog ({@link #pay} takes none).
 * Only test code may make a purchase paid, by overriding {@link #pay} in a class of its own.
 *
 * Hand-over: on a device the store app provides the service and the app binds to it. Here whoever
 * plays the store app (a test, or the start command) calls {@link #install} once; {@link #bind} is
 * what the app's billing helper calls in place of binding the service, and gives null while nothing
 * is installed, as when the store app is missing. The purchase dialog's result goes to the
 * activity's onActivityResult, as the system hands it back on a device.
 */
public class PlayBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static PlayBillingService sInstalled;

    private final Map<String, Map<String, Object>> mSkus = new LinkedHashMap<String, Map<String, Object>>();
    /** Owned purchases by sku: the purchase data JSON and its signature. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public static synchronized void install(PlayBillingService service) {
        sInstalled = service;
    }

    public static synchronized PlayBillingService bind(Context context) {
        return sInstalled;
    }

    /** Reads the SKUs from stubs/playbilling/skus.json under the working directory. */
    public PlayBillingService() throws java.io.IOException {
        this(new File("stubs/playbilling/skus.json"));
    }

    @SuppressWarnings("unchecked")
    public PlayBillingService(File skuFile) throws java.io.IOException {
        InputStream in = new FileInputStream(skuFile);
        try {
            for (Map<String, Object> sku : (List<Map<String, Object>>) JSON.decode(in)) {
                mSkus.put((String) sku.get("productId"), sku);
            }
        } finally {
            in.close();
        }
    }

    public boolean isBillingSupported(String itemType) {
        return "inapp".equals(itemType) || "subs".equals(itemType);
    }

    /** The details JSON of each known sku of that type among the asked ones. */
    public List<String> getSkuDetails(String itemType, List<String> skus) {
        List<String> details = new ArrayList<String>();
        for (String sku : skus) {
            Map<String, Object> entry = mSkus.get(sku);
            if (entry != null && itemType.equals(entry.get("type"))) {
                details.add(JSON.encode(entry));
            }
        }
        return details;
    }

    /** The owned purchases of that type, each as {purchase data JSON, signature}. */
    public synchronized List<String[]> getPurchases(String itemType) {
        List<String[]> purchases = new ArrayList<String[]>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (itemType.equals(mSkus.get(owned.getKey()).get("type"))) {
                purchases.add(owned.getValue());
            }
        }
        return purchases;
    }

    /**
     * Plays the store's purchase dialog for one sku over the activity. Its result reaches the
     * activity's onActivityResult under requestCode on the main thread's next turn, as the system
     * delivers it: a response code and, when paid, the signed purchase.
     */
    public void launchBuyFlow(final Activity activity, final int requestCode, String packageName, String sku, String itemType, String developerPayload) {
        final Intent data = new Intent();
        int response = buy(packageName, sku, itemType, developerPayload, data);
        data.putExtra("RESPONSE_CODE", response);
        final int resultCode = response == RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private synchronized int buy(String packageName, String sku, String itemType, String developerPayload, Intent data) {
        Map<String, Object> entry = mSkus.get(sku);
        if (entry == null || !itemType.equals(entry.get("type"))) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        if (mOwned.containsKey(sku)) {
            return RESULT_ITEM_ALREADY_OWNED;
        }
        String[] paid = pay(packageName, sku, developerPayload);
        if (paid == null) {
            return RESULT_USER_CANCELED;
        }
        mOwned.put(sku, paid);
        data.putExtra("INAPP_PURCHASE_DATA", paid[0]);
        data.putExtra("INAPP_DATA_SIGNATURE", paid[1]);
        return RESULT_OK;
    }

    /**
     * The store's payment step: gives the signed purchase, {purchase data JSON, signature}, once
     * paid. The stand-in takes no payment, so it gives null.
     */
    protected String[] pay(String packageName, String sku, String developerPayload) {
        return null;
    }

    /** Consumes an owned purchase by its token. */
    public synchronized int consumePurchase(String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            Map<?, ?> data = (Map<?, ?>) JSON.decode(owned.getValue()[0]);
            if (purchaseToken.equals(data.get("purchaseToken"))) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
