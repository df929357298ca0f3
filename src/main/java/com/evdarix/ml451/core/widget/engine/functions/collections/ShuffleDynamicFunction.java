package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A shuffled copy of a list; the list itself is left as it is. A non-list gives null.
 */
public class ShuffleDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof List)) {
            return null;
        }

        List<Object> result = new ArrayList<>((List<Object>) arguments.get(0));
        Collections.shuffle(result);

        return result;
    }
}
