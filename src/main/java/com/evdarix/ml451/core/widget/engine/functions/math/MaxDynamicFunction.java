/*
 * Picks the largest value by folding Math.max over the arguments, each read as a float.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The largest argument: (3, 9, 4) gives 9.
 */
public class MaxDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // (7) gives 7 and an empty list gives null; null counts as 0, so (null, -2) gives 0.
        return fold(arguments, Math::max);
    }
}
