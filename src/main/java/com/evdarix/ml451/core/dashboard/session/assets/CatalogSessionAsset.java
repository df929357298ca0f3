/*
 * Loads a business's catalog of titles, versions and issues through kiosk-core retrieve operations
 * and publishes it into the session under keys prefixed for this asset, optionally followed by
 * categories and by extra issue pages for single versions. interact normalizes the parameters,
 * writes them into the shared kiosk context, starts the first fetch, registers notification
 * observers and an optional repeating timer. The catalog callback gives each title, version, issue
 * and add-in a parent chain, indexes them by mid, groups titles by periodicity and then may chain
 * into fetchCategories, which reads that published data back. The refresh flags and
 * pending-notification map make refresh requests that arrive during a run collapse into one
 * follow-up run. A disk copy keyed by the JSON of the parameters is read before, after or instead
 * of a network fetch, depending on the store policy methods.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.catalog.CatalogRetrieveOperation;
import com.evdarix.kioskcore.operation.category.CategoryRetrieveOperation;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPriceRetrieveOperation;
import com.evdarix.kioskcore.operation.issue.IssueRetrieveOperation;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.kioskcore.utils.UserDefaults;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Dates;
import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetConfig;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.v2.core.debug.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import net.arnx.jsonic.JSON;

/**
 * Session asset whose state lives in the session under prefixed keys (titles, by_mid,
 * titles_by_periodicity, categories, loaded) plus a few fields that sequence overlapping
 * refreshes.
 */
public class CatalogSessionAsset extends SessionAsset {

    public static final String TAG = "451/" + CatalogSessionAsset.class.getSimpleName();
    public static final boolean DEBUG = true;

    /**
     * Set by interact, so it holds whichever instance ran interact last; null before any interact
     * call.
     */
    private static CatalogSessionAsset sInstance;

    /**
     * mIsRefreshingCatalog is true from the start of a catalog run until its callback finishes;
     * mShouldRefreshCatalogAgain records that another request came in meanwhile;
     * mIsRefreshingCategories guards fetchCategories the same way but without a queued rerun.
     */
    private boolean mIsRefreshingCatalog, mIsRefreshingCategories, mShouldRefreshCatalogAgain;
    /**
     * Notification names (keys) collected from requests made during a running refresh; only the
     * names are used later, when the follow-up run posts them.
     */
    private Map<String, Map<String, Object>> mNotificationsToPostAfterRefresh;
    /**
     * Version mid to the list of issue ranges (max_issues, start_date, end_date maps) already
     * fetched by fetchIssuesForVersion; replaced by an empty map after every successful catalog
     * fetch, because that fetch rebuilds all issue lists.
     */
    private Map<String, List<Object>> mLoadedVersions;
    /**
     * Same object as this; anonymous callbacks use it as the notification sender, because inside
     * them "this" would be the callback object.
     */
    private CatalogSessionAsset mSelf;

    /**
     * Returns the instance recorded by the most recent interact call, or null if none ran.
     */
    public static CatalogSessionAsset getInstance() {
        return sInstance;
    }

    /**
     * Setup runs only while getBridge() is null; a repeated call with a bridge already present
     * returns at once. mParams must be normalized before configureContext and fetchCatalog, both
     * of which read it, and the observers are registered after the first fetch has been started.
     */
    @Override @SuppressWarnings("unchecked")
    public void interact(SessionBridge bridge, final Map<String, Object> parameters, WidgetView widget, String host) {
        if (getBridge() != null) {
            return;
        }
        super.interact(bridge, parameters, widget, host);

        sInstance = this;
        mSelf = this;
        // The normalized copy becomes the asset's parameter map; it is also the JSON disk-cache
        // key for the catalog, so its contents decide which cached catalog is read.
        mParams = normalizeParams(parameters);
        mIsRefreshingCatalog = false;
        mShouldRefreshCatalogAgain = false;
        mNotificationsToPostAfterRefresh = new HashMap<>();

        configureContext();
        // First fetch, with no notifications to post afterwards.
        fetchCatalog(null);

        // A general refresh also asks library issues and the term asset to reload before
        // refetching; the note, if any, must be a map, and it is passed on so its info can request
        // notifications once the fetch ends.
        observeNotification("RefreshCatalogAsset", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object note) {
                Map<String, Object> data = note != null ? (Map<String, Object>) note : null;
                NotificationCenter.defaultCenter().post("LoadLibraryIssuesAction");
                NotificationCenter.defaultCenter().post("RefreshTermAsset");

                fetchCatalog(data);
            }
        });
        // Per-target refresh; the name is built by string concatenation, so a missing "target"
        // yields the name "RefreshAction_null".
        observeNotification("RefreshAction_" + mParams.get("target"), new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object note) {
                Map<String, Object> data = note != null ? (Map<String, Object>) note : null;
                fetchCatalog(data);
            }
        });
        // Per-version issue loading is observed only when a depth is given and it is not "issues";
        // the note is handed over directly as the request map, with the version mid under
        // "version".
        if (mParams.get("depth") != null && !"issues".equals(mParams.get("depth"))) {
            observeNotification("LoadCatalogIssuesAction", new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object note) {
                    fetchIssuesForVersion((Map<String, Object>) note);
                }
            });
        }

        // The interval is in seconds and values below 1 are ignored; for example 2.5 becomes
        // Math.round(2500.0f) = 2500 ms passed to setInterval, and each tick starts a plain fetch
        // with no notifications.
        if (mParams.get("interval") != null) {
            final float interval = Numbers.asFloat(mParams.get("interval"));
            if (interval >= 1.0f) {
                setInterval(new TimerTask() {
                    @Override
                    public void run() {
                        fetchCatalog(null);
                    }
                }, Math.round(interval * 1000));
            }
        }

    }

    /**
     * Builds a shallow copy of the caller's map so the original is left as given. A map under
     * "business" supplies business_slug and business_mid; any other value is used as business_mid
     * directly. Two keys are renamed to the names the retrieve code reads. Example: {"business":
     * {"slug": "s", "mid": "m"}, "version_max_issues": 5} becomes {"business_slug": "s",
     * "business_mid": "m", "issues_by_version": 5}. "business" itself is always removed.
     */
    private Map<String, Object> normalizeParams(final Map<String, Object> parameters) {
        Map<String, Object> p = new HashMap<>(parameters);
        if (parameters.get("business") instanceof Map) {
            p.put("business_slug", ((Map<String, Object>)parameters.get("business")).get("slug"));
            p.put("business_mid", ((Map<String, Object>)parameters.get("business")).get("mid"));
        } else {
            p.put("business_mid", parameters.get("business"));
        }
        p.remove("business");
        if (parameters.get("version_max_issues") != null) {
            p.put("issues_by_version", parameters.get("version_max_issues"));
            p.remove("version_max_issues");
        }
        if (parameters.get("with_issue_add_ins") != null) {
            p.put("with_add_ins", parameters.get("with_issue_add_ins"));
            p.remove("with_issue_add_ins");
        }
        return p;
    }

    /**
     * Writes this asset's settings into the shared default KioskCoreContext, so every later user
     * of that context sees the values of the asset that configured it last. The business mid
     * serves both as business and as point of sale; the rest comes from WidgetConfig with the
     * defaults shown.
     */
    private void configureContext() {
        KioskCoreContext context = KioskCoreContext.defaultContext();
        context.setBusiness((String)mParams.get("business_mid"));
        context.setBusinessSlug((String)mParams.get("business_slug"));
        context.setBasicAuth((String)mParams.get("basic_auth"));
        context.setPointOfSale((String)mParams.get("business_mid"));
        context.setReleaseFormat(KioskCoreContext.retrieveIssueFormats(WidgetConfig.get("release.format", "iosv3")));
        // The default format is taken as the first entry of the release formats just set, so it
        // depends on the order returned by retrieveIssueFormats.
        context.setDefaultFormat(context.getReleaseFormat().get(0));
        // Concatenating with "" turns whatever the config returns into text before parsing, so the
        // numeric 24 and the text "24" both work; text that is not an integer throws
        // NumberFormatException.
        context.setNumberOfIssuesLimitation(Integer.valueOf("" + WidgetConfig.get("context.issues_limitation", "24")));
        context.setAutomaticDownloadedAddIns(Booleans.asBoolean(WidgetConfig.get("context.auto_addins_download", false)));
        context.setAutomaticManagedPreviews(Booleans.asBoolean(WidgetConfig.get("context.auto_managed_previews", true)));
        context.setApplicationID((String) WidgetConfig.get("context.app_id", ""));
        context.setOnlyUseDeviceIDPurchaseIssue(Booleans.asBoolean(WidgetConfig.get("context.purchase.issue.device_only", false)));
        context.setOnlyUseDeviceIDPurchaseTerm(Booleans.asBoolean(WidgetConfig.get("context.purchase.term.device_only", false)));
    }

    /**
     * Records one fetched range for a version, creating the outer map and the per-version list on
     * first use and skipping a range already present. Matching uses Map.equals, so value types
     * matter: {"max_issues": "10"} and {"max_issues": 10} count as different ranges.
     */
    private void addRangeForVersion(final Map<String, Object> range, final String versionMID) {
        if (mLoadedVersions == null) {
            mLoadedVersions = new HashMap<>();
        }
        if (mLoadedVersions.get(versionMID) == null) {
            mLoadedVersions.put(versionMID, new ArrayList<>());
        }
        if (! mLoadedVersions.get(versionMID).contains(range)) {
            mLoadedVersions.get(versionMID).add(range);
        }
    }

    /**
     * Forgets every recorded range, so the next request for any range of any version is sent
     * again.
     */
    private void resetLoadedVersions() {
        mLoadedVersions = new HashMap<>();
    }

    /**
     * Turns an optional refresh note into the notification map for fetchCatalogWithNotifications.
     * The note is expected to carry an "info" map; only when info has a non-null
     * refreshAfterProcess and a non-empty String notificationName is a follow-up requested.
     * Example: {"info": {"refreshAfterProcess": true, "notificationName": "Done"}} gives {"Done":
     * note}, and "Done" is posted when the fetch ends.
     */
    @SuppressWarnings("unchecked")
    private void fetchCatalog(final Map<String, Object> data) {
        if (data != null) {
            Map<String, Object> info = (Map<String, Object>) data.get("info");
            if (info.get("refreshAfterProcess") != null && info.get("notificationName") instanceof String && ((String)info.get("notificationName")).length() > 0) {
                fetchCatalogWithNotifications((Map) Maps.asMap(info.get("notificationName"), data));
            } else {
                fetchCatalogWithNotifications(null);
            }
        } else {
            fetchCatalogWithNotifications(null);
        }
    }

    /**
     * Runs one catalog fetch, or queues one if a fetch is already running. In the queued case the
     * flag is set and the names are merged into mNotificationsToPostAfterRefresh (an equal name
     * replaces the earlier entry); the running callback then starts exactly one follow-up run with
     * everything collected, however many requests arrived. Flow: optional disk read, build the
     * retrieve operation from mParams, then the callback publishes, stores, notifies and possibly
     * chains into fetchCategories.
     */
    @SuppressWarnings("unchecked")
    private void fetchCatalogWithNotifications(final Map<String, Map<String, Object>> notifications) {
        if (mIsRefreshingCatalog) {
            mShouldRefreshCatalogAgain = true;
            if (notifications != null) {
                mNotificationsToPostAfterRefresh.putAll(notifications);
            }
            return;
        }
        // Set before the disk read and the network call so that calls arriving during either one
        // are queued.
        mIsRefreshingCatalog = true;

        // Disk-first path: the key is the JSON of {"catalog": mParams}, the same key the success
        // path writes, so any change in parameters selects a different cached entry. The stored
        // top-level keys are published with this asset's prefix, and the catalog counts as loaded
        // before any network reply.
        if (shouldLoadFromDiskIfExists()) {
            String key = JSON.encode(Maps.asMap("catalog", mParams));
            if (getStore().diskObjectExists(key)) {
                String data = (String) getStore().getDiskObject(key);
                Map<String, Object> catalog = (Map<String, Object>) JSON.decode(data);
                Map<String, Object> toSet = new HashMap<>();
                for (String k: catalog.keySet()) {
                    toSet.put(getPrefixedKey(k), catalog.get(k));
                }
                getSession().putAll(toSet);
                // With categories requested, fetchCategories sets "loaded" and fires the widget
                // event itself; without them both happen here.
                if (Booleans.asBoolean(mParams.get("with_categories"))) {
                    fetchCategories();
                } else {
                    triggerWidgetEvent("load", null);
                    getSession().put(getPrefixedKey("loaded"), BigDecimal.ONE);
                }
                // When the policy says no reload is needed, the cached catalog is final and the
                // run ends here without a network request.
                if (! shouldReloadAfterReadingFromDisk()) {
                    mIsRefreshingCatalog = false;
                    return;
                }
            }
        }

        // BeginActivity is paired with the EndActivity posted first thing in both callbacks.
        NotificationCenter.defaultCenter().post("BeginActivity", this);
        CatalogRetrieveOperation operation = new CatalogRetrieveOperation(getActivity());
        // Accepts the same formats configured into the shared context from release.format.
        operation.setAcceptFormats(KioskCoreContext.retrieveIssueFormats(WidgetConfig.get("release.format", "iosv3")));
        // Each optional filter is set only when present; categories, titles, version and
        // with_description are expected to be lists of strings and the dates to be strings,
        // otherwise the casts throw ClassCastException.
        if (mParams.get("categories") != null) {
            operation.setCategories((List<String>)mParams.get("categories"));
        }
        if (mParams.get("titles") != null) {
            operation.setTitles((List<String>)mParams.get("titles"));
        }
        if (mParams.get("version") != null) {
            operation.setVersions((List<String>)mParams.get("version"));
        }
        // issues_by_version is the renamed version_max_issues from normalizeParams.
        if (mParams.get("issues_by_version") != null) {
            operation.setIssuesByVersion(Numbers.asInt(mParams.get("issues_by_version")));
        }
        if (mParams.get("start_date") != null) {
            operation.setStartDate((String) mParams.get("start_date"));
        }
        if (mParams.get("end_date") != null) {
            operation.setEndDate((String) mParams.get("end_date"));
        }
        if (mParams.get("with_price") != null) {
            operation.setWithPrice(Booleans.asBoolean(mParams.get("with_price")));
        }
        if (mParams.get("with_previews") != null) {
            operation.setWithPreviews(Booleans.asBoolean(mParams.get("with_previews")));
        }
        if (mParams.get("with_specimens") != null) {
            operation.setWithSpecimens(Booleans.asBoolean(mParams.get("with_specimens")));
        }
        if (mParams.get("with_number_of_pages") != null) {
            operation.setWithNumberOfPages(Booleans.asBoolean(mParams.get("with_number_of_pages")));
        }
        if (mParams.get("with_size") != null) {
            operation.setWithSize(Booleans.asBoolean(mParams.get("with_size")));
        }
        if (mParams.get("with_description") != null) {
            operation.setWithDescription((List<String>)mParams.get("with_description"));
        }
        if (mParams.get("with_add_ins") != null) {
            operation.setWithAddIns(Booleans.asBoolean(mParams.get("with_add_ins")));
        }
        // Product ids are requested for the context's payment service provider only, wrapped in a
        // one-element list.
        if (Booleans.asBoolean(mParams.get("with_product_ids"))) {
            operation.setWithProductIds((List) Lists.asList(KioskCoreContext.defaultContext().getPaymentServiceProvider()));
        }
        // Depth also decides below whether versions are marked as loaded and whether
        // AllIssuesUpdated is posted.
        if (mParams.get("depth") != null) {
            operation.setDepth((String) mParams.get("depth"));
        }

        // Both callbacks hand their work to the task manager instead of doing it inside the
        // callback; shared state, including the refresh flags, is changed only inside those tasks.
        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(final DefaultOperation operation, final Map<String, Object> result) {
                getTaskManager().add(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        Log.i("451", "Catalog retrieve success");
                        NotificationCenter.defaultCenter().post("EndActivity", mSelf);

                        // Only a List under "value" counts as a catalog; any other value goes to
                        // the disk fallback or to an "error" event further down.
                        Object object = result.get("value");
                        if (object != null && object instanceof List) {
                            object = Booleans.withBoolAsDecimal(object);
                            Set<String> productIdentifiers = new HashSet<>();
                            Map<String, Object> catalog = new HashMap<>();
                            object = DeepCopy.of(object);
                            catalog.put("titles", object);
                            // The business part of every parent chain: mid always, slug only when
                            // known. Each record below gets its own HashMap built from it, so no
                            // two records share one business map.
                            Map<String, Object> business = Maps.asMap("mid", mParams.get("business_mid"));
                            if (mParams.get("business_slug") != null) {
                                business.put("slug", mParams.get("business_slug"));
                            }
                            Map<String, Object> byMID = new HashMap<>();
                            // Titles, versions, issues and (when enabled) add-ins all go into the
                            // one byMID map, so their mids share one namespace; an entry read
                            // later with the same mid replaces the earlier one.
                            for (Map<String, Object> title: (List<Map<String, Object>>) object) {
                                title.put("parent", Maps.asMap("business", new HashMap<String, Object>(business)));
                                // The server field "title" is renamed to "name", which the parent
                                // chains of versions, issues and add-ins copy.
                                title.put("name", title.get("title"));
                                title.remove("title");
                                byMID.put((String) title.get("mid"), title);
                                if (title.get("versions") != null) {
                                    for (Map<String, Object> version: (List<Map<String, Object>>)title.get("versions")) {
                                        version.put("parent", Maps.asMap(
                                                "business", new HashMap<String, Object>(business),
                                                "title", Maps.asMap("mid", title.get("mid"), "name", title.get("name"), "periodicity", title.get("periodicity"))));
                                        // With no depth or depth "issue" the issues come with the
                                        // catalog, so each version is marked loaded now; for other
                                        // depths "loaded" stays unset until fetchIssuesForVersion
                                        // fills the version.
                                        if (mParams.get("depth") == null || "issue".equals(mParams.get("depth"))) {
                                            version.put("loaded", Booleans.withBoolAsDecimal(true));
                                        }
                                        byMID.put((String) version.get("mid"), version);
                                        if (version.get("issues") != null) {
                                            for (Map<String, Object> issue: (List<Map<String, Object>>)version.get("issues")) {
                                                issue.put("parent", Maps.asMap(
                                                        "business", new HashMap<String, Object>(business),
                                                        "title", Maps.asMap("mid", title.get("mid"), "name", title.get("name"), "periodicity", title.get("periodicity")),
                                                        "version", Maps.asMap("mid", version.get("mid"), "name", version.get("name"))));
                                                // Only the first product id of an issue is
                                                // collected, and only when non-empty; the set
                                                // removes duplicates before prices are requested.
                                                if (issue.get("product_ids") instanceof List && ((List)issue.get("product_ids")).size() > 0) {
                                                    String productIdentifier = (String) ((List)issue.get("product_ids")).get(0);
                                                    if (productIdentifier != null && productIdentifier.length() > 0) {
                                                        productIdentifiers.add(productIdentifier);
                                                    }
                                                }
                                                // A date of three dash-separated parts (YYYY-MM-DD)
                                                // is parsed as local midnight and rewritten through
                                                // getStringFromDate; dates in any other form are
                                                // left untouched.
                                                if (issue.get("date") instanceof String && Strings.split((String) issue.get("date"), "-").length == 3) {
                                                    issue.put("date", getStringFromDate(Dates.asDate(issue.get("date") + "T00:00:00")));
                                                }
                                                // A preview inherits the issue's parent chain plus
                                                // an "issue" entry holding the issue mid, the
                                                // issue's date and releases, and has_right set to
                                                // true regardless of the issue's own right.
                                                if (issue.get("preview") != null) {
                                                    Map<String, Object> preview = (Map<String, Object>) issue.get("preview");
                                                    preview.put("is_preview", Booleans.withBoolAsDecimal(true));
                                                    Map<String, Object> previewParent = new HashMap<>((Map<String, Object>) issue.get("parent"));
                                                    previewParent.put("issue", Maps.asMap("mid", issue.get("mid")));
                                                    preview.put("parent", previewParent);
                                                    preview.put("date", issue.get("date"));
                                                    preview.put("has_right", Booleans.withBoolAsDecimal(true));
                                                    if (issue.get("releases") != null) {
                                                        preview.put("releases", issue.get("releases"));
                                                    }
                                                }
                                                byMID.put((String) issue.get("mid"), issue);

                                                // Add-ins carry a four-level parent chain ending
                                                // with their issue's mid.
                                                if (issue.get("add_ins") != null) {
                                                    for (Map<String, Object> addin : (List<Map<String, Object>>) issue.get("add_ins")) {
                                                        addin.put("parent", Maps.asMap(
                                                                "business", new HashMap<String, Object>(business),
                                                                "title", Maps.asMap("mid", title.get("mid"), "name", title.get("name"), "periodicity", title.get("periodicity")),
                                                                "version", Maps.asMap("mid", version.get("mid"), "name", version.get("name")),
                                                                "issue", Maps.asMap("mid", issue.get("mid"))));
                                                        // Separate year, month and day fields take
                                                        // precedence over a date string; only when one of
                                                        // the three is missing is a YYYY-MM-DD string
                                                        // converted instead.
                                                        if (addin.get("year") != null && addin.get("month") != null && addin.get("day") != null) {
                                                            addin.put("date", getStringFromDate(Dates.asDate(Numbers.asInt(addin.get("year")), Numbers.asInt(addin.get("month")), Numbers.asInt(addin.get("day")))));
                                                        } else if (addin.get("date") instanceof String && Strings.split((String) addin.get("date"), "-").length == 3) {
                                                            addin.put("date", getStringFromDate(Dates.asDate(addin.get("date") + "T00:00:00")));
                                                        }
                                                        if (addin.get("preview") != null) {
                                                            Map<String, Object> preview = (Map<String, Object>) addin.get("preview");
                                                            preview.put("is_preview", Booleans.withBoolAsDecimal(true));
                                                            Map<String, Object> previewParent = new HashMap<>((Map<String, Object>) addin.get("parent"));
                                                            // Here the preview's "issue" entry is the add-in's
                                                            // own mid, so a preview points at the item it
                                                            // previews.
                                                            previewParent.put("issue", Maps.asMap("mid", addin.get("mid")));
                                                            preview.put("parent", previewParent);
                                                            preview.put("date", addin.get("date"));
                                                            preview.put("has_right", Booleans.withBoolAsDecimal(true));
                                                            if (addin.get("releases") != null) {
                                                                preview.put("releases", addin.get("releases"));
                                                            }
                                                        }
                                                        // Only when the global user default
                                                        // AddinsByMidWithHasRightInCatalog is true do
                                                        // add-ins copy their issue's has_right and get an
                                                        // entry in by_mid; otherwise they are reachable only
                                                        // through their issue's add_ins list.
                                                        if (Booleans.asBoolean(UserDefaults.loadGlobal(getActivity(), "AddinsByMidWithHasRightInCatalog"))) {
                                                            if (issue.get("has_right") != null) {
                                                                addin.put("has_right", issue.get("has_right"));
                                                            }
                                                            byMID.put((String) addin.get("mid"), addin);
                                                        }
                                                    }
                                                }
                                            }
                                            // Flat list of each issue followed by its add-ins, in
                                            // server order; example: issues A (add-ins a1, a2) and
                                            // B give [A, a1, a2, B].
                                            if (Booleans.asBoolean(mParams.get("with_merged_add_ins"))) {
                                                List<Object> issuesAndAddins = new ArrayList<>();
                                                for (Map<String, Object> issue: (List<Map<String, Object>>)version.get("issues")) {
                                                    issuesAndAddins.add(issue);
                                                    if (issue.get("add_ins") != null) {
                                                        for (Object addin : (List)issue.get("add_ins")) {
                                                            issuesAndAddins.add(addin);
                                                        }
                                                    }
                                                }
                                                version.put("issues_with_merged_add_ins", issuesAndAddins);
                                            }
                                        } else {
                                            // Versions without issues get an immutable empty list,
                                            // so consumers can iterate without a null check.
                                            version.put("issues", Collections.emptyList());
                                        }
                                    }
                                }
                            }
                            catalog.put("by_mid", byMID);

                            // Groups title maps by their periodicity text; titles whose
                            // periodicity is missing or not a String go under "none". The same
                            // title maps appear in titles, by_mid and these groups.
                            Map<String, List<Map<String, Object>>> titlesByPeriodicity = new HashMap<>();
                            for (Map<String, Object> title: (List<Map<String, Object>>) object) {
                                String periodicity = "none";
                                if (title.get("periodicity") instanceof String) {
                                    periodicity = (String) title.get("periodicity");
                                }
                                if (! titlesByPeriodicity.containsKey(periodicity)) {
                                    titlesByPeriodicity.put(periodicity, new ArrayList<>());
                                }
                                titlesByPeriodicity.get(periodicity).add(title);
                            }
                            catalog.put("titles_by_periodicity", titlesByPeriodicity);

                            // Publishes titles, by_mid and titles_by_periodicity under this
                            // asset's prefix in a single putAll.
                            Map<String, Object> toSet = new HashMap<>();
                            for (String key: catalog.keySet()) {
                                toSet.put(getPrefixedKey(key), catalog.get(key));
                            }
                            getSession().putAll(toSet);
                            // Called on every successful fetch, also with an empty set.
                            retrieveIssuePricesForProductIdentifier(productIdentifiers);
                            // The issue lists were just rebuilt, so ranges loaded earlier by
                            // fetchIssuesForVersion no longer apply.
                            resetLoadedVersions();

                            // Writes the same catalog map just published, under the key the
                            // disk-first path and the failure fallbacks read.
                            if (shouldStoreToDiskOnSuccess()) {
                                getStore().setDiskObject(
                                        JSON.encode(Maps.asMap("catalog", mParams)),
                                        JSON.encode(catalog));
                            }
                            NotificationCenter.defaultCenter().post("CatalogAssetUpdated");
                            // AllIssuesUpdated only for the depths where issues came with the
                            // catalog, matching the "loaded" marking above.
                            if (mParams.get("depth") == null || "issue".equals(mParams.get("depth"))) {
                                NotificationCenter.defaultCenter().post("AllIssuesUpdated");
                            }
                            // Categories are fetched only after the catalog is in the session,
                            // because fetchCategories reads titles_by_periodicity and by_mid from
                            // it.
                            if (Booleans.asBoolean(mParams.get("with_categories"))) {
                                fetchCategories();
                            } else {
                                triggerWidgetEvent("load", null);
                                getSession().put(getPrefixedKey("loaded"), BigDecimal.ONE);
                            }
                        } else {
                            // A reply without a list is handled like a failure: the cached catalog
                            // is published when the policy allows and one exists; unlike the
                            // disk-first path, "loaded" is not set here.
                            if (shouldLoadFromDiskOnFailure()) {
                                String key = JSON.encode(Maps.asMap("catalog", mParams));
                                if (getStore().diskObjectExists(key)) {
                                    Map<String, Object> catalog = (Map<String, Object>) JSON.decode((String) getStore().getDiskObject(key));
                                    Map<String, Object> toSet = new HashMap<>();
                                    for (String k: catalog.keySet()) {
                                        toSet.put(getPrefixedKey(k), catalog.get(k));
                                    }
                                    getSession().putAll(toSet);
                                    if (Booleans.asBoolean(mParams.get("with_categories"))) {
                                        fetchCategories();
                                    } else {
                                        triggerWidgetEvent("load", null);
                                    }
                                }
                            } else {
                                triggerWidgetEvent("error", null);
                            }
                        }
                        // Requested notifications are posted with {"success": true} whether or not
                        // the reply held a list.
                        if (notifications != null && notifications.size() > 0) {
                            postNotificationsAfterRefresh(notifications, Maps.asMap("success", true));
                        }
                        // The flag is cleared before the follow-up starts so that the follow-up
                        // runs instead of being queued again.
                        mIsRefreshingCatalog = false;
                        if (mShouldRefreshCatalogAgain) {
                            mShouldRefreshCatalogAgain = false;
                            // The pending names are copied and the shared map emptied, so requests
                            // arriving during the follow-up collect for the next round; an empty
                            // copy leads to no posts because of the size check.
                            Map<String, Map<String, Object>> notificationsAfterRefresh = mNotificationsToPostAfterRefresh;
                            Map<String, Map<String, Object>> savedNotifications = null;
                            if (notificationsAfterRefresh != null) {
                                savedNotifications = new HashMap<>(notificationsAfterRefresh);
                                notificationsAfterRefresh.clear();
                            }
                            fetchCatalogWithNotifications(savedNotifications);
                        }
                    }
                }, false);
            }

            @Override
            public void onOperationFailed(final DefaultOperation operation, final Map<String, Object> error) {
                getTaskManager().add(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().post("EndActivity", mSelf);
                        if (shouldLoadFromDiskOnFailure()) {
                            String key = JSON.encode(Maps.asMap("catalog", mParams));
                            if (getStore().diskObjectExists(key)) {
                                String data = (String) getStore().getDiskObject(key);
                                Map<String, Object> catalog = (Map<String, Object>) JSON.decode(data);
                                Map<String, Object> toSet = new HashMap<>();
                                for (String k: catalog.keySet()) {
                                    toSet.put(getPrefixedKey(k), catalog.get(k));
                                }
                                getSession().putAll(toSet);
                                if (Booleans.asBoolean(mParams.get("with_categories"))) {
                                    fetchCategories();
                                } else {
                                    triggerWidgetEvent("load", null);
                                }
                            } else {
                                Log.e("451", "" + error);
                                triggerWidgetEvent("error", Maps.asMap("error", error));
                            }
                        } else {
                            Log.e("451", "" + error);
                            triggerWidgetEvent("error", Maps.asMap("error", error));
                        }
                        if (notifications != null && notifications.size() > 0) {
                            postNotificationsAfterRefresh(notifications, Maps.asMap("error", error, "fromCatalog", true));
                        }
                        mIsRefreshingCatalog = false;
                        if (mShouldRefreshCatalogAgain) {
                            mShouldRefreshCatalogAgain = false;
                            Map<String, Map<String, Object>> notificationsAfterRefresh = mNotificationsToPostAfterRefresh;
                            Map<String, Map<String, Object>> savedNotifications = null;
                            if (notificationsAfterRefresh != null) {
                                savedNotifications = new HashMap<>(notificationsAfterRefresh);
                                notificationsAfterRefresh.clear();
                            }
                            fetchCatalogWithNotifications(savedNotifications);
                        }
                    }
                }, false);
            }
        });

        operation.start();
    }

    /**
     * Loads one page of issues for a single version and merges it into the published catalog.
     * params comes from LoadCatalogIssuesAction: "version" holds the version mid, with optional
     * max_issues, start_date, end_date and with_* flags. A page whose range was already loaded for
     * that version is skipped; otherwise the callback merges new and existing issues, sorts them
     * by date text, rewrites every session path that leads to that version's issues and records
     * the range.
     */
    @SuppressWarnings("unchecked")
    private void fetchIssuesForVersion(Map<String, Object> params) {
        final String versionMID = (String) params.get("version");

        // The range key uses "10" when max_issues is absent, but that default goes only into the
        // key; the operation itself gets a max only when the caller gave one.
        final Map<String, Object> rangeOfVersion = new HashMap<>();
        if (params.get("max_issues") != null) {
            rangeOfVersion.put("max_issues", params.get("max_issues"));
        } else {
            rangeOfVersion.put("max_issues", "10");
        }
        if (params.get("start_date") != null) {
            rangeOfVersion.put("start_date", params.get("start_date"));
        }
        if (params.get("end_date") != null) {
            rangeOfVersion.put("end_date", params.get("end_date"));
        }

        // Example: a second request for version V with no max_issues and no dates builds
        // {"max_issues": "10"}, equal to the range stored by the first one, so no request is sent
        // and no finish notification is posted.
        if (mLoadedVersions != null && mLoadedVersions.get(versionMID) != null) {
            List<Object> ranges = mLoadedVersions.get(versionMID);
            for (Map<String, Object> range: (List<Map<String, Object>>) ((Object) ranges)) {
                if (range.equals(rangeOfVersion)) {
                    return;
                }
            }
        }

        NotificationCenter.defaultCenter().post("BeginActivity", this);
        IssueRetrieveOperation operation = new IssueRetrieveOperation(getActivity());
        operation.setAcceptFormats(KioskCoreContext.retrieveIssueFormats(WidgetConfig.get("release.format", "iosv3")));
        operation.setVersionMID(versionMID);
        if (params.get("max_issues") != null) {
            operation.setMaxIssues(Numbers.asInt(params.get("max_issues")));
        }
        if (params.get("start_date") != null) {
            operation.setStartDate((String) params.get("start_date"));
        }
        if (params.get("end_date") != null) {
            operation.setEndDate((String) params.get("end_date"));
        }
        if (params.get("with_price") != null) {
            operation.setWithPrice(Booleans.asBoolean(params.get("with_price")));
        }
        if (params.get("with_previews") != null) {
            operation.setWithPreviews(Booleans.asBoolean(params.get("with_previews")));
        }
        if (params.get("with_specimens") != null) {
            operation.setWithSpecimens(Booleans.asBoolean(params.get("with_specimens")));
        }
        if (params.get("with_number_of_pages") != null) {
            operation.setWithNumberOfPages(Booleans.asBoolean(params.get("with_number_of_pages")));
        }
        if (params.get("with_size") != null) {
            operation.setWithSize(Booleans.asBoolean(params.get("with_size")));
        }
        if (params.get("with_description") != null) {
            operation.setWithDescription((List<String>)params.get("with_description"));
        }
        if (params.get("with_add_ins") != null) {
            operation.setWithAddIns(Booleans.asBoolean(params.get("with_add_ins")));
        }
        if (Booleans.asBoolean(params.get("with_product_ids"))) {
            operation.setWithProductIds((List) Lists.asList(KioskCoreContext.defaultContext().getPaymentServiceProvider()));
        }

        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override @SuppressWarnings("unchecked")
            public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> result) {
                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("451", "Success issue retrieve");
                        NotificationCenter.defaultCenter().post("EndActivity");

                        Map<String, Object> business = Maps.asMap("mid", mParams.get("business_mid"));
                        if (mParams.get("business_slug") != null) {
                            business.put("slug", mParams.get("business_slug"));
                        }

                        // The published catalog is read under getTarget(); the requested version
                        // and its parent title come from its by_mid index, and the title supplies
                        // the parent chain for the new issues.
                        Map<String, Object> catalog = (Map<String, Object>) DeepCopy.of(getSession().get(getTarget()));
                        Map<String, Object> parentVersion = (Map<String, Object>) ((Map<String, Object>) catalog.get("by_mid")).get(versionMID);
                        Map<String, Object> parentTitle = (Map<String, Object>) ((Map<String, Object>) parentVersion.get("parent")).get("title");

                        Map<String, Object> toSet = new HashMap<>();

                        Object object = DeepCopy.of(result.get("value"));
                        if (object instanceof List) {
                            List<Map<String, Object>> issues = (List<Map<String, Object>>) object;
                            Set<String> productIdentifiers = new HashSet<>();
                            List<Map<String, Object>> arrayOfPreviousIssues = null;

                            // Finds the version's position i within its title's versions list; the
                            // existing issues are read from the session key by_mid.<title
                            // mid>.versions.<i>.issues.
                            Map<String, Object> titleByTitleMID = (Map<String, Object>) ((Map<String, Object>) catalog.get("by_mid")).get((String)((Map<String, Object>) ((Map<String, Object>) parentVersion.get("parent")).get("title")).get("mid"));
                            for (int i = 0, len = ((List<Map<String, Object>>) titleByTitleMID.get("versions")).size(); i < len; i++) {
                                Map<String, Object> version = ((List<Map<String, Object>>) titleByTitleMID.get("versions")).get(i);
                                if (version.get("mid").equals(parentVersion.get("mid"))) {
                                    String parentVersionParentTitleMID = (String) parentTitle.get("mid");
                                    String keyPreviousIssues = getPrefixedKey("by_mid." + parentVersionParentTitleMID + ".versions." + i + ".issues");
                                    arrayOfPreviousIssues = (List<Map<String, Object>>) DeepCopy.of(getSession().get(keyPreviousIssues));
                                    break;
                                }
                            }
                            // No earlier issues found: the merge starts from an empty list.
                            if (arrayOfPreviousIssues == null) {
                                arrayOfPreviousIssues = new ArrayList<>();
                            }
                            List<String> previousIssuesMIDs = new ArrayList<>();
                            for (Map<String, Object> previousIssue: arrayOfPreviousIssues) {
                                previousIssuesMIDs.add((String) previousIssue.get("mid"));
                            }

                            // Merge: a fetched issue replaces the earlier one with the same mid,
                            // and earlier issues missing from this page are kept. Example: earlier
                            // [A, B, C] and fetched [B, D] give [B, D, A, C] before sorting.
                            List<Map<String, Object>> arrayOfIssuesUnsorted = new ArrayList<>();
                            for (Map<String, Object> issue: issues) {
                                issue.put("parent", Maps.asMap(
                                        "business", new HashMap<String, Object>(business),
                                        "title", Maps.asMap("mid", parentTitle.get("mid"), "name", parentTitle.get("name"), "periodicity", parentTitle.get("periodicity")),
                                        "version", Maps.asMap("mid", parentVersion.get("mid"), "name", parentVersion.get("name"))));
                                // Same YYYY-MM-DD conversion as in the catalog fetch, but any
                                // non-null date is cast to String here.
                                if (issue.get("date") != null && Strings.split((String) issue.get("date"), "-").length == 3) {
                                    issue.put("date", getStringFromDate(Dates.asDate(issue.get("date") + "T00:00:00")));
                                }
                                if (issue.get("preview") != null) {
                                    Map<String, Object> preview = (Map<String, Object>) issue.get("preview");
                                    preview.put("is_preview", Booleans.withBoolAsDecimal(true));
                                    Map<String, Object> previewParent = new HashMap<>((Map<String, Object>) issue.get("parent"));
                                    previewParent.put("issue", Maps.asMap("mid", issue.get("mid")));
                                    preview.put("parent", previewParent);
                                    preview.put("date", issue.get("date"));
                                    preview.put("has_right", Booleans.withBoolAsDecimal(true));
                                    if (issue.get("releases") != null) {
                                        preview.put("releases", issue.get("releases"));
                                    }
                                }
                                // The earlier copy is removed so that only the freshly fetched
                                // issue remains in the merged list.
                                if (previousIssuesMIDs.contains(issue.get("mid"))) {
                                    int arrayOfPreviousIssuesIndex = 0;
                                    for (int i = 0, previousCount = arrayOfPreviousIssues.size(); i < previousCount; i++) {
                                        Map<String, Object> previousIssue = arrayOfPreviousIssues.get(i);
                                        if (issue.get("mid").equals(previousIssue.get("mid"))) {
                                            arrayOfPreviousIssuesIndex = i;
                                            break;
                                        }
                                    }
                                    arrayOfPreviousIssues.remove(arrayOfPreviousIssuesIndex);
                                    arrayOfIssuesUnsorted.add(issue);
                                } else {
                                    arrayOfIssuesUnsorted.add(issue);
                                }
                            }
                            // Earlier issues that this page did not contain are appended after the
                            // fetched ones.
                            for (int i = 0, previousCount = arrayOfPreviousIssues.size(); i < previousCount; i++) {
                                arrayOfIssuesUnsorted.add(arrayOfPreviousIssues.get(i));
                            }
                            List<Map<String, Object>> arrayOfIssuesToSet = new ArrayList<>(arrayOfIssuesUnsorted);
                            // Orders ascending by comparing the date strings as text; a missing
                            // date compares as the text "null".
                            Collections.sort(arrayOfIssuesToSet, new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                    return String.valueOf(o1.get("date")).compareTo(String.valueOf(o2.get("date")));
                                }
                            });
                            // Each merged issue is also published under its own by_mid key, and
                            // its first product id is collected for pricing.
                            for (Map<String, Object> issue: arrayOfIssuesToSet) {
                                toSet.put(getPrefixedKey("by_mid." + issue.get("mid")), issue);
                                if (issue.get("product_ids") instanceof List && ((List)issue.get("product_ids")).size() > 0) {
                                    String productIdentifier = (String) ((List)issue.get("product_ids")).get(0);
                                    if (productIdentifier.length() > 0) {
                                        productIdentifiers.add(productIdentifier);
                                    }
                                }
                                if (issue.get("add_ins") != null) {
                                    for (Map<String, Object> addin: (List<Map<String, Object>>)issue.get("add_ins")) {
                                        addin.put("parent", Maps.asMap(
                                                "business", new HashMap<String, Object>(business),
                                                "title", Maps.asMap("mid", parentTitle.get("mid"), "name", parentTitle.get("name"), "periodicity", parentTitle.get("periodicity")),
                                                "version", Maps.asMap("mid", parentVersion.get("mid"), "name", parentVersion.get("name")),
                                                "issue", Maps.asMap("mid", issue.get("mid"))));
                                        // Add-ins get the same parent chain, date conversion,
                                        // preview handling and has_right rule as in the catalog
                                        // fetch, but are published as separate by_mid keys rather
                                        // than into a map.
                                        if (addin.get("year") != null && addin.get("month") != null && addin.get("day") != null) {
                                            addin.put("date", getStringFromDate(Dates.asDate(Numbers.asInt(addin.get("year")), Numbers.asInt(addin.get("month")), Numbers.asInt(addin.get("day")))));
                                        } else if (addin.get("date") instanceof String && Strings.split((String) addin.get("date"), "-").length == 3) {
                                            addin.put("date", getStringFromDate(Dates.asDate(addin.get("date") + "T00:00:00")));
                                        }
                                        if (addin.get("preview") != null) {
                                            Map<String, Object> preview = (Map<String, Object>) addin.get("preview");
                                            preview.put("is_preview", Booleans.withBoolAsDecimal(true));
                                            Map<String, Object> previewParent = new HashMap<>((Map<String, Object>) addin.get("parent"));
                                            previewParent.put("issue", Maps.asMap("mid", addin.get("mid")));
                                            preview.put("parent", previewParent);
                                            preview.put("date", addin.get("date"));
                                            preview.put("has_right", Booleans.withBoolAsDecimal(true));
                                            if (addin.get("releases") != null) {
                                                preview.put("releases", addin.get("releases"));
                                            }
                                        }
                                        if (Booleans.asBoolean(UserDefaults.loadGlobal(getActivity(), "AddinsByMidWithHasRightInCatalog"))) {
                                            if (issue.get("has_right") != null) {
                                                addin.put("has_right", issue.get("has_right"));
                                            }
                                            toSet.put(getPrefixedKey("by_mid." + addin.get("mid")), addin);
                                        }
                                    }
                                }
                            }

                            // Writes the merged list and the loaded flag along the by_mid title
                            // path, at the version's position i in that title.
                            final List<Map<String, Object>> titleByTitleMIDVersions = (List<Map<String, Object>>) titleByTitleMID.get("versions");
                            for (int i = 0, le = titleByTitleMIDVersions.size(); i < le; i++) {
                                final Map<String, Object> version = titleByTitleMIDVersions.get(i);
                                if (version.get("mid").equals(parentVersion.get("mid"))) {
                                    String keyToSet = getPrefixedKey("by_mid." + parentTitle.get("mid") + ".versions." + i + ".issues");
                                    toSet.put(keyToSet, arrayOfIssuesToSet);
                                    keyToSet = getPrefixedKey("by_mid." + parentTitle.get("mid") + ".versions." + i + ".loaded");
                                    toSet.put(keyToSet, Booleans.withBoolAsDecimal(true));
                                    break;
                                }
                            }
                            // The flat issue and add-in list is rebuilt from the merged, sorted
                            // issues, not just from this page.
                            if (Booleans.asBoolean(mParams.get("with_merged_add_ins"))) {
                                List<Object> issuesAndAddins = new ArrayList<>();
                                for (Map<String, Object> issue: arrayOfIssuesToSet) {
                                    issuesAndAddins.add(issue);
                                    if (issue.get("add_ins") != null) {
                                        for (Object addin: (List)issue.get("add_ins")) {
                                            issuesAndAddins.add(addin);
                                        }
                                    }
                                }
                                parentVersion.put("issues_with_merged_add_ins", issuesAndAddins);
                                toSet.put(getPrefixedKey("by_mid." + parentVersion.get("mid") + ".issues_with_merged_add_ins"), issuesAndAddins);
                            }
                            // The version's own by_mid entry is updated too, so readers by version
                            // mid and by title path see the same list.
                            toSet.put(getPrefixedKey("by_mid." + parentVersion.get("mid") + ".issues"), arrayOfIssuesToSet);
                            toSet.put(getPrefixedKey("by_mid." + parentVersion.get("mid") + ".loaded"), Booleans.withBoolAsDecimal(true));

                            // Locates the title's position in titles and the version's position
                            // within it to build path keys. Example: title at position 2 with the
                            // version at position 0 writes titles.2.versions.0.issues and
                            // titles.2.versions.0.loaded.
                            boolean indexFound = false;
                            List<Map<String, Object>> titles = (List<Map<String, Object>>) catalog.get("titles");
                            int index = 0;
                            for (Map<String, Object> title: titles) {
                                if (title.get("mid").equals(parentTitle.get("mid"))) {
                                    List<Map<String, Object>> versions = (List<Map<String, Object>>) title.get("versions");
                                    int j = 0;
                                    for (Map<String, Object> version: versions) {
                                        if (version.get("mid").equals(parentVersion.get("mid"))) {
                                            String keyToSet = getPrefixedKey("titles." + index + ".versions." + j + ".issues");
                                            toSet.put(keyToSet, arrayOfIssuesToSet);
                                            indexFound = true;

                                            keyToSet = getPrefixedKey("titles." + index + ".versions." + j + ".loaded");
                                            toSet.put(keyToSet, Booleans.withBoolAsDecimal(true));
                                            break;
                                        }
                                        j += 1;
                                    }
                                }
                                if (indexFound) {
                                    break;
                                }
                                index += 1;
                            }
                            // The same version is also reached through each periodicity group, so
                            // the matching paths there are written as well.
                            Map<String, List<Map<String, Object>>> titlesByPeriodicity = (Map<String, List<Map<String, Object>>>) catalog.get("titles_by_periodicity");
                            for (String key: titlesByPeriodicity.keySet()) {
                                List<Map<String, Object>> periodicity = titlesByPeriodicity.get(key);
                                for (int i = 0, pLen = periodicity.size(); i < pLen; i++) {
                                    Map<String, Object> title = periodicity.get(i);
                                    if (title.get("mid").equals(parentTitle.get("mid"))) {
                                        List<Map<String, Object>> versions = (List<Map<String, Object>>) title.get("versions");
                                        for (int j = 0, vLen = versions.size(); j < vLen; j++) {
                                            Map<String, Object> version = versions.get(j);
                                            if (version.get("mid").equals(parentVersion.get("mid"))) {
                                                String keyToSet = getPrefixedKey("titles_by_periodicity." + key + "." + i + ".versions." + j + ".issues");
                                                toSet.put(keyToSet, arrayOfIssuesToSet);
                                                keyToSet = getPrefixedKey("titles_by_periodicity." + key + "." + i + ".versions." + j + ".loaded");
                                                toSet.put(keyToSet, Booleans.withBoolAsDecimal(true));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Every path key is invalidated in the session before the batch put.
                            for (String key: toSet.keySet()) {
                                getSession().invalidateKey(key);
                            }
                            getSession().putAll(toSet);
                            retrieveIssuePricesForProductIdentifier(productIdentifiers);
                            if (shouldStoreToDiskOnSuccess()) {
                                getStore().put(JSON.encode(Maps.asMap("catalog", mParams)), JSON.encode(catalog));
                            }
                            // The range is recorded only after a successful merge, so a failed
                            // request for that range can be repeated.
                            addRangeForVersion(rangeOfVersion, versionMID);
                            // Listeners can wait for one version by name;
                            // LoadCatalogIssuesActionFinished carries the version mid for all of
                            // them.
                            NotificationCenter.defaultCenter().post("IssuesUpdatedOfVersion" + versionMID, mSelf);
                            NotificationCenter.defaultCenter().post("LoadCatalogIssuesActionFinished", Maps.asMap("success", true, "version", versionMID));
                            triggerWidgetEvent("load", null);
                        } else {
                            NotificationCenter.defaultCenter().post("LoadCatalogIssuesActionFinished", Maps.asMap("error", Maps.asMap("code", "unknown", "message", "No issues available"), "version", versionMID));
                            triggerWidgetEvent("error", null);
                        }
                    }
                }, false);
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, Map<String, Object> error) {
                Log.e("451", "error issue retrieve");
                NotificationCenter.defaultCenter().post("EndActivity", mSelf);
                NotificationCenter.defaultCenter().post("LoadCatalogIssuesActionFinished", Maps.asMap("error", error, "version", versionMID));
                triggerWidgetEvent("error", null);
            }
        });
        operation.start();
    }

    /**
     * Fetches categories with depth 2 and their title mids, tags each category with the
     * periodicities of its titles and publishes categories and categories_by_periodicity. A call
     * during a running fetch is dropped, not queued. Disk use follows the catalog's policy, under
     * the key {"categories": getCategoryQueryParams()}.
     */
    private void fetchCategories() {
        if (mIsRefreshingCategories) {
            return;
        }
        mIsRefreshingCategories = true;

        if (shouldLoadFromDiskIfExists()) {
            String key = JSON.encode(Maps.asMap("categories", getCategoryQueryParams()));
            if (getStore().diskObjectExists(key)) {
                String data = (String) getStore().getDiskObject(key);
                Object categories = JSON.decode(data);
                getSession().putAll(Maps.asMap(
                        getPrefixedKey("categories"), categories,
                        getPrefixedKey("loaded"), BigDecimal.ONE
                ));
                triggerWidgetEvent("load", null);
                // Without a needed reload the cached categories are final and the flag is cleared
                // here, since no callback will clear it.
                if (! shouldReloadAfterReadingFromDisk()) {
                    mIsRefreshingCategories = false;
                    return;
                }
            }
        }

        NotificationCenter.defaultCenter().post("BeginActivity", mSelf);
        CategoryRetrieveOperation operation = new CategoryRetrieveOperation(getActivity());
        operation.setDepth(2);
        operation.setWithTitles(true);
        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onOperationSuccess(DefaultOperation operation, Map<String, Object> result) {
                Log.i("451", "Category retrieve success");
                NotificationCenter.defaultCenter().post("EndActivity", mSelf);

                // A category belongs to a periodicity when any of its titles, looked up in by_mid,
                // has that periodicity; the break adds it at most once per periodicity. Example:
                // titles [t1, t2] with t1 "weekly" and t2 "monthly" put the category in both lists
                // with periodicities [weekly, monthly] in set order. Titles missing from by_mid
                // are ignored.
                Object object = result.get("value");
                if (object instanceof List) {
                    List<Map<String, Object>> categories = (List<Map<String, Object>>) object;
                    // The periodicities are the keys of the published titles_by_periodicity, so
                    // the catalog must have been published first; the "none" group matches only
                    // titles whose periodicity is literally "none".
                    List<String> periodicities = new ArrayList<>(((Map<String, Object>) getSession().get(getPrefixedKey("titles_by_periodicity"))).keySet());
                    Map<String, Map<String, Object>> byMid = (Map<String, Map<String, Object>>) getSession().get(getPrefixedKey("by_mid"));
                    List<Map<String, Object>> categories1 = new ArrayList<>(categories);
                    Map<String, List<Map<String, Object>>> categoriesByPeriodicity = new HashMap<>();
                    List<Map<String, Object>> newCategories = new ArrayList<>(categories1.size());
                    for (Map<String, Object> cat: categories1) {
                        // Each category is copied before tagging, so the maps received from the
                        // operation are not changed.
                        Map<String, Object> category = new HashMap<>(cat);
                        Set<String> categoryPeriodicities = new HashSet<>();
                        for (String periodicity: periodicities) {
                            for (String titleMid: (List<String>)category.get("titles")) {
                                Map<String, Object> title = byMid.get(titleMid);
                                if (title != null && periodicity.equals(title.get("periodicity"))) {
                                    categoryPeriodicities.add(periodicity);
                                    if (categoriesByPeriodicity.get(periodicity) == null) {
                                        categoriesByPeriodicity.put(periodicity, new ArrayList<>());
                                    }
                                    categoriesByPeriodicity.get(periodicity).add(category);
                                    break;
                                }
                            }
                        }
                        category.put("periodicities", new ArrayList<>(categoryPeriodicities));
                        newCategories.add(category);
                    }
                    categories = newCategories;
                    getSession().putAll(Maps.asMap(
                            getPrefixedKey("categories"), categories,
                            getPrefixedKey("categories_by_periodicity"), categoriesByPeriodicity,
                            getPrefixedKey("loaded"), BigDecimal.ONE
                    ));
                    triggerWidgetEvent("load", null);
                    // The tagged categories are stored, so a later disk read yields them with
                    // their periodicities but without categories_by_periodicity.
                    if (shouldStoreToDiskOnSuccess()) {
                        getStore().setDiskObject(
                                JSON.encode(Maps.asMap("categories", getCategoryQueryParams())),
                                JSON.encode(categories));
                    }
                } else {
                    // A reply without a list uses the cached categories when allowed, or fires
                    // "error" with no details.
                    if (shouldLoadFromDiskOnFailure()) {
                        String key = JSON.encode(Maps.asMap("categories", getCategoryQueryParams()));
                        if (getStore().diskObjectExists(key)) {
                            Object categories = JSON.decode((String) getStore().getDiskObject(key));
                            getSession().putAll(Maps.asMap(
                                    getPrefixedKey("categories"), categories,
                                    getPrefixedKey("loaded"), BigDecimal.ONE
                            ));
                            triggerWidgetEvent("load", null);
                        } else {
                            triggerWidgetEvent("error", null);
                        }
                    } else {
                        triggerWidgetEvent("error", null);
                    }
                }
                // Cleared at the end of both callbacks so the next fetchCategories call can run.
                mIsRefreshingCategories = false;
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, Map<String, Object> error) {
                Log.e("451", "category retrieve error");
                NotificationCenter.defaultCenter().post("EndActivity", mSelf);
                if (shouldLoadFromDiskOnFailure()) {
                    String key = JSON.encode(Maps.asMap("categories", getCategoryQueryParams()));
                    if (getStore().diskObjectExists(key)) {
                        String data = (String) getStore().getDiskObject(key);
                        Object categories = JSON.decode(data);
                        getSession().putAll(Maps.asMap(
                                getPrefixedKey("categories"), categories,
                                getPrefixedKey("loaded"), BigDecimal.ONE
                        ));
                        triggerWidgetEvent("load", null);
                    } else {
                        Log.e("451", "" + error);
                        triggerWidgetEvent("error", error);
                    }
                } else {
                    Log.e("451", "" + error);
                    triggerWidgetEvent("error", error);
                }
                mIsRefreshingCategories = false;
            }
        });
        operation.start();
    }

    /**
     * Builds the map whose JSON encoding is the disk key for categories, from the auth, business
     * and point-of-sale values of mParams.
     */
    private Map<String, Object> getCategoryQueryParams() {
        return Maps.asMap("basic_auth", mParams.get("basic_auth"),
                "business", mParams.get("business"),
                "params", Maps.asMap("point_of_sale", mParams.get("business_mid"))
        );
    }

    /**
     * Posts every collected name with the same userInfo; the data stored under each name is not
     * sent.
     */
    private void postNotificationsAfterRefresh(Map<String, Map<String, Object>> notifications, Map<String, Object> userInfo) {
        for (String key: notifications.keySet()) {
            NotificationCenter.defaultCenter().post(key, userInfo);
        }
    }

    /**
     * Looks up any mid in the published by_mid index, issues as well as titles or versions;
     * returns null when the key is absent or the value is not a map.
     */
    public Map<String, Object> getIssueData(final String issueMID) {
        Object obj = getSession().get(getPrefixedKey("by_mid." + issueMID));
        return (Map<String, Object>) (obj instanceof Map ? obj : null);
    }

    /**
     * Starts a price request for the given product ids with no callback set here.
     */
    private void retrieveIssuePricesForProductIdentifier(Collection<String> productIdentifiers) {
        Log.i("451", "RETRIEVE PRICES FOR " + productIdentifiers);
        ProductPriceRetrieveOperation operation = new ProductPriceRetrieveOperation(getActivity());
        operation.setProductIdentifiers(productIdentifiers);
        operation.start();
    }

    /**
     * Every date written into catalog records goes through this one formatter.
     */
    private String getStringFromDate(Date date) {
        return Dates.toString(date);
    }

    /**
     * Library state takes precedence: a known library issue maps its content status to a string,
     * with Installing and Installable both reported as "installing". Any other library status, or
     * an issue unknown to the library, gives "downloadable" when its data has a true has_right and
     * "none" otherwise; for a library issue the data is its raw issue data, otherwise the session
     * copy from getIssueData.
     */
    @SuppressWarnings("unchecked")
    public String getIssueStatus(final Map<String, Object> parentDictionary) {
        String issueMID = (String)parentDictionary.get("mid");
        LibraryIssue object = Library.getInstance().getIssueForMID(issueMID);

        Map<String, Object> issueData;
        if (object != null) {
            issueData = object.getRawIssueData();
        } else {
            issueData = getIssueData(issueMID);
        }

        String status;
        if (object != null) {
            if (object.getContentStatus() == LibraryIssue.ContentStatus.Available) {
                status = "available";
            } else if (object.getContentStatus() == LibraryIssue.ContentStatus.Paused) {
                status = "paused";
            } else if (object.getContentStatus() == LibraryIssue.ContentStatus.Downloading) {
                status = "downloading";
            } else if (object.getContentStatus() == LibraryIssue.ContentStatus.Installing || object.getContentStatus() == LibraryIssue.ContentStatus.Installable) {
                status = "installing";
            } else if (object.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                status = "queued";
            } else {
                status = "none";
                if (Booleans.asBoolean(issueData.get("has_right"))) {
                    status = "downloadable";
                }
            }
        } else {
            // Not in the library and not in the session: the result is "none".
            status = "none";
            if (issueData != null && Booleans.asBoolean(issueData.get("has_right"))) {
                status = "downloadable";
            }
        }

		return status;
	}

}
