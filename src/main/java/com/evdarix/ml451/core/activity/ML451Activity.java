package com.evdarix.ml451.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;

/**
 * Base of the activities that show widget layouts: keeps the current activity, its main-thread
 * handler and the orientation the root layout reports, and starts the task managers.
 */
public class ML451Activity extends Activity implements ML451ActivityRootViewHolder {

	private static ML451Activity sCurrent;

	protected WidgetLayoutView mLayoutView;

	private Handler mHandler;

	private Boolean mIsPortrait;

	public static ML451Activity getCurrent() {
		return sCurrent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sCurrent = this;
		mHandler = new Handler(Looper.getMainLooper());
		TaskManager.init();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		sCurrent = this;
		super.onResume();
		NotificationCenter.defaultCenter().post("DashboardActivityResume", null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sCurrent == this) {
			NotificationCenter.defaultCenter().post("DashboardActivityStop", null);
			sCurrent = null;
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setIsPortrait(boolean isPortrait) {
		mIsPortrait = isPortrait;
	}

	/** Null until the root layout has reported its size. */
	public Boolean getIsPortrait() {
		return mIsPortrait;
	}

	/** The window's content frame, which holds the layout view. */
	public ViewGroup getContentView() {
		return (ViewGroup) findViewById(android.R.id.content);
	}

	@Override
	public ML451RootView getRootView() {
		return mLayoutView;
	}
}
