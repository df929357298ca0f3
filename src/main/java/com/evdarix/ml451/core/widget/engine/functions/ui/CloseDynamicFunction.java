package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.app.Activity;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * ("popover" | "modal" | "activity"): closes the open popover or modal of the root layout (through
 * the DashboardDismissPopover / DashboardDismissModal notes it observes), or finishes the activity
 * that shows the calling widget. Without an argument, the popover is closed if one is open, else
 * the modal. Runs on the main thread; always returns null.
 */
public class CloseDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, final InstructionsEngineEnvironment env, Map<String, Object> variables) {
        final Object what = arguments.isEmpty() ? null : arguments.get(0);

        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                WidgetLayoutView root = WidgetLayoutView.getRootLayoutView();

                if ("activity".equals(what)) {
                    Object context = env.getWidget() != null ? env.getWidget().getContext() : env.activity;
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                } else if ("popover".equals(what) || (what == null && root != null && root.getRelatedObjectsMap().get("popover") != null)) {
                    NotificationCenter.defaultCenter().post("DashboardDismissPopover");
                } else if ("modal".equals(what) || what == null) {
                    NotificationCenter.defaultCenter().post("DashboardDismissModal");
                }
            }
        }, false);

        return null;
    }
}
