/*
 * Hosts the widget dashboard. It starts the kiosk core context, turns its library, issue and price
 * events into named NotificationCenter posts, and builds a SessionBridge for the "widgets" session
 * with asset generators and action handlers keyed by command names. The screen is built across
 * threads in a set order: a worker makes the layout data source, the main thread creates the
 * layout view, a worker attaches the data, merges it into WidgetConfig and sets up purchases, and
 * the main thread finally shows the view. onDestroy tears these down in turn.
 */
package com.evdarix.ml451.core.dashboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.kioskcore.lib.purchase.GooglePlayPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.KioskCoreContextListener;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPrice;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.dashboard.session.actions.LoadCatalogIssuesSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.LoadLibraryIssuesSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RemoveAssetSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RemoveIssueSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RequestIssueSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RequestSubscriptionSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RequestTermSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RestoreTransactionsSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.SetApplicationVersionSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.UseCouponSessionAction;
import com.evdarix.ml451.core.dashboard.session.assets.AccountSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.CatalogSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ConsumableSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.IssueSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.IssueSummarySessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.LibrarySessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderArticlesSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderBoxSlideshowSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderBoxesSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderMaterialSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.TermSessionAsset;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.session.assets.ActivitySessionAsset;
import com.evdarix.ml451.core.session.assets.DeviceSessionAsset;
import com.evdarix.ml451.core.session.assets.JSONSessionAsset;
import com.evdarix.ml451.core.session.assets.PDFSessionAsset;
import com.evdarix.ml451.core.session.assets.ReachabilitySessionAsset;
import com.evdarix.ml451.core.session.assets.XMLSessionAsset;
import com.evdarix.ml451.core.widget.base.WidgetConfig;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class DashboardActivity extends ML451Activity {

	/**
	 * Base location of the widget layout files; a subclass can change it before the startup task
	 * reads it.
	 */
	protected String mUrl    = "file:///android_asset/ml451/bin";
	protected SessionBridge mBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default context must exist before the listener is set here and before the purchase
		// manager is reached later.
		KioskCoreContext.initDefaultContext(this);
		KioskCoreContext.defaultContext().setListener(new KioskCoreContextListener() {
			@Override
			public void onLibraryChanged(Library library) {
				NotificationCenter.defaultCenter().post("LibraryDidChangeNotification", library);
			}

			@Override
			public void onIssueStatusChanged(String issueMID) {
				// Observers get only the issue id, wrapped in a one-entry map.
				NotificationCenter.defaultCenter().post("LibraryIssueContentStatusChangedNotification", Maps.asMap("issueMID", issueMID));
			}

			@Override
			public void onIssueProgressChanged(String issueMID, float progress) {
				// The progress value is not put into the posted map.
				NotificationCenter.defaultCenter().post("LibraryIssueDownloadProgressChangedNotification", Maps.asMap("issueMID", issueMID));
			}

			@Override
			public void onPricesRetrieved(Map<String, IPurchaseManager.PriceInfo> prices) {
				// Every price is stored in the shared ProductPrice instance before the two posts
				// below, so their observers see the updated prices.
				for(String productIdentifier : prices.keySet()){
					IPurchaseManager.PriceInfo priceInfo = prices.get(productIdentifier);
					ProductPrice.getInstance().setPriceInfoForProductIdentifier(productIdentifier, priceInfo);
				}
				NotificationCenter.defaultCenter().post("IssuePriceUpdated", Maps.asMap("prices", prices));
				NotificationCenter.defaultCenter().post("RefreshTermAsset", Maps.asMap("prices", prices));
			}
		});

		getContentView().setBackgroundColor(Color.BLACK);

		final DashboardActivity activity = this;

		// This one session backs both the bridge and the layout data source built later.
		final Session session = Session.byName("widgets");
		mBridge = new SessionBridge(session);
		TaskManager.byName("mlwidget").add(new Runnable() {
			@Override
			public void run() {
				// Sets priority 8, above the normal 5 and below the maximum 10, on whichever
				// thread runs this mlwidget task.
				Thread.currentThread().setPriority(8);
			}
		}, true);

		// Common assets
		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				// The xml, json, reachability and pdf generators build a new asset on every
				// request and ignore any current asset.
				return new XMLSessionAsset();
			}
		}, "xml");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return new JSONSessionAsset();
			}
		}, "json");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return new ReachabilitySessionAsset();
			}
		}, "reachability");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				// This generator and every other one not listed above return the widget's current
				// asset when it has one. A new asset is made only on first use, so its state
				// survives repeated commands.
				return (currentAsset == null) ? new ReaderBoxesSessionAsset() : currentAsset;
			}
		}, "boxes");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new ReaderBoxSlideshowSessionAsset() : currentAsset;
			}
		}, "slideshow");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new ReaderMaterialSessionAsset() : currentAsset;
			}
		}, "material");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new ReaderArticlesSessionAsset() : currentAsset;
			}
		}, "articles");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new DeviceSessionAsset() : currentAsset;
			}
		}, "device");
		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new ActivitySessionAsset() : currentAsset;
			}
		}, "activity");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return new PDFSessionAsset();
			}
		}, "pdf");

		//Cat, Lib, Reader
		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new CatalogSessionAsset() : currentAsset;
			}
		}, "catalog");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new LibrarySessionAsset() : currentAsset;
			}
		}, "library");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new ReaderSessionAsset() : currentAsset;
			}
		}, "reader");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new AccountSessionAsset() : currentAsset;
			}
		}, "account");

		//IAP
		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new ConsumableSessionAsset() : currentAsset;
			}
		}, "consumable");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new TermSessionAsset() : currentAsset;
			}
		}, "term");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new IssueSummarySessionAsset() : currentAsset;
			}
		}, "issue_summary");

		mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
			@Override
			public SessionAsset run(Map<String, Object> command, String widgetId, SessionAsset currentAsset, String originEventName, WidgetView originWidget) {
				return (currentAsset == null) ? new IssueSessionAsset() : currentAsset;
			}
		}, "issue");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				// Each action handler makes a new action object for every command and ignores the
				// command map and the origin.
				return new SetApplicationVersionSessionAction();
			}
		}, "set_application_version");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new LoadCatalogIssuesSessionAction();
			}
		}, "load_catalog_issues");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new LoadLibraryIssuesSessionAction();
			}
		}, "load_library_issues");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new RemoveAssetSessionAction();
			}
		}, "remove_asset");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new RestoreTransactionsSessionAction();
			}
		}, "restore_transactions");


		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new RequestIssueSessionAction();
			}
		}, "request_issue");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new RemoveIssueSessionAction();
			}
		}, "remove_issue");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new RequestTermSessionAction();
			}
		}, "request_term");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new RequestSubscriptionSessionAction();
			}
		}, "request_subscription");

		mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
			@Override
			public SessionAction run(Map<String, Object> command, String originEventName, WidgetView originWidget) {
				return new UseCouponSessionAction();
			}
		}, "use_coupon");
		
		// now run
		TaskManager.execute(new Runnable() {
			@Override
			public void run() {
                // The data source is built on a worker thread, away from the main thread.
                final WidgetLayoutDataSource dataSource = new WidgetLayoutDataSource(mUrl, "root", "root", "data", session);

                TaskManager.main().add(new Runnable() {
                    @Override
                    public void run() {
                        // The view is created on the main thread because it is an Android view
                        // tied to this activity; mLayoutView stays null until this runs.
                        mLayoutView = new WidgetLayoutView(activity, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        TaskManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Back on a worker, data attach, config merge and purchase setup
                                // run off the main thread.
                                mLayoutView.setDataSource(dataSource);
                                WidgetConfig.config().appendData(dataSource);

								//Init the Purchase Manager
								try {
									// Any failure while setting up purchases is printed and
									// skipped, so the layout is still shown.
									KioskCoreContext.defaultContext().initPurchaseManager(ML451Activity.getCurrent(), getAppPublicKey());
									KioskCoreContext.defaultContext().getPurchaseManager().initialize();
								} catch (Throwable e){
									e.printStackTrace();
								}

                                TaskManager.main().add(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs last, on the main thread, after the data source has
                                        // been attached.
                                        setContentView(mLayoutView);
                                    }
                                }, false);
                            }
                        });
                    }
                }, false);
			}
		});
	}

	/**
	 * Reads the key from WidgetConfig; the startup chain calls this only after appendData. The
	 * value is logged and then cast to String.
	 */
	protected String getAppPublicKey() {
		Log.d("ML451", "public key is" + WidgetConfig.get("application.public_key"));
		return (String) WidgetConfig.get("application.public_key");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			// Failures here are caught, so the core context is still stopped and the assets are
			// still released.
			KioskCoreContext.defaultContext().getPurchaseManager().destroy();
		}catch (Throwable e){
			e.printStackTrace();
		}
		KioskCoreContext.defaultContext().stop();
		// The session assets stop their timers and observers with the dashboard that made them.
		for (SessionAsset asset : mBridge.getAssets().values().toArray(new SessionAsset[0])) {
			asset.release();
		}
		// The view can still be null if the activity is destroyed before the startup chain assigns
		// it.
		if(mLayoutView != null) {
			mLayoutView.release();
			mLayoutView = null;
		}
		// The superclass teardown runs only after this activity's own cleanup.
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			IPurchaseManager purchaseManager = KioskCoreContext.defaultContext().getPurchaseManager();
			// Only a Google Play purchase manager receives the result, and super gets it only when
			// that manager does not handle it. With any other manager, super is not called.
			if (purchaseManager instanceof GooglePlayPurchaseManager) {
				if (!((GooglePlayPurchaseManager) purchaseManager).handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}catch (Throwable e){
			e.printStackTrace();
		}
	}


}
