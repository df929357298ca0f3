/*
 * Returns the first non-null argument, scanning left to right, or null when every argument is null
 * or there are none; for example (null, 0, 5) gives 0.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class DefinedDynamicFunction extends DynamicFunction {
    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Object result = null;

        for (Object e : arguments) {
            if (e != null) {
                result = e;
                break;
            }
        }

        return result;
    }
}
