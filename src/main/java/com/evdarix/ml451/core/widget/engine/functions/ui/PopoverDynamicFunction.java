package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.graphics.Rect;
import android.view.View;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.PopoverView;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (widget[, {width, height}]): shows the widget (as for "modal") in a PopoverView of that size in
 * layout units (320 x 240 when missing), pointing at the calling widget, above a clear overlay
 * that closes it when touched. The root keeps [popover, overlay] under its related object
 * "popover", closes it on "DashboardDismissPopover" (the "close" function) and on a resize; a new
 * popover replaces the open one. Runs on the main thread; always returns null. Without a calling
 * widget or an argument that gives a widget, nothing shows.
 */
public class PopoverDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
        if (arguments.isEmpty() || arguments.get(0) == null || env.getWidget() == null) {
            return null;
        }

        final Map<String, Object> options = arguments.size() > 1 && arguments.get(1) instanceof Map ? (Map<String, Object>) arguments.get(1) : null;

        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                WidgetLayoutView root = WidgetLayoutView.getRootLayoutView();
                WidgetView anchor = env.getWidget();
                WidgetView widget = ModalDynamicFunction.widgetFor(arguments.get(0), env);

                if (root == null || anchor == null || widget == null) {
                    return;
                }

                root.dismissPopoverIfNeeded(false);

                float scale = Units.scaleFactor();
                int width = Math.round(scale * (options != null && options.get("width") != null ? Numbers.asFloat(options.get("width")) : 320));
                int height = Math.round(scale * (options != null && options.get("height") != null ? Numbers.asFloat(options.get("height")) : 240));

                ExtendedView overlay = new ExtendedView(root.getContext());
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationCenter.defaultCenter().post("DashboardDismissPopover");
                    }
                });
                root.addView(overlay);
                overlay.extended().setRect(new Rect(0, 0, root.getWidth(), root.getHeight()));

                PopoverView popover = new PopoverView(root.getContext(), width, height);
                popover.setContentView(widget);
                root.addView(popover);
                popover.pointToView(anchor, root);

                root.getRelatedObjectsMap().put("popover", Lists.asList(popover, overlay));
            }
        }, false);

        return null;
    }
}
