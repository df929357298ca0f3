package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 1 when at least one argument is true by Booleans.asBoolean, else 0 (also without arguments).
 */
public class OrDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // Every argument is already computed, so nothing is skipped; the loop only decides.
        for (Object value : arguments) {
            if (Booleans.asBoolean(value) == true) {
                return BigDecimal.ONE;
            }
        }

        return BigDecimal.ZERO;
    }
}
