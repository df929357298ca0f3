package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 1 when every argument equals the first by ExtendedObject.areEqual (numbers by float value, so 1
 * and 1.0 are equal), else 0. A single argument is compared with null.
 */
public class IsDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return isTrue(arguments) ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    static boolean isTrue(List<Object> arguments) {
        int len = arguments.size();
        Object first = len > 0 ? arguments.get(0) : null;

        if (len < 2) {
            return first == null;
        }

        for (int i = 1; i < len; i++) {
            if (!ExtendedObject.areEqual(first, arguments.get(i))) {
                return false;
            }
        }

        return true;
    }
}
