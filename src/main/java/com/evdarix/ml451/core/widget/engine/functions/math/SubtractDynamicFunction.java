package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The first argument minus each of the others: (10, 3, 2) gives 5.
 */
public class SubtractDynamicFunction extends MathDynamicFunction {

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
            result -= value;
        }

        return asDecimal(result);
    }
}
