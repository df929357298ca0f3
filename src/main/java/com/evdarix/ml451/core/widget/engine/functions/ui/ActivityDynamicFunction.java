package com.evdarix.ml451.core.widget.engine.functions.ui;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (on): a true argument posts "BeginActivity" and a false or missing one "EndActivity", which the
 * "activity" asset counts into its target's "count" (a busy indicator shows while it is above 0).
 * Always returns null.
 */
public class ActivityDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        boolean begin = !arguments.isEmpty() && Booleans.asBoolean(arguments.get(0));

        NotificationCenter.defaultCenter().post(begin ? "BeginActivity" : "EndActivity");

        return null;
    }
}
