/*
 * Finds where the first argument sits in the second: a position for a list, a key for a map, or -1
 * when nothing matches or the second argument is neither.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class IndexDynamicFunction extends DynamicFunction {
    private static final BigDecimal MINUS_ONE = new BigDecimal(-1);

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        Object needle = arguments.get(0);

        if(needle == null) {
            // A null needle returns before the second argument is read, and gives an Integer -1
            // rather than the BigDecimal returned on the other paths.
            return -1;
        }

        Object haystack = arguments.get(1);

        if(haystack instanceof List) {
            // indexOf gives the position of the first match, or -1 when absent.
            return new BigDecimal(((List) haystack).indexOf(needle));
        }

        Object result = MINUS_ONE;

        if (haystack instanceof Map) {
            // The first key whose value equals the needle wins, in the map's own key order; {a: 1,
            // b: 2} with needle 2 gives key b.
            for (Object key : ((Map) haystack).keySet()) {

                if (needle.equals(((Map) haystack).get(key))) {
                    result = key;
                    break;
                }
            }
        }

        return result;
    }
}
