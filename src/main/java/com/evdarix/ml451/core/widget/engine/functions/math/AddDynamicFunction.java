/*
 * Sums through fold, so each argument is read with Numbers.asFloat.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The sum of all arguments: (1, 2, 3) gives 6.
 */
public class AddDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // The addition is done in float: no arguments give null, and an overflow to infinity gives
        // null.
        return fold(arguments, (result, value) -> result + value);
    }
}
