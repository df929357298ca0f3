/*
 * Rounds the single argument through apply, which reads it with Numbers.asFloat.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The nearest whole number, halves rounded up: 2.5 gives 3, -2.5 gives -2.
 */
public class RoundDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // Math.round on a float returns an int, which is cast back to float so asDecimal makes a
        // whole BigDecimal; a null argument gives null.
        return apply(arguments, value -> (float) Math.round(value));
    }
}
