package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

/**
 * Clears the asset bound to the "target" param and takes it off the bridge, so the next command
 * for that target builds a new one.
 */
public class RemoveAssetSessionAction extends SessionAction {

    public RemoveAssetSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        String target = (String) params.get("target");
        SessionAsset asset = target != null ? getBridge().getAssets().get(target) : null;
        if (asset != null) {
            asset.clear();
            getBridge().getAssets().remove(target);
        }

        release();
    }
}
