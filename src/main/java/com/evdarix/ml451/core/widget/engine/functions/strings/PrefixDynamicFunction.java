package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * (text, prefix): 1 when the text starts with the prefix, else 0. "http://a" with "http" gives 1.
 */
public class PrefixDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // Fewer than two arguments, or a null one, give 0.
        if (arguments.size() < 2 || arguments.get(0) == null || arguments.get(1) == null) {
            return BigDecimal.ZERO;
        }

        String text = Strings.asString(arguments.get(0));

        return text.startsWith(Strings.asString(arguments.get(1))) ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
