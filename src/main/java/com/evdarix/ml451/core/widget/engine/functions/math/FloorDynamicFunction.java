package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The largest whole number not above the argument: 2.7 gives 2, -2.2 gives -3.
 */
public class FloorDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return apply(arguments, value -> (float) Math.floor(value));
    }
}
