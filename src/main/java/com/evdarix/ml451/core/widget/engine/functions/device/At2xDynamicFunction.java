package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * On a retina screen, the path with "@2x" before its extension ("img/a.png" gives
 * "img/a@2x.png", "img/a" gives "img/a@2x"); elsewhere the path unchanged. A missing or
 * non-string argument is returned as is.
 */
public class At2xDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Object value = arguments.isEmpty() ? null : arguments.get(0);

        if (!(value instanceof String) || !DeviceInfo.isRetina()) {
            return value;
        }

        String path = (String) value;
        int dot = path.lastIndexOf('.');

        // A dot before the last slash belongs to a directory name, not to an extension.
        if (dot <= path.lastIndexOf('/')) {
            return path + "@2x";
        }

        return path.substring(0, dot) + "@2x" + path.substring(dot);
    }
}
