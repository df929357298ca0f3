package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (key): the session value under the key path, read through env.context, so a widget whose params
 * read it is recomputed when it changes; this is how a key built at run time is read. A missing or
 * null key gives null.
 */
public class GetDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return null;
        }

        return env.context.get(String.valueOf(arguments.get(0)));
    }
}
