package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * (list, start[, length]): a new list of the items from start, of the given length or to the end.
 * ([a,b,c,d], 1, 2) gives [b,c]. Start and length are clamped to the list; a non-list gives null.
 */
public class SubarrayDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        int len = arguments.size();

        if (len == 0 || !(arguments.get(0) instanceof List)) {
            return null;
        }

        List<Object> list = (List<Object>) arguments.get(0);
        int start = len > 1 ? Math.max(0, Math.min(list.size(), Numbers.asInt(arguments.get(1)))) : 0;
        int end = list.size();

        if (len > 2 && arguments.get(2) != null) {
            end = Math.max(start, Math.min(end, start + Numbers.asInt(arguments.get(2))));
        }

        return new ArrayList<Object>(list.subList(start, end));
    }
}
