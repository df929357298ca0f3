package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Always 0: this is not the iOS platform. Layouts shared between platforms test it.
 */
public class IOSDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return BigDecimal.ZERO;
    }
}
