package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (text, start[, length]): the part of the text from start, of the given length or to the end.
 * ("magazine", 3) gives "azine", ("magazine", 0, 3) gives "mag". Start and length are clamped to
 * the text, so a start past the end gives "". A missing or null text gives null.
 */
public class SubstringDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        int len = arguments.size();
        String text = len > 0 ? Strings.asString(arguments.get(0)) : null;

        if (text == null) {
            return null;
        }

        int start = len > 1 ? Math.max(0, Math.min(text.length(), Numbers.asInt(arguments.get(1)))) : 0;
        int end = text.length();

        if (len > 2 && arguments.get(2) != null) {
            end = Math.max(start, Math.min(end, start + Numbers.asInt(arguments.get(2))));
        }

        return text.substring(start, end);
    }
}
