/*
 * Multiplies the arguments left to right through fold, in float precision.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The product of all arguments: (2, 3, 4) gives 24.
 */
public class MultiplyDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // One argument gives itself, a null argument counts as 0 and makes the product 0, and a
        // product that overflows gives null.
        return fold(arguments, (result, value) -> result * value);
    }
}
