/*
 * Calls restoreTransactions on the default context's purchase manager and reports straight back;
 * the success callback runs as soon as that call returns without throwing.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.Map;

/**
 * Asks the purchase manager to restore the store's transactions.
 */
public class RestoreTransactionsSessionAction extends SessionAction {

    public RestoreTransactionsSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        try {
            KioskCoreContext.defaultContext().getPurchaseManager().restoreTransactions();
            if (params.get("success") != null) {
                // Success carries no data: [null, "restore", null].
                DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(null, "restore", null), getVariables());
            }
        } catch (Throwable e) {
            // No purchase manager yet (the layout can be shown before billing is set up).
            if (params.get("error") != null) {
                // Any Throwable lands here, and its toString becomes the message.
                DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(Maps.asMap("code", "unknown", "message", "" + e), "restore", null), getVariables());
            }
        }

        // Released on both paths, since nothing is awaited after the call.
        release();
    }
}
