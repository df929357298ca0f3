package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Always 1: this is the Android platform. Layouts shared between platforms test it.
 */
public class AndroidDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        return BigDecimal.ONE;
    }
}
