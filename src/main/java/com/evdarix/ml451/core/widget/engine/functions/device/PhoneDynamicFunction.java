/*
 * Exposes DeviceInfo's phone check to layout expressions as a numeric flag.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 1 on a phone, else 0. Arguments are ignored.
 */
public class PhoneDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // DeviceInfo is asked again on each call, and the result is ONE or ZERO, the flags the
        // compare functions also return.
        return DeviceInfo.isPhone() ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
