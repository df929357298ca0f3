/*
 * Checks that a consumable or coupon code and an issue mid are present, then runs a consumable use
 * operation for them. The result reaches the success or error callback, and every path ends with
 * release(). A rejected input goes to the error callback without any request being made.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.consumable.ConsumableUseOperation;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.Map;

/**
 * Uses a consumable (the "consumable" param's mid) or a coupon (the "coupon" code) on the "issue"
 * param's issue. The server grants the issue; the consumables and the catalog's rights are then
 * refreshed.
 */
public class UseCouponSessionAction extends SessionAction {

    public UseCouponSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, final Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        // A map "consumable" param wins over "coupon": a consumable map without a mid gives null
        // here even when a coupon code is also given.
        String consumableMID = params.get("consumable") instanceof Map ? (String) ((Map) params.get("consumable")).get("mid") : (String) params.get("coupon");
        final Object issue = params.get("issue");
        String issueMID = issue instanceof Map ? (String) ((Map) issue).get("mid") : null;

        // An empty code counts as missing, as does an issue that is not a map with a mid.
        if (consumableMID == null || consumableMID.length() == 0 || issueMID == null) {
            DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(Maps.asMap("code", "unknown", "message", "A coupon and an issue are needed."), "coupon", issue), getVariables());
            release();
            return;
        }

        ConsumableUseOperation operation = new ConsumableUseOperation(getActivity());
        operation.setConsumableMID(consumableMID);
        operation.setIssueMID(issueMID);
        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
                // Both refresh notifications are posted before the success callback runs, whether
                // or not a callback is given.
                NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                if (params.get("success") != null) {
                    // Callbacks receive [operation data, "coupon", original issue param].
                    DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "coupon", issue), getVariables());
                }
                release();
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, Map<String, Object> data) {
                // A failure reports the operation's data in the same argument order as success.
                DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "coupon", issue), getVariables());
                release();
            }
        });
        operation.start();
    }
}
