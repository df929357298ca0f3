/*
 * Exposes DeviceInfo's orientation check to layout expressions as a numeric flag.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 1 while the screen is in landscape, else 0. Arguments are ignored.
 */
public class LandscapeDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // The orientation is read again on each call, so nothing is cached, and the result is ONE
        // or ZERO, as the compare functions return.
        return DeviceInfo.isLandscape() ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
