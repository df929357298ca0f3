/*
 * Holds the app-wide kiosk configuration and routes in-app purchases. initDefaultContext builds
 * one default instance. Each of its setters stores a field and persists it through
 * KioskCoreUtils.save under a fixed key. Its constructor starts a once-per-second device-ID
 * refresh on the main thread that runs until destroy or stop. initPurchaseManager wires a
 * GooglePlayPurchaseManager whose listener takes out the per-identifier callbacks registered by
 * purchase and confirmPurchase and delivers results to them. Purchases need the manager to have
 * reported initialization success first, while confirmations made earlier are queued until it
 * does.
 */
package com.evdarix.kioskcore.operation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.FoundationContext;
import com.evdarix.kioskcore.lib.purchase.GooglePlayPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManagerListener;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.kioskcore.utils.TaskManager;
import com.evdarix.kioskcore.utils.UserDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Built only through initDefaultContext; callers reach the instance through defaultContext(),
 * which is null until then.
 */
public class KioskCoreContext {

    private static KioskCoreContext sDefaultContext = null;
    /**
     * Set by destroy(); the device-ID refresh checks it before each repost, so setting it ends
     * that loop.
     */
    private boolean mDestroyed = false;
    private Context mContext;
    /**
     * Run once by stop(), which takes the list and then sets this field to null.
     */
    private List<Runnable> mOnStopHandlers = Collections.synchronizedList(new ArrayList<Runnable>());

    private FoundationContext mFoundationContext;

    private KioskCoreContextListener mListener;

    // Purchase
    private IPurchaseManager mPurchaseManager;
    /**
     * Set by onInitializeSuccess; until then purchase fails at once and confirmPurchase queues its
     * work.
     */
    private boolean mPurchaseManagerReady = false;
    /**
     * Set by onInitializeFailure, after which purchase fails at once; neither flag is ever reset
     * here.
     */
    private boolean mPurchaseManagerBroken = false;
    /**
     * Confirmation runnables made before initialization; drained once, by onInitializeSuccess.
     */
    private List<Runnable> mPurchaseLogicRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
    /**
     * Price cache filled by onPricesRetrieved; entries are overwritten per product and never
     * removed.
     */
    private Map<String, IPurchaseManager.PriceInfo> mPricesByProduct = Collections.synchronizedMap(new HashMap<String, IPurchaseManager.PriceInfo>());
    /**
     * Keyed by purchase identifier; an entry exists from sending a purchase until the manager
     * reports its success or failure, and while it exists a second purchase with that identifier
     * is refused.
     */
    private Map<String, PurchaseCallback> mPurchaseCallbacks = Collections.synchronizedMap(new HashMap<String, PurchaseCallback>());
    /**
     * Keyed by identifier like the purchase map, but a repeated confirm simply replaces the stored
     * callback.
     */
    private Map<String, ConfirmPurchaseCallback> mConfirmPurchaseCallbacks = Collections.synchronizedMap(new HashMap<String, ConfirmPurchaseCallback>());
    /**
     * Products with a purchase in flight: added when a purchase is sent, removed on purchase
     * failure or on confirm success or failure, so a product stays here between purchase success
     * and its confirmation.
     */
    private Set<String> mCurrentlyPurchasedProductIdentifiers = Collections.synchronizedSet(new HashSet<String>());

    /**
     * A null key is only logged and the manager is still built with it. The manager is also
     * installed on the default context, so initDefaultContext must have run before this call.
     */
    public void initPurchaseManager(Activity activity, final String appPublicKey) {
        if (appPublicKey == null) {
            Log.e("451", "Application public key is undefined!");
        }
        this.mPurchaseManager = new GooglePlayPurchaseManager(activity, appPublicKey);
        this.mPurchaseManager.setListener(new IPurchaseManagerListener() {

            // Restore results are only logged; no state changes.
            @Override
            public void onRestoreTransactionsSuccess(Map<String, ?> info) {
                Log.i("MLKC", "Got restore info: " + info);
            }

            @Override
            public void onRestoreTransactionsFailure(Map<String, ?> info) {
                Log.i("MLKC", "Failed to restore: " + info);
            }

            @Override
            public void onPurchaseSuccess(String identifier, String productIdentifier, Map<String, ?> information) {
                Log.i("MLKC", "Purchase success " + identifier + " " + productIdentifier + " " + information);
                // remove rather than get, so each callback fires at most once and the identifier
                // is free for a new purchase.
                PurchaseCallback callback = mPurchaseCallbacks.remove(identifier);
                if (callback != null) {
                    callback.onSuccess(identifier, productIdentifier, information);
                }
            }

            @Override
            public void onPurchaseFailure(String identifier, String productIdentifier, Map<String, ?> information) {
                Log.i("MLKC", "Purchase failure " + identifier + " " + productIdentifier + " " + information);
                // Failure ends the purchase, so the product leaves the in-flight set before the
                // callback runs.
                mCurrentlyPurchasedProductIdentifiers.remove(productIdentifier);
                PurchaseCallback callback = mPurchaseCallbacks.remove(identifier);
                if (callback != null) {
                    callback.onFailure(identifier, productIdentifier, information);
                }
            }

            @Override
            public void onPurchaseConfirmSuccess(String identifier, String productIdentifier, Map<String, ?> information) {
                Log.i("MLKC", "Purchase confirm success " + identifier + " " + productIdentifier + " " + information);
                // Confirmation clears the in-flight mark whether it succeeds or fails.
                mCurrentlyPurchasedProductIdentifiers.remove(productIdentifier);
                ConfirmPurchaseCallback callback = mConfirmPurchaseCallbacks.remove(identifier);
                if (callback != null) {
                    callback.onSuccess(identifier, productIdentifier, information);
                }
            }

            @Override
            public void onPurchaseConfirmFailure(String identifier, String productIdentifier, Map<String, ?> information) {
                Log.i("MLKC", "Purchase confirm failure " + identifier + " " + productIdentifier + " " + information);
                mCurrentlyPurchasedProductIdentifiers.remove(productIdentifier);
                ConfirmPurchaseCallback callback = mConfirmPurchaseCallbacks.remove(identifier);
                if (callback != null) {
                    callback.onFailure(identifier, productIdentifier, information);
                }
            }

            @Override
            public void onPricesRetrieved(Map<String, IPurchaseManager.PriceInfo> pricesInfo) {
                Log.i("MLKC", "Prices retrieved " + pricesInfo.size());
                for (String product : pricesInfo.keySet()) {
                    IPurchaseManager.PriceInfo sku = pricesInfo.get(product);
                    Log.i("451", "  " + product);
                    Log.i("451", "    string:   " + sku.priceString);
                    Log.i("451", "    currency: " + sku.priceCurrency);
                    Log.i("451", "    value:    " + sku.priceValue);
                    Log.i("451", "    valid:    " + sku.valid);
                    mPricesByProduct.put(product, sku);
                }
                // The listener receives only this call's map, not the merged cache.
                if (mListener != null) {
                    mListener.onPricesRetrieved(pricesInfo);
                }
            }

            @Override
            public void onInitializeSuccess(Map<String, ?> information) {
                Log.i("MLKC", "Purchase Manager INITIALIZE SUCCESS");
                // The flag is set before draining, so a confirmPurchase made from a queued
                // runnable runs directly instead of being queued again.
                mPurchaseManagerReady = true;
                // The list is copied and cleared before running, so each queued runnable runs once
                // and iteration never touches the shared list.
                List<Runnable> runnables = new ArrayList<>(mPurchaseLogicRunnables);
                mPurchaseLogicRunnables.clear();
                for (Runnable runnable : runnables) {
                    runnable.run();
                }
            }

            @Override
            public void onInitializeFailure(Map<String, ?> information) {
                Log.i("MLKC", "Purchase Manager FAILED TO INITIALIZE: " + information);
                // Queued confirmations stay unrun; only onInitializeSuccess drains them.
                mPurchaseManagerBroken = true;
            }
        });
        defaultContext().setPurchaseManager(this.mPurchaseManager);
    }

    /**
     * Formats a cached price as units, a dot, two decimals, then the currency code. Example: 4.99
     * with EUR gives 499, then "4.99EUR"; 0.05 gives 005, then "0.05". Returns null when
     * no price was retrieved for the product.
     */
    public String getNormalizedPriceForProductIdentifier(String productIdentifier) {
        IPurchaseManager.PriceInfo price = mPricesByProduct.get(productIdentifier);
        if (price == null) {
            return null;
        }
        // %03d pads to at least three digits, so the split below always leaves at least one digit
        // before the dot.
        String value = String.format(Locale.US, "%03d", Math.round(price.priceValue * 100.0));
        value = value.substring(0, value.length() - 2) + "." + value.substring(value.length() - 2);
        if (value.startsWith(".")) {
            value = "0" + value;
        }
        value = value + price.priceCurrency;
        return value;
    }

    /**
     * Checks run in this order: no manager, broken manager, identifier already in flight, manager
     * not ready. Each failing check answers synchronously through the callback (if any) and never
     * contacts the manager.
     */
    public void purchase(final String identifier, final String productIdentifier, PurchaseCallback callback) {
        if (this.getPurchaseManager() == null) {
            if (callback != null) {
                callback.onFailure(identifier, productIdentifier, Maps.asMap("code", "unknown", "message", "Purchase manager doesn't exists"));
            }
            return;
        }
        if (mPurchaseManagerBroken) {
            if (callback != null) {
                callback.onFailure(identifier, productIdentifier, Maps.asMap("code", "unknown", "message", "Purchase manager is broken (failed to initialize)"));
            }
            return;
        }
        if (mPurchaseCallbacks.containsKey(identifier)) {
            if (callback != null) {
                callback.onFailure(identifier, productIdentifier, Maps.asMap("code", "unknown", "message", "A purchase is already running for this payload: " + identifier));
            }
            return;
        }

        final PurchaseCallback finalCallback = callback;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The callback is registered before the manager call, so a listener event fired
                // during purchase() finds it. Exceptions are printed and not passed to the
                // callback.
                try {
                    mPurchaseCallbacks.put(identifier, finalCallback);
                    mCurrentlyPurchasedProductIdentifiers.add(productIdentifier);
                    mPurchaseManager.purchase(identifier, productIdentifier);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // Nothing is queued here, unlike confirmPurchase: a call made before initialization fails,
        // and the caller must try again.
        if (mPurchaseManagerReady) {
            r.run();
        }
        else {
            if (callback != null) {
                callback.onFailure(identifier, productIdentifier, Maps.asMap("code", "unknown", "message", "Purchase manager is not initialized yet"));
            }
        }
    }

    /**
     * Has no broken-manager or duplicate-identifier checks.
     */
    public void confirmPurchase(final String identifier, final String productIdentifier, ConfirmPurchaseCallback callback) {
        if (this.getPurchaseManager() == null) {
            if (callback != null) {
                callback.onFailure(identifier, productIdentifier, Maps.asMap("code", "unknown", "message", "Purchase manager doesn't exists"));
            }
            return;
        }

        final ConfirmPurchaseCallback finalCallback = callback;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    mConfirmPurchaseCallbacks.put(identifier, finalCallback);
                    mPurchaseManager.confirmPurchase(identifier, productIdentifier);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        if (mPurchaseManagerReady) {
            r.run();
        }
        else {
            // Runs when onInitializeSuccess arrives.
            mPurchaseLogicRunnables.add(r);
        }
    }

    /**
     * setContext must come first, because every setter below persists through getContext().
     * mBasicAuth is assigned directly, so its empty value is not saved here.
     */
    private KioskCoreContext(Context context) {
        this.setContext(context);
        this.setBusiness("");
        this.setBusinessSlug("");

        this.mBasicAuth = "";

        this.setPointOfSale("");
        // The provider is chosen once, at construction, from KioskCoreUtils.shouldUseAmazonMarket.
        this.setPaymentServiceProvider(KioskCoreUtils.shouldUseAmazonMarket() ? "amazon-marketplace" : "google-play");

        this.setReleaseFormat(Lists.asList("iosv3"));
        this.setDefaultFormat("iosv3");
        // 24 lies inside the 0..500 range the setter accepts, so it is stored.
        this.setNumberOfIssuesLimitation(24);

        this.setMembersMap(new HashMap<String, Map<String, Object>>());
        // Settings "kioskcore.platformBaseURL" and "kioskcore.platformDownloadURLs" (comma-separated)
        // point a run at another platform; the hosts below are the defaults.
        this.setPlatformBaseURL(System.getProperty("kioskcore.platformBaseURL", "https://api.kiosk.example/4.0/"));
        // Splitting on commas gives one URL per entry; the default value yields a one-element
        // list.
        this.setPlatformDownloadURLs(Lists.asList((Object[]) System.getProperty("kioskcore.platformDownloadURLs", "http://content.kiosk.example/access/").split(",")));

        this.setAutomaticDownloadedAddIns(false);
        this.setAutomaticManagedPreviews(true);

        // Set here and then again at once by updateDeviceId, which keeps refreshing it.
        this.setDeviceID(KioskCoreUtils.getDeviceId(this.getContext()));
        this.setOnlyUseDeviceIDPurchaseIssue(false);
        this.setOnlyUseDeviceIDPurchaseTerm(false);

        this.setApplicationID("");

        this.updateDeviceId();
    }

    /**
     * Refreshes and persists the device ID whenever a context is set, then reposts itself every
     * 1000 ms on the main thread until this context is destroyed.
     */
    private void updateDeviceId() {
        Context context = this.getContext();
        if (context != null) {
            this.setDeviceID(KioskCoreUtils.getDeviceId(this.getContext()));
        }
        // Posting to the main looper means later refreshes and their setDeviceID writes run on the
        // main thread, whatever thread built the context.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    updateDeviceId();
                }
            }
        }, 1000);
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void destroy() {
        // Only stops the device-ID loop; purchase state and stored values are left as they are.
        mDestroyed = true;
    }

    // Instance methods
    public Context getContext() {
        return mContext;
    }

    /**
     * Setters and the device-ID refresh read this for persistence, so replacing it redirects all
     * later saves.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    public KioskCoreContextListener getListener() {
        return mListener;
    }

    /**
     * In this class the listener only ever receives onPricesRetrieved.
     */
    public void setListener(KioskCoreContextListener listener) {
        mListener = listener;
    }

    public IPurchaseManager getPurchaseManager() {
        return mPurchaseManager;
    }

    /**
     * The ready and broken flags come only from the listener installed by initPurchaseManager;
     * purchase and confirmPurchase check this field just for null.
     */
    public void setPurchaseManager(IPurchaseManager purchaseManager) {
        this.mPurchaseManager = purchaseManager;
    }

    /**
     * Handlers must be added before stop(); afterwards the field is null. destroy() then ends the
     * device-ID loop.
     */
    public void stop() {
        List<Runnable> handlers = this.mOnStopHandlers;
        this.mOnStopHandlers = null;
        for (Runnable handler : handlers) {
            handler.run();
        }
        this.destroy();
    }

    public void addOnStopHandler(Runnable r) {
        this.mOnStopHandlers.add(r);
    }

    // Members
    private static final String MEMBERS_MAP = "kMembersMap";
    private static final String MAIN_MEMBER = "kMainMember";

    private Map<String, Map<String, Object>> mMembersMap;
    private String mMainMember;

    /**
     * Replaces the whole map and saves it at once.
     */
    private void setMembersMap(Map<String, Map<String, Object>> membersMap) {
        this.mMembersMap = membersMap;
        KioskCoreUtils.save(this.getContext(), MEMBERS_MAP, this.mMembersMap);
    }

    /**
     * Returns the live map; edits made directly to it are saved only when a later add or remove
     * writes the map.
     */
    public Map<String, Map<String, Object>> getMembersMap() {
        return this.mMembersMap;
    }

    public List<Map<String, Object>> getMembers() {
        // A new list of the values in the map's iteration order; changing it does not change the
        // members.
        List<Map<String, Object>> members = new ArrayList<>(this.mMembersMap.values());
        return members;
    }

    public String getMainMember() {
        return this.mMainMember;
    }

    public void setMainMember(String mainMember) {
        this.mMainMember = mainMember;
        KioskCoreUtils.save(this.getContext(), MAIN_MEMBER, mainMember);
    }

    /**
     * The member must carry a non-null "mid", or a RuntimeException is thrown before anything
     * changes, and an existing key is replaced. A member added while no main member is set becomes
     * main by its mid, not its key: addMember("a", {mid:"m1"}) on an empty context makes "m1"
     * main.
     */
    public void addMember(String key, Map<String, Object> member) {
        if (member.get("mid") == null) {
            throw new RuntimeException("Member should have valid mid attribute");
        }
        this.mMembersMap.put(key, member);
        if (this.getMainMember() == null) {
            this.setMainMember((String) member.get("mid"));
        }
        KioskCoreUtils.save(this.getContext(), MEMBERS_MAP, this.mMembersMap);
    }

    /**
     * Builds the {mid, sync} map that addMember requires.
     */
    public void addMember(String key, String memberMID, Map<String, Object> sync) {
        this.addMember(key, Maps.asMap(
                "mid", memberMID,
                "sync", sync));
    }

    /**
     * Unknown keys change nothing but still save the map. If the removed member was the main one,
     * the new main is the mid of the first remaining value in the map's iteration order, or null
     * when none remain or that mid is not a String.
     */
    public void removeMemberForKey(String key) {
        Map<String, Object> member = this.mMembersMap.remove(key);
        if (member != null) {
            if (member.get("mid").equals(this.getMainMember())) {
                List<Map<String, Object>> allValues = this.getMembers();
                String mainMember = null;
                if (allValues.size() > 0) {
                    if (allValues.get(0) instanceof Map && allValues.get(0).get("mid") instanceof String) {
                        mainMember = (String) allValues.get(0).get("mid");
                    }
                }
                this.setMainMember(mainMember);
            }
        }

        KioskCoreUtils.save(this.getContext(), MEMBERS_MAP, this.mMembersMap);
    }

    // Static methods

    private static KioskCoreContext savedContext(Context context) {
        return null;
    }

    public static void initDefaultContext(Context context) {
        // savedContext always returns null, so a new context is always built. It replaces any
        // previous default, which is destroyed.
        if (KioskCoreContext.sDefaultContext != null) {
            KioskCoreContext.sDefaultContext.destroy();
        }
        KioskCoreContext.sDefaultContext = KioskCoreContext.savedContext(context);
        if (KioskCoreContext.sDefaultContext != null) {

        }

        KioskCoreContext.sDefaultContext = new KioskCoreContext(context);

        // TaskManager.init runs on every call, after the new default is in place.
        TaskManager.init();
    }

    /**
     * Created on first call and reused. mContext must be an Activity at that point, or the cast
     * throws ClassCastException.
     */
    public FoundationContext getFoundationContext() {
        if (this.mFoundationContext == null) {
            this.mFoundationContext = Foundation.createContext((Activity) this.mContext, Foundation.toApp("1"), Foundation.toUsr("1"));
        }
        return this.mFoundationContext;
    }

    /**
     * Null until initDefaultContext has run.
     */
    public static KioskCoreContext defaultContext() {
        return KioskCoreContext.sDefaultContext;
    }

    /**
     * PROPERTIES
     */

    private static final String BUSINESS = "kBusiness";
    private String mBusiness;

    public String getBusiness() {
        return this.mBusiness;
    }

    public void setBusiness(String business) {
        this.mBusiness = business;
        KioskCoreUtils.save(this.getContext(), BUSINESS, business);
    }

    private static final String BUSINESS_SLUG = "kBusinessSlug";
    private String mBusinessSlug;

    public String getBusinessSlug() {
        return this.mBusinessSlug;
    }

    public void setBusinessSlug(String businessSlug) {
        this.mBusinessSlug = businessSlug;
        KioskCoreUtils.save(this.getContext(), BUSINESS_SLUG, businessSlug);
    }

    private static final String BASIC_AUTH = "kBasicAuth";
    private String mBasicAuth;

    public String getBasicAuth() {
        return this.mBasicAuth;
    }

    public void setBasicAuth(String basicAuth) {
        this.mBasicAuth = basicAuth;
        KioskCoreUtils.save(this.getContext(), BASIC_AUTH, basicAuth);
    }

    private static final String POINT_OF_SALE = "kPointOfSale";
    private String mPointOfSale;

    public String getPointOfSale() {
        return this.mPointOfSale;
    }

    public void setPointOfSale(String pointOfSale) {
        this.mPointOfSale = pointOfSale;
        KioskCoreUtils.save(this.getContext(), POINT_OF_SALE, pointOfSale);
    }

    private static final String DEVICE_ID = "kDeviceID";
    private String mDeviceID;

    public String getDeviceID() {
        return this.mDeviceID;
    }

    /**
     * Persisted twice: under this context's key and as a global "DeviceID" value through
     * UserDefaults.saveGlobal, so both stores follow each refresh.
     */
    public void setDeviceID(String deviceID) {
        this.mDeviceID = deviceID;
        KioskCoreUtils.save(this.getContext(), DEVICE_ID, deviceID);
        UserDefaults.saveGlobal(this.getContext(), "DeviceID", deviceID);
    }

    private static final String APPLICATION_ID = "ApplicationID";
    private String mApplicationID;

    public String getApplicationID() {
        return this.mApplicationID;
    }

    public void setApplicationID(String applicationID) {
        this.mApplicationID = applicationID;
        KioskCoreUtils.save(this.getContext(), APPLICATION_ID, applicationID);
    }

    private static final String PAYMENT_SERVICE_PROVIDER = "kPaymentServiceProvider";
    private String mPaymentServiceProvider;

    public String getPaymentServiceProvider() {
        return this.mPaymentServiceProvider;
    }

    public void setPaymentServiceProvider(String paymentServiceProvider) {
        this.mPaymentServiceProvider = paymentServiceProvider;
        KioskCoreUtils.save(this.getContext(), PAYMENT_SERVICE_PROVIDER, paymentServiceProvider);
    }

    private static final String PLATFORM_BASE_URL = "kPlatformBaseURL";
    private String mPlatformBaseURL;

    public String getPlatformBaseURL() {
        return this.mPlatformBaseURL;
    }

    public void setPlatformBaseURL(String platformBaseURL) {
        this.mPlatformBaseURL = platformBaseURL;
        KioskCoreUtils.save(this.getContext(), PLATFORM_BASE_URL, platformBaseURL);
    }

    private static final String PLATFORM_DOWNLOAD_URLS = "kPlatformDownloadURLs";
    private List<String> mPlatformDownloadURLs;

    public List<String> getPlatformDownloadURLs() {
        return this.mPlatformDownloadURLs;
    }

    public void setPlatformDownloadURLs(List<String> platformDownloadURLs) {
        this.mPlatformDownloadURLs = platformDownloadURLs;
        KioskCoreUtils.save(this.getContext(), PLATFORM_DOWNLOAD_URLS, platformDownloadURLs);
    }

    private static final String RELEASE_FORMAT = "kReleaseFormat";
    private List<String> mReleaseFormat;

    public List<String> getReleaseFormat() {
        return this.mReleaseFormat;
    }

    public void setReleaseFormat(List<String> releaseFormat) {
        this.mReleaseFormat = releaseFormat;
        KioskCoreUtils.save(this.getContext(), RELEASE_FORMAT, releaseFormat);
    }

    private static final String DEFAULT_FORMAT = "kDefaultFormat";
    private String mDefaultFormat;


    public String getDefaultFormat() {
        return this.mDefaultFormat;
    }

    public void setDefaultFormat(String defaultFormat) {
        this.mDefaultFormat = defaultFormat;
        KioskCoreUtils.save(this.getContext(), DEFAULT_FORMAT, defaultFormat);
    }

    private static final String NUMBER_OF_ISSUES_LIMITATION = "kNumberOfIssuesLimitation";
    private int mNumberOfIssuesLimitation;


    public int getNumberOfIssuesLimitation() {
        return this.mNumberOfIssuesLimitation;
    }

    /**
     * Values outside 0..500 are ignored without error and nothing is written, so 600 leaves the
     * limit at 24 after construction.
     */
    public void setNumberOfIssuesLimitation(int numberOfIssuesLimitation) {
        if (numberOfIssuesLimitation < 0 || numberOfIssuesLimitation > 500) {
            return;
        }
        this.mNumberOfIssuesLimitation = numberOfIssuesLimitation;
        KioskCoreUtils.save(this.getContext(), NUMBER_OF_ISSUES_LIMITATION, numberOfIssuesLimitation);
    }

    private static final String AUTOMATIC_DOWNLOADED_ADD_INS = "kAutomaticDownloadedAddIns";
    private boolean mAutomaticDownloadedAddIns;


    public boolean isAutomaticDownloadedAddIns() {
        return mAutomaticDownloadedAddIns;
    }

    public void setAutomaticDownloadedAddIns(boolean automaticDownloadedAddIns) {
        this.mAutomaticDownloadedAddIns = automaticDownloadedAddIns;
        KioskCoreUtils.save(this.getContext(), AUTOMATIC_DOWNLOADED_ADD_INS, automaticDownloadedAddIns);
    }

    private static final String AUTOMATIC_MANAGED_PREVIEWS = "kAutomaticManagedPreviews";
    private boolean mAutomaticManagedPreviews;


    public boolean isAutomaticManagedPreviews() {
        return mAutomaticManagedPreviews;
    }

    public void setAutomaticManagedPreviews(boolean automaticManagedPreviews) {
        this.mAutomaticManagedPreviews = automaticManagedPreviews;
        KioskCoreUtils.save(this.getContext(), AUTOMATIC_MANAGED_PREVIEWS, automaticManagedPreviews);
    }

    private static final String ONLY_USE_DEVICE_ID_PURCHASE_ISSUE = "kOnlyUseDeviceIDPurchaseIssue";
    private boolean mOnlyUseDeviceIDPurchaseIssue;


    public boolean isOnlyUseDeviceIDPurchaseIssue() {
        return mOnlyUseDeviceIDPurchaseIssue;
    }

    public void setOnlyUseDeviceIDPurchaseIssue(boolean onlyUseDeviceIDPurchaseIssue) {
        this.mOnlyUseDeviceIDPurchaseIssue = onlyUseDeviceIDPurchaseIssue;
        KioskCoreUtils.save(this.getContext(), ONLY_USE_DEVICE_ID_PURCHASE_ISSUE, onlyUseDeviceIDPurchaseIssue);
    }

    private static final String ONLY_USE_DEVICE_ID_PURCHASE_TERM = "kOnlyUseDeviceIDPurchaseTerm";
    private boolean mOnlyUseDeviceIDPurchaseTerm;


    public boolean isOnlyUseDeviceIDPurchaseTerm() {
        return mOnlyUseDeviceIDPurchaseTerm;
    }

    public void setOnlyUseDeviceIDPurchaseTerm(boolean onlyUseDeviceIDPurchaseTerm) {
        this.mOnlyUseDeviceIDPurchaseTerm = onlyUseDeviceIDPurchaseTerm;
        KioskCoreUtils.save(this.getContext(), ONLY_USE_DEVICE_ID_PURCHASE_TERM, onlyUseDeviceIDPurchaseTerm);
    }

    /**
     * A List is returned as is through an unchecked cast, so its elements are taken to be Strings.
     * A String becomes a one-element list, and null or any other type gives an immutable empty
     * list.
     */
    public static List<String> retrieveIssueFormats(Object formatObject) {
        List<String> formats = Collections.emptyList();
        if (formatObject instanceof List) {
            formats = (List<String>) formatObject;
        } else if (formatObject instanceof String) {
            formats = Lists.asList((String) formatObject);
        }
        return formats;
    }

    /**
     * Delivered at most once per identifier: synchronously when a check in purchase fails,
     * otherwise from the manager listener, which removes the entry before calling it.
     */
    public interface PurchaseCallback {
        public void onSuccess(String identifier, final String productIdentifier, Map<String, ?> information);
        public void onFailure(String identifier, final String productIdentifier, Map<String, ?> information);
    }

    /**
     * Delivered from the manager listener after its entry is removed; a queued confirmation hears
     * nothing until initialization succeeds.
     */
    public interface ConfirmPurchaseCallback {
        public void onSuccess(String identifier, String productIdentifier, Map<String, ?> information);
        public void onFailure(String identifier, String productIdentifier, Map<String, ?> information);
    }
}
