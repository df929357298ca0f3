package com.evdarix.ml451.core.session;

import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

/**
 * A one-off command run by the bridge: {"action": name, ...}.
 */
public class SessionAction extends SessionAdapter {

	@Override
	protected String getParamsKeyForEvent() {
		return "action";
	}

	public void handleAction(SessionBridge bridge, Map<String, Object> params, WidgetView view, String originEventName) {
		interact(bridge, params, view, originEventName);
	}
}
