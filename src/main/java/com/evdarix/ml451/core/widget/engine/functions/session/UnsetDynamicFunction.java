package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (key...): removes each session key path given, recomputing the widgets that read it. Always
 * returns null; null keys are skipped.
 */
public class UnsetDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        for (Object key : arguments) {
            if (key != null) {
                env.context.getSession().remove(String.valueOf(key));
            }
        }

        return null;
    }
}
