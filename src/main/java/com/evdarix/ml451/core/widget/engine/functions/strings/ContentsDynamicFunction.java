package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.utilities.URLDynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * The text of a file, like "include" without JSON decoding; a path is resolved as "url" does,
 * relative to env.directoryPath. A missing file, or a missing or non-string
 * argument, gives null.
 */
public class ContentsDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof String)) {
            return null;
        }

        return Strings.getStringFromURL(URLDynamicFunction.resolve((String) arguments.get(0), env.directoryPath));
    }
}
