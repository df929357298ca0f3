/*
 * Subtracts left to right through fold, so the order of arguments matters.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The first argument minus each of the others: (10, 3, 2) gives 5.
 */
public class SubtractDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // (5) gives 5, not -5, and null counts as 0, so (null, 3) gives -3.
        return fold(arguments, (result, value) -> result - value);
    }
}
