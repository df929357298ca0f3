/*
 * Inserts values into a copy of the first argument list in one of three modes, chosen by the
 * argument count and the type of the third argument: paired values at listed positions, a repeated
 * value after every n elements, or one value appended at the end.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsertDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        List<Object> result = null;
        int len = arguments.size();

        if (len > 2) {

            int interval;
            // In positions mode, values[k] goes just before the original element at indexes[k],
            // and indexes must ascend; an index at or beyond the list size is never reached. For
            // example, [a, b, c] with values [X, Y] at indexes [0, 2] gives [X, a, b, Y, c].
            if (arguments.get(2) instanceof List) {
                List<Object> indexes = (List<Object>) arguments.get(2);
                List<Object> values = (List<Object>) arguments.get(1);

                int sublen = indexes.size();

                if (sublen == 0 || values.size() == 0) {
                    return arguments.get(0);
                }

                int nextItemToInsert = 0;
                // Each index goes through its string form and Float.valueOf, so numbers of any
                // type or numeric strings are accepted and rounded to the nearest int: 1.6 becomes
                // 2.
                int nextIndexToInsertAfter = Math.round(Float.valueOf(indexes.get(0) + ""));
                int i = 0;

                result = new ArrayList<>(((List<Object>) arguments.get(0)).size() + indexes.size());

                for (Object e : (List<Object>) arguments.get(0)) {
                    if (nextIndexToInsertAfter == i) {
                        result.add(values.get(nextItemToInsert));
                        if (++nextItemToInsert < sublen) {
                            nextIndexToInsertAfter = Math.round(Float.valueOf(indexes.get(nextItemToInsert) + ""));
                        }
                    }
                    result.add(e);
                    i++;
                }
            } else {
                // In interval mode, the second argument follows every interval-th element, so [a,
                // b, c, d] with interval 2 gives [a, b, X, c, d, X].
                interval = ((Number) arguments.get(2)).intValue();
                result = new ArrayList<>();
                int i = 0;
                for (Object e : (List<Object>) arguments.get(0)) {
                    result.add(e);
                    if ((i + 1) % interval == 0) {
                        result.add(arguments.get(1));
                    }
                    i++;
                }
            }
        } else if (len > 1) {

            result = new ArrayList<>((List<Object>) arguments.get(0));
            result.add(arguments.get(1));

        }

        // With fewer than two arguments the result stays null.
        return result;
    }
}
