package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;

/**
 * Base of the math functions: results are BigDecimal, like the numbers jsonic decodes.
 */
public abstract class MathDynamicFunction extends DynamicFunction {

    /**
     * A whole value gives an integer decimal (3.0 gives 3, so a label shows "3"); any other value
     * keeps the float's shortest form (0.1f + 0.2f gives 0.3). Infinity and NaN give null.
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
}
