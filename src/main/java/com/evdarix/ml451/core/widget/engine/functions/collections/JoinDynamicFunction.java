/*
 * Joins the string forms of a list's elements with a separator between each pair, so [a, b, c]
 * joined by "-" gives "a-b-c".
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class JoinDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        String result = null;
        int len = arguments.size();
        String separator;
        StringBuilder buf = new StringBuilder();

        // Only exactly two arguments are handled; any other count returns null, and a non-list
        // first argument returns an empty string.
        if (len == 2) {

            // String concatenation turns a null separator into the text "null" instead of failing.
            separator = "" + arguments.get(1);

            if (arguments.get(0) instanceof List) {
                List<Object> array = (List<Object>) arguments.get(0);
                for (int i = 0; i < array.size(); i++) {
                    if (i > 0) {
                        buf.append(separator);
                    }
                    buf.append(array.get(i));
                }
                result = buf.toString();
            } else {
                result = "";
            }

        }

        return result;
    }
}
