package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.graphics.Rect;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;

import java.util.List;
import java.util.Map;

/**
 * (widget): shows the widget (an inline widget or a ":name" include, as in a layout's source) in a
 * ModalView over the whole root layout, replacing any modal already open. The root keeps it under
 * its related object "modal", resizes it with itself, and dismisses it on "DashboardDismissModal"
 * (the "close" function). Runs on the main thread; always returns null. An argument that gives no
 * widget shows nothing.
 */
public class ModalDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return null;
        }

        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                WidgetLayoutView root = WidgetLayoutView.getRootLayoutView();
                WidgetView widget = widgetFor(arguments.get(0), env);

                if (root == null || widget == null) {
                    return;
                }

                root.dismissModalIfNeeded(false);

                ModalView modal = new ModalView(root.getContext(), widget);
                root.addView(modal);
                modal.extended().setRect(new Rect(0, 0, root.getWidth(), root.getHeight()));
                root.getRelatedObjectsMap().put("modal", modal);
            }
        }, false);

        return null;
    }

    /**
     * The widget a computed source item gives (a bound With, an Include or a Widget instruction),
     * built in a copy of env with zero-size layout params that the host resizes; null for
     * anything else.
     */
    static WidgetView widgetFor(Object item, InstructionsEngineEnvironment env) {
        InstructionsEngineEnvironment widgetEnv = new InstructionsEngineEnvironment(env);
        widgetEnv.layout = new FrameLayout.LayoutParams(0, 0);

        return WidgetRunnableInstruction.instantiate(item, widgetEnv);
    }
}
