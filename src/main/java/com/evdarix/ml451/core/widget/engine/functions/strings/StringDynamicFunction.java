package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The arguments as text, concatenated: ("Page ", 3) gives "Page 3". Null arguments are skipped,
 * and no argument gives "".
 */
public class StringDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        StringBuilder builder = new StringBuilder();

        for (Object value : arguments) {
            if (value instanceof BigDecimal) {
                // toPlainString keeps 1E+2 from showing in exponent form.
                builder.append(((BigDecimal) value).toPlainString());
            } else if (value != null) {
                builder.append(value);
            }
        }

        return builder.toString();
    }
}
