/*
 * Returns a new list of every element of the first argument that ExtendedObject.areEqual does not
 * match with the second argument, so [1, 2, 1, 3] filtered by 1 gives [2, 3]; the input list is
 * not changed.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Object value;

        int len = arguments.size();

        if (len > 1) {
            Object filter = arguments.get(1);
            List<Object> result = new ArrayList<>();

            for (Object i : (List<Object>) arguments.get(0)) {
                if (!ExtendedObject.areEqual(i, filter)) {
                    result.add(i);
                }
            }
            value = result;

        } else {
            // With one argument, that value is returned unfiltered; with none, the result is null.
            value = len > 0 ? arguments.get(0) : null;
        }

        return value;
    }
}
