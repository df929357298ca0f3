/*
 * Reads the version name from the package manager and stores it in the session under the target
 * key, then releases the action.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

/**
 * Writes the application's version name (from its package) to the "target" param's key, by
 * default "application.version".
 */
public class SetApplicationVersionSessionAction extends SessionAction {

    public SetApplicationVersionSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        // A non-string or missing target falls back to the default key.
        String target = params.get("target") instanceof String ? (String) params.get("target") : "application.version";
        try {
            getSession().put(target, getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (Throwable e) {
            // When the lookup fails, the stack trace is printed and no key is written.
            e.printStackTrace();
        }

        release();
    }
}
