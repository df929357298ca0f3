package com.evdarix.ml451.core.widget.engine;

import android.app.Activity;
import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.SessionReader;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.lang.ref.WeakReference;

/**
 * Evaluation context handed to every instruction and dynamic function.
 */
public class InstructionsEngineEnvironment extends ExtendedObject {

	public Activity activity;
	public WidgetLayoutDataSource dataSource;
	public String directoryPath;
	/** Shared by copies, so functions added by one widget stay visible to all. */
	public DynamicFunctionsManager functions;
	public ViewGroup.LayoutParams layout;
	/** The session, or a widget's reactive context on it. */
	public SessionReader context;

	private WeakReference<WidgetView> mWidget;

	public InstructionsEngineEnvironment() {
	}

	public InstructionsEngineEnvironment(InstructionsEngineEnvironment copyFrom) {
		activity = copyFrom.activity;
		dataSource = copyFrom.dataSource;
		directoryPath = copyFrom.directoryPath;
		functions = copyFrom.functions;
		layout = copyFrom.layout;
		context = copyFrom.context;
		mWidget = copyFrom.mWidget;
	}

	public void setWidget(WidgetView widget) {
		mWidget = widget == null ? null : new WeakReference<WidgetView>(widget);
	}

	public WidgetView getWidget() {
		return mWidget == null ? null : mWidget.get();
	}

	public Long getWidgetKey() {
		WidgetView widget = getWidget();
		return widget == null ? null : widget.getKey();
	}
}
