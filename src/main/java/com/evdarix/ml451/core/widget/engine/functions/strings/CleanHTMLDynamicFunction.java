package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * The HTML cleaned by Strings.cleanHTML (list items commented out, img and script elements
 * removed). A missing or non-string argument gives null.
 */
public class CleanHTMLDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof String)) {
            return null;
        }

        return Strings.cleanHTML((String) arguments.get(0));
    }
}
