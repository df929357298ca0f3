package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.util.Log;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * Writes the arguments to the debug log, and returns the first one (null without arguments), so
 * a value can be logged where it is used.
 */
public class LogDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Log.d("MLWidgetKit", String.valueOf(arguments));

        return arguments.isEmpty() ? null : arguments.get(0);
    }
}
