/*
 * Fetches the consumables of the current members from the platform and publishes them to a static
 * list shared by every instance and to the session under the target's keys. interact registers a
 * refresh observer and starts the first fetch only on its first call, because getBridge() returns
 * null only until super.interact has run. fetchConsumables posts BeginActivity and sends the
 * request. On success it processes the result on the task manager: it replaces the shared list,
 * writes consumables, count and loaded, then posts AllIssuesUpdated and fires load. A failure
 * fires error instead.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The consumables (issue credits, coupons) of the device and its members, from the platform's
 * "consumable"/"retrieve" call. They go to "<target>.consumables" and to the shared list the issue
 * assets pick from; "RefreshConsumableAsset" fetches them again.
 */
public class ConsumableSessionAsset extends SessionAsset {

    /**
     * The list is static, so all instances write into one list. The clear-then-addAll replacement
     * below holds the list's own lock, so readers that also lock on it never see it half-filled.
     */
    private static final List<Map<String, Object>> sSharedConsumables = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /**
     * Returns the live list, not a snapshot, and iterating it needs a synchronized block on the
     * list itself.
     */
    public static List<Map<String, Object>> getSharedConsumables() {
        return sSharedConsumables;
    }

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        // Runs once per asset; later commands on the same target reuse it.
        if (getBridge() != null) {
            return;
        }
        super.interact(bridge, params, widget, channel);

        // Each RefreshConsumableAsset notification starts a full new fetch, and the notification's
        // object is ignored.
        observeNotification("RefreshConsumableAsset", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object object) {
                fetchConsumables();
            }
        });

        fetchConsumables();
    }

    private void fetchConsumables() {
        // A member without a "mid" adds null to this list; with no members in the context, an
        // empty list is sent.
        List<String> memberMIDs = new ArrayList<String>();
        List<Map<String, Object>> members = KioskCoreContext.defaultContext().getMembers();
        if (members != null) {
            for (Map<String, Object> member : members) {
                memberMIDs.add((String) member.get("mid"));
            }
        }

        // Both callbacks post EndActivity to pair with this BeginActivity.
        NotificationCenter.defaultCenter().post("BeginActivity");
        APIRequest request = new APIRequest(new APIRequest.APIRequestCallback() {
            @Override
            public void onRequestSuccess(APIRequest apireq, final Map<String, Object> result) {
                NotificationCenter.defaultCenter().post("EndActivity");
                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        List<Map<String, Object>> consumables = new ArrayList<Map<String, Object>>();
                        // A missing or non-list "value" yields an empty list, so count becomes 0
                        // and the shared list is emptied rather than left with the previous
                        // results.
                        if (result.get("value") instanceof List) {
                            consumables.addAll((List<Map<String, Object>>) result.get("value"));
                        }
                        synchronized (sSharedConsumables) {
                            sSharedConsumables.clear();
                            sSharedConsumables.addAll(consumables);
                        }
                        // For example, three consumables give count 3 and loaded 1 under the
                        // target-prefixed keys, and booleans inside the items become decimals.
                        getSession().putAll(Maps.asMap(
                                getPrefixedKey("consumables"), Booleans.withBoolAsDecimal(consumables),
                                getPrefixedKey("count"), new BigDecimal(consumables.size()),
                                getPrefixedKey("loaded"), BigDecimal.ONE));
                        // Issue tiles choose their consumable from the shared list on their next
                        // sync.
                        NotificationCenter.defaultCenter().post("AllIssuesUpdated");
                        // load fires only after the session holds the new data, so a handler that
                        // reads it sees the fresh values.
                        triggerWidgetEvent("load", null);
                    }
                }, false);
            }

            @Override
            public void onRequestFailed(APIRequest apireq, Map<String, Object> error) {
                NotificationCenter.defaultCenter().post("EndActivity");
                // On failure, the shared list and the session keys keep their previous contents.
                triggerWidgetEvent("error", Maps.asMap("error", error));
            }
        });
        request.setService("consumable");
        request.setMethod("retrieve");
        request.setParams(Maps.asMap("members", memberMIDs));
        request.execute();
    }
}
