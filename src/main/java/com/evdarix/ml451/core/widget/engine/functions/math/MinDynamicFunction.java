/*
 * Picks the smallest value by folding Math.min over the arguments, each read as a float.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The smallest argument: (3, 9, 4) gives 3.
 */
public class MinDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // (7) gives 7 and an empty list gives null; null counts as 0, so (null, 5) gives 0.
        return fold(arguments, Math::min);
    }
}
