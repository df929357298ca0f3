package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The largest whole number not above the argument: 2.7 gives 2, -2.2 gives -3.
 */
public class FloorDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // A missing or null argument gives null; text that is no number counts as 0.
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return null;
        }

        float value = Numbers.asFloat(arguments.get(0));

        return asDecimal((float) Math.floor(value));
    }
}
