package com.evdarix.ml451.core.session;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Routes the commands of widgets to the session: an asset command ({"asset": name, "target": t})
 * to the generator registered under its name, which gives the asset kept for the target; an
 * action command ({"action": name}) to its handler.
 */
public class SessionBridge extends ExtendedObject {

	public interface SessionAssetGenerator {
		SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget);
	}

	public interface SessionActionHandler {
		SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget);
	}

	private static final Map<Session, SessionBridge> sBridges = Collections.synchronizedMap(new WeakHashMap<Session, SessionBridge>());

	private final Session mSession;
	private final Map<String, SessionAssetGenerator> mGenerators = new HashMap<String, SessionAssetGenerator>();
	private final Map<String, SessionActionHandler> mHandlers = new HashMap<String, SessionActionHandler>();
	private final Map<String, SessionAsset> mAssets = Collections.synchronizedMap(new HashMap<String, SessionAsset>());

	/** The bridge last built on session, or null. */
	public static SessionBridge forSession(Session session) {
		return session == null ? null : sBridges.get(session);
	}

	public SessionBridge(Session session) {
		mSession = session;
		sBridges.put(session, this);
	}

	public Session getSession() {
		return mSession;
	}

	public void addSessionAssetGenerator(SessionAssetGenerator generator, String name) {
		synchronized (mGenerators) {
			mGenerators.put(name, generator);
		}
	}

	public void addSessionActionHandler(SessionActionHandler handler, String name) {
		synchronized (mHandlers) {
			mHandlers.put(name, handler);
		}
	}

	/** The assets by target. */
	public Map<String, SessionAsset> getAssets() {
		return mAssets;
	}

	/** Returns the asset now kept for the command's target, or null for an unknown asset name. */
	public SessionAsset runAssetCommand(Map<String, Object> command, String originEventName, WidgetView originWidget) {
		SessionAssetGenerator generator;
		synchronized (mGenerators) {
			generator = mGenerators.get(String.valueOf(command.get("asset")));
		}
		if (generator == null) {
			return null;
		}
		String target = String.valueOf(command.get("target"));
		SessionAsset current = mAssets.get(target);
		SessionAsset asset = generator.run(command, originWidget == null ? null : originWidget.getWid(), current, originEventName, originWidget);
		if (asset == null) {
			return null;
		}
		if (current != null && current != asset) {
			current.release();
		}
		mAssets.put(target, asset);
		asset.interact(this, command, originWidget, originEventName);
		return asset;
	}

	/** Returns the action run, or null for an unknown action name. */
	public SessionAction runActionCommand(Map<String, Object> command, String originEventName, WidgetView originWidget) {
		SessionActionHandler handler;
		synchronized (mHandlers) {
			handler = mHandlers.get(String.valueOf(command.get("action")));
		}
		if (handler == null) {
			return null;
		}
		SessionAction action = handler.run(command, originEventName, originWidget);
		if (action != null) {
			action.handleAction(this, command, originWidget, originEventName);
		}
		return action;
	}
}
