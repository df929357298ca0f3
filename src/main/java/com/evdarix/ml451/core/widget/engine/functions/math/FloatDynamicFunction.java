/*
 * Converts one value to the engine's BigDecimal form by calling apply with an identity operation.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The argument as a number: the text "3.5" gives 3.5.
 */
public class FloatDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // A null or missing argument gives null, text that is no number gives 0, and 3.0 gives 3.
        return apply(arguments, value -> value);
    }
}
