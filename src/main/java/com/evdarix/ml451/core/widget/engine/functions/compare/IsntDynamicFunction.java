/*
 * Reuses IsDynamicFunction.isTrue and flips its result, so both functions share one equality rule.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The negation of IsDynamicFunction: 0 when every argument equals the first, else 1.
 */
public class IsntDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // One null argument, or none, gives 0, and one non-null argument gives 1, since isTrue
        // compares a lone argument with null.
        return IsDynamicFunction.isTrue(arguments) ? BigDecimal.ZERO : BigDecimal.ONE;
    }
}
