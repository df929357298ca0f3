package com.evdarix.ml451.v2.core.containers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.androidquery.AQuery;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Application;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;

/**
 * Shows the widget pushed with Bridge.pushActivityWithWidget: the extra WIDGET_ID names it. The
 * activity is stacked on the bridge while it lives, answers the push callback once the widget's
 * view is set, and hands back to the bridge on back and destroy.
 */
public class WidgetActivity extends Activity {

    public static final String TAG = "451/WidgetActivity";
    public static final String EXTRA_WIDGET_ID = "WIDGET_ID";

    private AQuery mAQuery;
    private Widget mWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stacked before any view is built: widget views take the bridge's current activity as
        // their context.
        Bridge.getInstance().addCurrentView(this);
        Bridge.getInstance().addNativeObject(this);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mAQuery = new AQuery(this);

        int widgetId = getIntent().getIntExtra(EXTRA_WIDGET_ID, -1);
        Object object = Bridge.getInstance().get(widgetId);
        SuccessErrorCallback callback = Bridge.getInstance().getAndRemovePushActivityCallback(widgetId);

        if (object instanceof Widget) {
            mWidget = (Widget) object;
            mWidget.createViewIfNeeded();
            View view = mWidget.getView();
            setContentView(view);
            Bridge.getInstance().markAsRootView(view);
            if (callback != null) {
                callback.onSuccess(Maps.asMap("id", widgetId));
            }
        } else {
            Log.e(TAG, "No widget with id " + widgetId + " to show.");
            if (callback != null) {
                callback.onError(Maps.asMap("code", "unknown", "message", "No widget with id " + widgetId + " to show."));
            }
            finish();
        }
    }

    public AQuery getAQuery() {
        return mAQuery;
    }

    @Override
    public void onBackPressed() {
        Application application = Bridge.getInstance().getApplication();
        if (application != null && application.shouldHandleBackPressedManually()) {
            application.emitOnBackPressedEvent();
        } else {
            Bridge.getInstance().closeCurrentView();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWidget != null) {
            View view = mWidget.getView();
            if (view != null) {
                Bridge.getInstance().unmarkAsRootView(view);
            }
            mWidget.destroyViewIfNeeded();
        }
        super.onDestroy();
        Bridge.getInstance().removeWidgetActivity(this);
    }
}
