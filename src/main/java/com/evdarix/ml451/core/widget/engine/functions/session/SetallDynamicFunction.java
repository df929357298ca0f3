package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (map): puts every entry of the map under its key path in the session, like "set" for each.
 * Returns the map; a missing or non-map argument puts nothing and gives null.
 */
public class SetallDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof Map)) {
            return null;
        }

        Map<String, Object> values = (Map<String, Object>) arguments.get(0);

        env.context.getSession().putAll(values);

        return values;
    }
}
