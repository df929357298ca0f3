package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * (text, separators): the text cut by Strings.split, so every character of the separator string
 * cuts and empty pieces are dropped: ("a,b,,c", ",") gives [a, b, c]. Without a separator the
 * text is cut at spaces. A missing or null text gives null.
 */
public class SplitDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        String text = arguments.isEmpty() ? null : Strings.asString(arguments.get(0));

        if (text == null) {
            return null;
        }

        String separator = arguments.size() > 1 && arguments.get(1) != null ? Strings.asString(arguments.get(1)) : " ";

        return new ArrayList<Object>(Arrays.asList(Strings.split(text, separator)));
    }
}
