package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * (collection, item): 1 when a list holds an item equal by ExtendedObject.areEqual, a map holds
 * the key, or a string contains the text; else 0, also with fewer than two arguments.
 */
public class HasDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.size() < 2) {
            return BigDecimal.ZERO;
        }

        Object collection = arguments.get(0);
        Object item = arguments.get(1);
        boolean result = false;

        if (collection instanceof List) {
            for (Object e : (List<Object>) collection) {
                if (ExtendedObject.areEqual(e, item)) {
                    result = true;
                    break;
                }
            }
        } else if (collection instanceof Map) {
            // Map keys are strings, so a numeric key is looked up by its text.
            result = ((Map) collection).containsKey(item instanceof BigDecimal ? ((BigDecimal) item).toPlainString() : String.valueOf(item));
        } else if (collection instanceof String && item != null) {
            result = ((String) collection).contains(String.valueOf(item));
        }

        return result ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
