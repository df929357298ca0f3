package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A new random identifier on each call, such as "3f2b8c1e-...". Arguments are ignored.
 */
public class UUIDDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return UUID.randomUUID().toString();
    }
}
