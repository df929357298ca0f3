/*
 * Validates the term, then starts a purchase operation whose success or failure callback reports
 * back and releases the action. getTermParam is the hook that subclasses override to read the term
 * from another param; the subscription action checks "subscription" before "term". Every exit
 * path, including the early validation failure, ends in release().
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.inapppurchase.TermPurchaseOperation;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.List;
import java.util.Map;

/**
 * Buys the "term" param's subscription term (its mid and first product id) through
 * TermPurchaseOperation. Once registered, the catalog (rights) and the terms are refreshed.
 */
public class RequestTermSessionAction extends SessionAction {

    public RequestTermSessionAction() {
    }

    protected Object getTermParam(Map<String, Object> params) {
        return params.get("term");
    }

    @Override
    public void handleAction(SessionBridge bridge, final Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        final Map<String, Object> term = getTermParam(params) instanceof Map ? (Map<String, Object>) getTermParam(params) : null;
        // Rejected when the term is not a map or its product_ids is not a non-empty list; an empty
        // list [] fails here.
        if (term == null || !(term.get("product_ids") instanceof List) || ((List) term.get("product_ids")).size() == 0) {
            DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(Maps.asMap("code", "unknown", "message", "The term doesn't have any product id."), "purchase", term), getVariables());
            release();
            return;
        }

        final TermPurchaseOperation operation = new TermPurchaseOperation(getActivity());
        operation.setTermMID((String) term.get("mid"));
        // Only the first product id is bought: ["a", "b"] buys "a".
        operation.setProductIdentifier((String) ((List) term.get("product_ids")).get(0));
        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
                // Both refreshes are posted before the success callback runs, whether or not a
                // callback is given.
                NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                NotificationCenter.defaultCenter().post("RefreshTermAsset");
                if (params.get("success") != null) {
                    // The callback gets [operation data, "purchase", term map].
                    DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "purchase", term), getVariables());
                }
                release();
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, Map<String, Object> data) {
                // A failure passes the operation's data to the error callback, in the same
                // argument order as success.
                DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "purchase", term), getVariables());
                release();
            }
        });
        operation.start();
    }
}
