package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * The last item of a list. An empty list, a non-list or a missing argument gives null.
 */
public class LastDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Object value = arguments.isEmpty() ? null : arguments.get(0);

        if (!(value instanceof List) || ((List) value).isEmpty()) {
            return null;
        }

        List<Object> list = (List<Object>) value;

        return list.get(list.size() - 1);
    }
}
