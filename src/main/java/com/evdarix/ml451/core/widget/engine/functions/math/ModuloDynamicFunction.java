package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The remainder of the first argument divided by the second, with the dividend's sign: (7, 3)
 * gives 1, (-7.5, 2) gives -1.5. A zero divisor gives null.
 */
public class ModuloDynamicFunction extends MathDynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return fold(arguments, (result, value) -> result % value);
    }
}
