package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (condition, then[, else]): the second argument when the condition is true by Booleans.asBoolean,
 * else the third, or null when it is missing. Both branches arrive already computed.
 */
public class IfDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        int len = arguments.size();

        // A missing condition is false.
        if (len > 0 && Booleans.asBoolean(arguments.get(0))) {
            return len > 1 ? arguments.get(1) : null;
        }

        return len > 2 ? arguments.get(2) : null;
    }
}
