package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps are merged into a new map with Maps.getMergedMap, later ones winning ({a:1} and {a:2, b:3}
 * give {a:2, b:3}); lists are concatenated into a new list. The first non-null argument decides
 * which; arguments of the other kind, and nulls, are skipped. With neither, the result is null.
 */
public class MergeDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Object result = null;

        for (Object value : arguments) {
            if (value instanceof Map && (result == null || result instanceof Map)) {
                result = Maps.getMergedMap((Map<String, Object>) result, (Map<String, Object>) value);
            } else if (value instanceof List && (result == null || result instanceof List)) {
                if (result == null) {
                    result = new ArrayList<Object>();
                }
                ((List<Object>) result).addAll((List<Object>) value);
            }
        }

        return result;
    }
}
