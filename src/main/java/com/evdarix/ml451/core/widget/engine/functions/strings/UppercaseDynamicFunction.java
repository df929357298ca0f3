package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * The text in upper case: "Une" gives "UNE".
 */
public class UppercaseDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // A missing or null argument gives null; any other value is read through its text.
        String text = arguments.isEmpty() ? null : Strings.asString(arguments.get(0));

        return text == null ? null : text.toUpperCase();
    }
}
