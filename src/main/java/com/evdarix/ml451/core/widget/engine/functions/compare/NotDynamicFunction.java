/*
 * Negates the truth of the first argument and returns the result as a numeric flag.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 1 when the argument is false by Booleans.asBoolean (null, 0, false, or missing), else 0.
 */
public class NotDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // Extra arguments are ignored, and an empty list reads as null, so it gives 1.
        Object value = arguments.isEmpty() ? null : arguments.get(0);

        // The result is ONE or ZERO, the same numeric flags the other compare functions return.
        return Booleans.asBoolean(value) ? BigDecimal.ZERO : BigDecimal.ONE;
    }
}
