package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.UnaryOperator;

/**
 * Base of the math functions: arguments are read with Numbers.asFloat, so null and text that is no
 * number count as 0, and results are BigDecimal, like the numbers jsonic decodes.
 */
public abstract class MathDynamicFunction extends DynamicFunction {

    /**
     * A whole value gives an integer decimal (3.0 gives 3, so a label shows "3"); any other value
     * keeps the float's shortest form (0.1f + 0.2f gives 0.3). Infinity and NaN, as a division by
     * zero gives, give null.
     */
    public static BigDecimal asDecimal(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return null;
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e15f) {
            return BigDecimal.valueOf((long) value);
        }
        return new BigDecimal(Float.toString(value));
    }

    /**
     * The operation applied to the first argument; a missing or null argument gives null.
     */
    protected static BigDecimal apply(List<Object> arguments, UnaryOperator<Float> operation) {
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return null;
        }
        return asDecimal(operation.apply(Numbers.asFloat(arguments.get(0))));
    }

    /**
     * The first argument combined with each of the others in turn; no argument gives null.
     */
    protected static BigDecimal fold(List<Object> arguments, BinaryOperator<Float> operation) {
        if (arguments.isEmpty()) {
            return null;
        }
        float result = Numbers.asFloat(arguments.get(0));
        for (int i = 1; i < arguments.size(); i++) {
            result = operation.apply(result, Numbers.asFloat(arguments.get(i)));
        }
        return asDecimal(result);
    }
}
