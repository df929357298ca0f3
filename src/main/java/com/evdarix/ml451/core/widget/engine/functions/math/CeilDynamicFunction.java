package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The smallest whole number not below the argument: 2.2 gives 3, -2.7 gives -2.
 */
public class CeilDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return apply(arguments, value -> (float) Math.ceil(value));
    }
}
