package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 1 when every argument is true by Booleans.asBoolean (also without arguments), else 0.
 */
public class AndDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // Every argument is already computed, so nothing is skipped; the loop only decides.
        for (Object value : arguments) {
            if (Booleans.asBoolean(value) == false) {
                return BigDecimal.ZERO;
            }
        }

        return BigDecimal.ONE;
    }
}
