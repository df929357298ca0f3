package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (event[, info]): broadcasts the event to the widgets that observe it through their "events"
 * param. The note "WidgetKitEvent_<event>" carries {widget: the calling widget's key, info}, which
 * is what WidgetView.observeEvent reads; the calling widget itself ignores it, and a call made
 * outside any widget reaches every observer. A missing or null
 * event posts nothing. Always returns null.
 */
public class TriggerDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return null;
        }

        Object info = arguments.size() > 1 ? arguments.get(1) : null;

        NotificationCenter.defaultCenter().post("WidgetKitEvent_" + arguments.get(0), Maps.asMap("widget", env.getWidget() != null ? env.getWidgetKey() : null, "info", info));

        return null;
    }
}
