/*
 * Sorts the first argument list in place into descending order by sorting ascending and then
 * reversing, and returns that same list; a non-list first argument gives null.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReverseSortDynamicFunction extends DynamicFunction {
    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        final List array;

        if (!(arguments.get(0) instanceof List)) {
            array = null;
        } else {
            array = (List) arguments.get(0);

            if (arguments.size() > 1) {
                // With a key, the elements are treated as maps and compared by their values under
                // that key, so those values must be Comparable with each other.
                final String key = (String) arguments.get(1);

                Collections.sort(array, new Comparator<HashMap<String, Object>>() {
                    @Override
                    public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {

                        return ((Comparable) o1.get(key)).compareTo(o2.get(key));
                    }
                });

            } else {
                Collections.sort(array);
            }

            // The ascending sort is stable and is then reversed, so equal elements end in the
            // reverse of their original order; [3, 1, 2] becomes [3, 2, 1].
            Collections.reverse(array);
        }

        return array;
    }
}
