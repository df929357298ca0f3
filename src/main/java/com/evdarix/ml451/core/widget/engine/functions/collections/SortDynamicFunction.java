package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * (list[, key]): a copy of the list in ascending order, of the items or, with a key, of the
 * items' values under that key (the items are then maps). Numbers compare by value, whatever their
 * class; other values must be mutually Comparable; nulls come first. A non-list gives null.
 */
public class SortDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof List)) {
            return null;
        }

        List<Object> array = new ArrayList<>((List<Object>) arguments.get(0));
        final String key = arguments.size() > 1 && arguments.get(1) != null ? String.valueOf(arguments.get(1)) : null;

        Collections.sort(array, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Object v1 = key == null ? o1 : ((Map<String, Object>) o1).get(key);
                Object v2 = key == null ? o2 : ((Map<String, Object>) o2).get(key);

                if (v1 == null || v2 == null) {
                    return v1 == null ? (v2 == null ? 0 : -1) : 1;
                }
                if (v1 instanceof Number && v2 instanceof Number) {
                    return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
                }
                return ((Comparable) v1).compareTo(v2);
            }
        });

        return array;
    }
}
