/*
 * Sends a catalog request by notification and waits for the matching reply through an observer,
 * instead of calling the catalog directly. The observer is registered before the request is
 * posted, so a reply sent while posting still finds it. It filters replies by version, runs at
 * most one callback per reply and then releases the action.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.Map;
import java.util.Objects;

/**
 * Asks the catalog asset for more issues of a version ("LoadCatalogIssuesAction"), then runs the
 * success or error callback when the catalog reports "LoadCatalogIssuesActionFinished".
 */
public class LoadCatalogIssuesSessionAction extends SessionAction {

    public LoadCatalogIssuesSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, final Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        // The catalog answers every request with one finished notification naming its version;
        // the first one for this action's version closes this action.
        observeNotification("LoadCatalogIssuesActionFinished", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object note) {
                Map<String, Object> result = (Map<String, Object>) note;
                // A null note passes this filter; a note with another version, such as "v1" while
                // this action asked for "v2", is ignored and the action keeps waiting.
                if (result != null && !Objects.equals(params.get("version"), result.get("version"))) {
                    return;
                }
                // An error in the reply goes to the error callback as [error,
                // "load_catalog_issues", version]; otherwise the whole reply, possibly null, goes
                // to success.
                if (result != null && result.get("error") != null) {
                    if (params.get("error") != null) {
                        DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(result.get("error"), "load_catalog_issues", params.get("version")), getVariables());
                    }
                } else if (params.get("success") != null) {
                    DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(result, "load_catalog_issues", params.get("version")), getVariables());
                }
                // Reached on every matching reply, with or without callbacks, so the action ends
                // once it is answered.
                release();
            }
        });

        // Each filter is copied even when absent, so the request map holds null for missing
        // params.
        NotificationCenter.defaultCenter().post("LoadCatalogIssuesAction", Maps.asMap(
                "version", params.get("version"),
                "max_issues", params.get("max_issues"),
                "start_date", params.get("start_date"),
                "end_date", params.get("end_date"),
                "with_price", params.get("with_price"),
                "with_previews", params.get("with_previews"),
                "with_specimens", params.get("with_specimens"),
                "with_number_of_pages", params.get("with_number_of_pages"),
                "with_size", params.get("with_size"),
                "with_description", params.get("with_description"),
                "with_add_ins", params.get("with_add_ins"),
                "with_product_ids", params.get("with_product_ids")));
    }
}
