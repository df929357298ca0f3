package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Without an argument, a random number in [0, 1). With a bound n, a random whole number in
 * [0, n); a bound below 1 gives 0.
 */
public class RandomDynamicFunction extends MathDynamicFunction {

    private final java.util.Random mRandom = new java.util.Random();

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return asDecimal(mRandom.nextFloat());
        }

        int bound = Numbers.asInt(arguments.get(0));

        return bound < 1 ? BigDecimal.ZERO : BigDecimal.valueOf(mRandom.nextInt(bound));
    }
}
