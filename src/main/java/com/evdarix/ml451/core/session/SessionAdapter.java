package com.evdarix.ml451.core.session;

import android.app.Activity;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.KeyedStore;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Common part of assets and actions: the command's params, the bridge that ran it and the widget
 * it came from.
 */
public class SessionAdapter extends ExtendedObject {

	protected Map<String, Object> mParams;
	private SessionBridge mBridge;
	private WeakReference<WidgetView> mWidget;

	public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String originEventName) {
		mBridge = bridge;
		mParams = params;
		mWidget = widget == null ? null : new WeakReference<WidgetView>(widget);
	}

	/** The variable under which the command's params reach the callbacks and widget events. */
	protected String getParamsKeyForEvent() {
		return "params";
	}

	public SessionBridge getBridge() {
		return mBridge;
	}

	public Session getSession() {
		return mBridge == null ? null : mBridge.getSession();
	}

	public WidgetView getWidget() {
		return mWidget == null ? null : mWidget.get();
	}

	public TaskManager getTaskManager() {
		return TaskManager.byName("mlsessionadapter");
	}

	public KeyedStore getStore() {
		return KeyedStore.byName("mlsession");
	}

	public Activity getActivity() {
		WidgetView widget = getWidget();
		if (widget != null && widget.getContext() instanceof Activity) {
			return (Activity) widget.getContext();
		}
		return ML451Activity.getCurrent();
	}

	/** The callbacks' variables: the command's params under getParamsKeyForEvent(). */
	public Map<String, Object> getVariables() {
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put(getParamsKeyForEvent(), mParams);
		return variables;
	}

	/**
	 * Runs the origin widget's handler for event, with info's entries and the params as variables.
	 * Without a widget (an adapter run for a v2 script), runs the function the params hold under
	 * the event's name, with info as argument.
	 */
	public void triggerWidgetEvent(String event, Object info) {
		WidgetView widget = getWidget();
		Map<String, Object> vars = new HashMap<String, Object>();
		if (info instanceof Map) {
			vars.putAll((Map<String, Object>) info);
		}
		vars.put(getParamsKeyForEvent(), mParams);
		if (widget != null) {
			widget.triggerWidgetEvent(event, vars);
		} else if (mParams != null && mParams.get(event) instanceof DynamicFunction) {
			((DynamicFunction) mParams.get(event)).getValue(Lists.asList(info), new InstructionsEngineEnvironment(), vars);
		}
	}

	/** Applies error when result holds "error", else success, with result as argument. */
	public void executeSuccessOrErrorCallback(Object success, Object error, Map<String, Object> variables, Map<String, Object> result) {
		Object callback = result != null && result.containsKey("error") ? error : success;
		if (callback != null) {
			DynamicFunctionsManager.applyCallback(callback, Lists.asList(result), variables);
		}
	}

	private Object getDiskPolicy(String key) {
		Object disk = mParams == null ? null : mParams.get("disk");
		return disk instanceof Map ? ((Map<String, Object>) disk).get(key) : null;
	}

	public boolean shouldLoadFromDiskIfExists() {
		Object exists = getDiskPolicy("exists");
		return "load".equals(exists) || "reload".equals(exists);
	}

	public boolean shouldReloadAfterReadingFromDisk() {
		return "reload".equals(getDiskPolicy("exists"));
	}

	public boolean shouldLoadFromDiskOnFailure() {
		return "load".equals(getDiskPolicy("failure"));
	}

	public boolean shouldStoreToDiskOnSuccess() {
		return "store".equals(getDiskPolicy("success"));
	}

	/**
	 * Releases the adapter. What it wrote under its target stays, since the widgets that show it
	 * may still be on screen (the dashboard's tiles under a reader activity).
	 */
	public void clear() {
		release();
	}
}
