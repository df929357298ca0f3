package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (key, value): puts the value under the session key path through env.context, so the widgets
 * reading that key, a key under it or a prefix of it are recomputed. Returns the value; a missing
 * or null key puts nothing and gives null.
 */
public class SetDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return null;
        }

        Object value = arguments.size() > 1 ? arguments.get(1) : null;

        env.context.put(String.valueOf(arguments.get(0)), value);

        return value;
    }
}
