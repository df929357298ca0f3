/*
 * Mirrors one issue's download, purchase and pricing state into session keys prefixed for this
 * asset, so a dashboard widget can show its status, progress, usable consumable, in-app product
 * and cover URLs. interact registers the asset in a shared weak list polled by one static timer,
 * and subscribes to notifications that mostly just raise mShouldSync. Each timer tick clears the
 * flag on every live flagged asset and calls syncWithIssue, so a burst of notifications results in
 * at most one sync per asset per tick. syncWithIssue runs on the task manager, derives the state
 * from the library, catalog or the interact params, writes it to the session, and posts a
 * notification that child assets watching this issue as their parent react to.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPrice;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import org.arakhne.afc.references.WeakArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IssueSessionAsset extends SessionAsset {
    public static final boolean DEBUG = true;
    public static final String TAG = "451/IssueSessionAsset";

    /**
     * One timer for all instances, created lazily by the first interact and never replaced, so
     * every asset is polled on the same 500 ms schedule.
     */
    private static Timer sTimer = null;
    /**
     * Weak references let released or collected assets drop out without explicit removal; entries
     * read back can be null, which the polling loop checks for.
     */
    private static WeakArrayList<IssueSessionAsset> sIssueAssets = new WeakArrayList<>();

    /**
     * Dirty flag set by notification observers and consumed by the timer task, which resets it
     * before syncing so a notification arriving during the sync flags another pass.
     */
    private boolean mShouldSync = false;

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView view, String command) {
        // getBridge() must be non-null once super.interact has run, since it is used as a lock
        // right after, so any later call on the same asset returns here and never registers or
        // subscribes twice.
        if (getBridge() != null) {
            //avoid interaction several times
            return;
        }

        super.interact(bridge, params, view, command);

        // Locks the shared list first and then the bridge, the same order the timer task uses, so
        // the two never take these locks in opposite orders.
        synchronized (sIssueAssets) {
            synchronized (getBridge()) {
                if (sTimer == null) {
                    sTimer = new Timer();

                    // First run after 500 ms, then every 500 ms; the task lives as long as the
                    // static timer.
                    sTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (sIssueAssets) {
                                // The bridge locked here is the one of the asset whose interact
                                // created the timer, not of each asset iterated.
                                synchronized (getBridge()) {
                                    try {
                                        for (IssueSessionAsset asset : sIssueAssets) {
                                            if (asset != null && !asset.isReleased()) {
                                                if (asset.mShouldSync) {
                                                    asset.mShouldSync = false;
                                                    asset.syncWithIssue();
                                                }
                                            }
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, 500, 500);
                }

                // Registration happens before the issue mid check below, so assets without a mid
                // are still polled but never flagged, because their observers are never added.
                sIssueAssets.add(this);
            }
        }

        // Don't subscribe without an issue mid
        if (!(mParams.get("issue") instanceof Map) || ((Map) mParams.get("issue")).get("mid") == null) {
            return;
        }

        // Assumes the issue map carries parent.version.mid; the cast chain has no null checks, so
        // a missing level throws here.
        final String versionMID = (String)((Map)((Map)((Map)mParams.get("issue")).get("parent")).get("version")).get("mid");
        final String issueMID = (String)((Map)mParams.get("issue")).get("mid");

        observeNotification("IssuesUpdatedOfVersion" + versionMID, new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                mShouldSync = true;
            }
        });

        observeNotification("AllIssuesUpdated", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                mShouldSync = true;
            }
        });

        // Purchase progress is the only notification handled immediately rather than through the
        // flag, writing the purchasing state without waiting for the next tick.
        observeNotification("IssueContentBuyProgress" + issueMID, new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                issueStatusBuy();
            }
        });

        observeNotification("IssueContentBuyStatusChanged" + issueMID, new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                mShouldSync = true;
            }
        });

        observeNotification("LibraryIssueContentStatusChangedNotification" + issueMID, new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                mShouldSync = true;
            }
        });

        observeNotification("LibraryIssueDownloadProgressChangedNotification" + issueMID, new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                mShouldSync = true;
            }
        });

        observeNotification("LibraryIssueDownloadFailedNotification" + issueMID, new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                mShouldSync = true;
            }
        });

        observeNotification("DashboardActivityResume", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object sender) {
                mShouldSync = true;
            }
        });

        // Flags a sync only when catalog data for this issue has a non-empty first product id that
        // ProductPrice can resolve; a price update for an unknown product changes nothing.
        observeNotification("IssuePriceUpdated", new NotificationCenter.NotificationObserver(this) {
            public void run(Object sender) {
                Map<String, Object> issue = CatalogSessionAsset.getInstance().getIssueData(issueMID);

                if (issue == null) {
                    return;
                }

                if (!(issue.get("product_ids") instanceof List) ||
                        ((List)issue.get("product_ids")).size() == 0) {
                    return;
                }

                String productIdentifier = (String) ((List) issue.get("product_ids")).get(0);
                if (productIdentifier != null && productIdentifier.length() > 0) {
                    Map<String, Object> product = ProductPrice.getInstance().getProductForProductIdentifier(productIdentifier);
                    if (product != null) {
                        mShouldSync = true;
                    }
                }
            }
        });

        // Child assets listen to their parent issue's mid; syncWithIssue of the parent posts
        // exactly this notification name with its own mid, so a parent's change reaches its
        // children on their next tick.
        if (mParams.get("parent_issue") instanceof Map && ((Map) mParams.get("parent_issue")).get("mid") != null) {
            observeNotification("IssueParentUpdatedNotification" + ((Map)mParams.get("parent_issue")).get("mid"), new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object sender) {
                    mShouldSync = true;
                }
            });
        }

        // Initial sync so the session holds state right away instead of waiting for a
        // notification.
        syncWithIssue();
    }

    /**
     * Writes progress 0, status "purchasing" and an empty consumable map; the inapp and cover keys
     * keep whatever the last sync stored.
     */
    private void issueStatusBuy() {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                String status = "purchasing";

                getSession().putAll(Maps.asMap(getPrefixedKey("progress"), 0,
                        getPrefixedKey("status"), status,
                        getPrefixedKey("consumable"), new HashMap<String, Object>()));
            }
        }, false);
    }

    private void syncWithIssue() {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                // An empty parent status means either no parent issue or a parent whose catalog
                // status came back empty; both take the branch that ignores the parent.
                String parentStatus = "";
                if (mParams.get("parent_issue") instanceof Map && ((Map) mParams.get("parent_issue")).get("mid") != null) {
                    parentStatus = CatalogSessionAsset.getInstance().getIssueStatus((Map) mParams.get("parent_issue"));
                }

                final String issueMID = (String) ((Map)mParams.get("issue")).get("mid");
                LibraryIssue issue = Library.getInstance().getIssueForMID(issueMID);

                Map<String, Object> issueData;

                // Data source priority: the library's raw data when the issue is in the library,
                // else catalog data, else the issue map passed to interact.
                if(issue != null){
                    issueData = issue.getRawIssueData();
                } else {
                    issueData = CatalogSessionAsset.getInstance().getIssueData(issueMID);
                    if(issueData == null){
                        issueData = (Map<String, Object>) mParams.get("issue");
                    }
                }

                // Base URL comes from the ml451.thumbnailBaseURL system property with a built-in
                // default; the mid and a fixed path are appended, one file name for the standard
                // cover and one for the large cover.
                String coverLD = System.getProperty("ml451.thumbnailBaseURL", "http://thumbnails.example/thumbnail/issue/") + issueMID + "/front/catalog-cover.jpeg";
                String coverHD = System.getProperty("ml451.thumbnailBaseURL", "http://thumbnails.example/thumbnail/issue/") + issueMID + "/front/catalog-cover-large.jpeg";

                String status = "none";

                // Without a parent, status follows the library content status; an issue in another
                // content state, or absent from the library, becomes "downloadable" only if
                // has_right is truthy, otherwise stays "none".
                if (parentStatus == null || parentStatus.length() == 0) {
                    if(issue != null){

                        if(issue.getContentStatus() == LibraryIssue.ContentStatus.Available){
                            status = "available";
                        } else if(issue.getContentStatus() == LibraryIssue.ContentStatus.Paused) {
                            status = "paused";
                        } else if(issue.getContentStatus() == LibraryIssue.ContentStatus.Downloading) {
                            status = "downloading";
                        } else if(issue.getContentStatus() == LibraryIssue.ContentStatus.Installing ||
                                    issue.getContentStatus() == LibraryIssue.ContentStatus.Installable) {
                            status = "installing";
                        } else if (issue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                            status = "queued";
                        } else if(Booleans.asBoolean(issueData.get("has_right"))) {
                            status = "downloadable";
                        }
                    } else if(Booleans.asBoolean(issueData.get("has_right"))) {
                        status = "downloadable";
                    }
                } else if("none".equals(parentStatus)) {
                    status = "none";
                } else {
                    // Any other parent status makes the issue downloadable regardless of
                    // has_right, and a known library content status overrides that default the
                    // same way as above.
                    status = "downloadable";
                    if(issue != null) {
                        if(issue.getContentStatus() == LibraryIssue.ContentStatus.Available){
                            status = "available";
                        } else if(issue.getContentStatus() == LibraryIssue.ContentStatus.Paused) {
                            status = "paused";
                        } else if(issue.getContentStatus() == LibraryIssue.ContentStatus.Downloading) {
                            status = "downloading";
                        } else if(issue.getContentStatus() == LibraryIssue.ContentStatus.Installing  ||
                                issue.getContentStatus() == LibraryIssue.ContentStatus.Installable) {
                            status = "installing";
                        } else if (issue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                            status = "queued";
                        }
                    }
                }

                float progress;

                // "installing" counts as fully downloaded, so it gets progress 1 like "available".
                if ("available".equals(status) || "installing".equals(status)) {
                    progress = 1;
                } else if ("downloading".equals(status)) {
                    // issue is non-null here because "downloading" is only ever assigned inside
                    // branches that checked issue != null.
                    progress = issue.getDownloadProgress();
                } else {
                    progress = 0;
                }

                Map<String, Object> consumable = getConsumableToUseForIssue(issueData);
                Map<String, Object> inAppInformations = getInAppInformationsForIssue(issueData);

                // All six keys are written in one putAll, so readers see status, progress and the
                // rest updated together.
                getSession().putAll(Maps.asMap(getPrefixedKey("progress"), progress,
                        getPrefixedKey("status"), status,
                        getPrefixedKey("consumable"), consumable,
                        getPrefixedKey("inapp"), inAppInformations,
                        getPrefixedKey("cover.ld"), coverLD,
                        getPrefixedKey("cover.hd"), coverHD));

                // Notifies child assets whose parent_issue is this issue, even when nothing
                // changed, so each sync of a parent triggers a sync of its children.
                NotificationCenter.defaultCenter().post("IssueParentUpdatedNotification" + issueMID);
            }
        }, false);
    }

    /**
     * Uses only the first entry of product_ids; returns null when the list is missing, empty, or
     * its first id is null or empty, and otherwise whatever ProductPrice returns for that id.
     */
    private Map<String, Object> getInAppInformationsForIssue(Map<String, Object> currentIssue) {
        if (currentIssue.get("product_ids") instanceof List && ((List<String>) currentIssue.get("product_ids")).size() > 0) {
            String productIdentifier = ((List<String>) currentIssue.get("product_ids")).get(0);
            if (productIdentifier != null && productIdentifier.length() > 0) {
                return ProductPrice.getInstance().getProductForProductIdentifier(productIdentifier);
            }
        }
        return null;
    }

    /**
     * Returns the first of the matching consumables, which after sorting is the one with the
     * smallest expires_at string; with none matching it returns an empty map, so the session never
     * gets null for this key.
     */
    private Map<String, Object> getConsumableToUseForIssue(Map<String, Object> currentIssue) {
        List<Map<String, Object>> validConsumablesForIssue = getConsumablesForIssue(currentIssue);
        if (validConsumablesForIssue != null && validConsumablesForIssue.size() > 0)  {
           return validConsumablesForIssue.get(0);
        }
        return new HashMap<String, Object>();
    }

    private List<Map<String, Object>> getConsumablesForIssue(Map<String, Object> currentIssue) {
        // Copies the shared list so iterating it here is unaffected by later changes to the shared
        // collection.
        List<Map<String, Object>> consumables = new ArrayList<Map<String, Object>>(ConsumableSessionAsset.getSharedConsumables());
        List<Map<String, Object>> validConsumablesForIssue = null;
        if (consumables != null) {
            List<Map<String, Object>> consumablesForIssueUnsorted = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> consumablesForIssueWithoutExpiration = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> consumable : consumables) {
                // Consumables without a scope are skipped entirely, so they never apply to any
                // issue.
                Map<String, Object> scope = (Map<String, Object>) consumable.get("scope");
                if (scope == null) {
                    continue;
                }

                boolean isValid = true;

                // Every scope key must pass (AND), while within one key any value may pass (OR);
                // e.g. scope {title: [A, B], year: 2020} needs the title mid to be A or B and the
                // year to be 2020.
                for (String filter : scope.keySet()) {
                    List<String> values;
                    // A single string value is passed through Lists.asList, so scalar and list
                    // values are evaluated the same way.
                    if(scope.get(filter) instanceof String){
                        values = (List<String>) Lists.asList(scope.get(filter));
                    } else {
                        values = (List<String>) scope.get(filter);
                    }

                    if (evaluateFilter(filter, values, currentIssue) == false) {
                        isValid = false;
                        break;
                    }
                }

                if (isValid) {
                    // Presence of the key decides the group, even when its value is null.
                    if (consumable.containsKey("expires_at")) {
                        consumablesForIssueUnsorted.add(consumable);
                    } else {
                        consumablesForIssueWithoutExpiration.add(consumable);
                    }
                }
            }

            // When any matching consumable has an expires_at key, those without one are discarded
            // and only the expiring ones are returned.
            if (consumablesForIssueUnsorted.size() > 0) {
                validConsumablesForIssue = new ArrayList<Map<String, Object>>(consumablesForIssueUnsorted);
                Collections.sort(validConsumablesForIssue, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        // Orders by plain string comparison of expires_at, ascending, so the order
                        // matches chronological order only when the strings share a sortable
                        // layout; an entry whose key maps to null is pushed toward the end.
                        return (o1.get("expires_at") == null ? 1 :
                                (o2.get("expires_at") == null ? -1 : ((String) o1.get("expires_at")).compareTo((String) o2.get("expires_at"))));
                    }
                });
            } else {
                validConsumablesForIssue = new ArrayList<Map<String, Object>>(consumablesForIssueWithoutExpiration);
            }
        } else {
            validConsumablesForIssue = Collections.emptyList();
        }

        return validConsumablesForIssue;
    }

    /**
     * Resolves the issue attribute named by filter, then tests it against each value; an unknown
     * filter name leaves the attribute null, so plain values never match it and only negated
     * values can pass.
     */
    private boolean evaluateFilter(String filter, List<String> values, Map<String, Object> currentIssue) {
        String issueAttribute = null;

        Map<String, Object> parent, title, version;

        if ("periodicity".equals(filter)) {
            parent = (Map<String, Object>) currentIssue.get("parent");
            if (parent != null) {
                title = (Map<String, Object>) parent.get("title");
                if (title != null) {
                    issueAttribute = (String) title.get("periodicity");
                }
            }
        } else if ("title".equals(filter)) {
            parent = (Map<String, Object>) currentIssue.get("parent");
            if (parent != null) {
                title = (Map<String, Object>) parent.get("title");
                if (title != null) {
                    issueAttribute = (String) title.get("mid");
                }
            }
        } else if ("version".equals(filter)) {
            parent = (Map<String, Object>) currentIssue.get("parent");
            if (parent != null) {
                version = (Map<String, Object>) parent.get("version");
                if (version != null) {
                    issueAttribute = (String) version.get("mid");
                }
            }
        } else if ("issue".equals(filter)) {
            issueAttribute = (String) currentIssue.get("mid");
        } else if ("year".equals(filter)) {
            // Slicing by position assumes dates laid out as four-digit year, dash, two-digit
            // month, dash, two-digit day: characters 0-3, 5-6 and 8-9; a string shorter than the
            // slice throws StringIndexOutOfBoundsException.
            String date = (String) currentIssue.get("date");
            if (date != null) {
                issueAttribute = date.substring(0, 4);
            }
        } else if ("month".equals(filter)) {
            String date = (String) currentIssue.get("date");
            if (date != null) {
                issueAttribute = date.substring(5, 7);
            }
        } else if ("day".equals(filter)) {
            String date = (String) currentIssue.get("date");
            if (date != null) {
                issueAttribute = date.substring(8, 10);
            }
        }

        // Stays false for an empty list or one holding only nulls, so such a filter rejects the
        // consumable.
        boolean isValidFilter = false;

        for (String valueToEvaluateProvided : values) {
            if (valueToEvaluateProvided == null) {
                continue;
            }

            String valueToEvaluate = valueToEvaluateProvided;
            // A leading tilde negates the value: "~X" passes when the attribute is not X.
            boolean hasTilde = valueToEvaluate.startsWith("~");

            if (hasTilde) {
                valueToEvaluate = valueToEvaluate.substring(1);
            }
            if (valueToEvaluate.equals(issueAttribute)) {
                isValidFilter = true;
            }

            // Trace: attribute "A" with values ["~A", "B"]: "~A" matches, then flips to false, so
            // the loop goes on; "B" does not match, result false. With values ["~B"]: no match,
            // flipped to true, result true.
            if (hasTilde) {
                if (isValidFilter == false) {
                    isValidFilter = true;
                } else {
                    isValidFilter = false;
                }
            }

            // The loop stops at the first passing value, so isValidFilter is always false when a
            // new value is examined and each value is judged on its own.
            if (isValidFilter) {
                break;
            }
        }
        return isValidFilter;
    }
}
