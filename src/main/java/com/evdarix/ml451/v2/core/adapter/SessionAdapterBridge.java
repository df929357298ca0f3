package com.evdarix.ml451.v2.core.adapter;

import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the core ("legacy") assets and actions that v2 objects wrap, with the object's raw params
 * as their command, through the core session bridge of the session: the one the core engine
 * built on it, else one built here. An asset is kept per target with the core widgets' assets,
 * and replaces (and releases) the one kept before for that target.
 */
public class SessionAdapterBridge {

    private final Session mSession;

    public SessionAdapterBridge(Session session) {
        mSession = session;
    }

    public void initLegacyAsset(SessionAsset asset, String target, Map<String, Object> rawParams, String channel, Map<String, Object> variables) {
        SessionBridge bridge = getSessionBridge();
        Map<String, Object> params = command(rawParams, variables);
        params.put("target", target);
        SessionAsset current = bridge.getAssets().get(target);
        if (current != null && current != asset) {
            current.release();
        }
        bridge.getAssets().put(target, asset);
        asset.interact(bridge, params, null, channel);
    }

    public void initLegacyAction(SessionAction action, Map<String, Object> rawParams, String channel, Map<String, Object> variables) {
        action.handleAction(getSessionBridge(), command(rawParams, variables), null, channel);
    }

    private SessionBridge getSessionBridge() {
        SessionBridge bridge = SessionBridge.forSession(mSession);
        return bridge != null ? bridge : new SessionBridge(mSession);
    }

    /** A copy of the raw params, with the adapter's variables added where no param has the name. */
    private Map<String, Object> command(Map<String, Object> rawParams, Map<String, Object> variables) {
        Map<String, Object> params = new HashMap<String, Object>(rawParams);
        if (variables != null) {
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                if (!params.containsKey(variable.getKey())) {
                    params.put(variable.getKey(), variable.getValue());
                }
            }
        }
        return params;
    }
}
