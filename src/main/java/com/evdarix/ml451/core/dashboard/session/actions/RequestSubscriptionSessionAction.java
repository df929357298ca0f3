package com.evdarix.ml451.core.dashboard.session.actions;

import java.util.Map;

/**
 * Buys a subscription: the term given as the "subscription" param (or "term"), through the same
 * purchase as request_term.
 */
public class RequestSubscriptionSessionAction extends RequestTermSessionAction {

    public RequestSubscriptionSessionAction() {
    }

    @Override
    protected Object getTermParam(Map<String, Object> params) {
        return params.get("subscription") != null ? params.get("subscription") : params.get("term");
    }
}
