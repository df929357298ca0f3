package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 1 when the first argument is lower than the second, else 0.
 */
public class LowerThanDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // Fewer than two arguments give 0. Values are read with Numbers.asFloat, so numeric text
        // such as "10" compares as a number, and null or other text counts as 0.
        if (arguments.size() < 2) {
            return BigDecimal.ZERO;
        }

        return Numbers.asFloat(arguments.get(0)) < Numbers.asFloat(arguments.get(1)) ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
