package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The number of items of a list or map, or of characters of a string. Anything else, null or a
 * missing argument gives 0.
 */
public class LengthDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Object value = arguments.isEmpty() ? null : arguments.get(0);
        int length = 0;

        if (value instanceof List) {
            length = ((List) value).size();
        } else if (value instanceof Map) {
            length = ((Map) value).size();
        } else if (value instanceof String) {
            length = ((String) value).length();
        }

        return new BigDecimal(length);
    }
}
