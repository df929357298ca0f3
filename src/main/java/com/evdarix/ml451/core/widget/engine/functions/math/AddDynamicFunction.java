package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The sum of all arguments: (1, 2, 3) gives 6.
 */
public class AddDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // Arguments are read with Numbers.asFloat, so null and text that is no number count as 0.
        // Without arguments the result is null.
        if (arguments.isEmpty()) {
            return null;
        }

        float result = Numbers.asFloat(arguments.get(0));

        for (int i = 1; i < arguments.size(); i++) {
            float value = Numbers.asFloat(arguments.get(i));
            result += value;
        }

        return asDecimal(result);
    }
}
