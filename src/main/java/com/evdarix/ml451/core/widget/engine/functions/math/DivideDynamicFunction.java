package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The first argument divided by each of the others in turn: (12, 2, 3) gives 2. A zero divisor
 * gives null.
 */
public class DivideDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return fold(arguments, (result, value) -> result / value);
    }
}
