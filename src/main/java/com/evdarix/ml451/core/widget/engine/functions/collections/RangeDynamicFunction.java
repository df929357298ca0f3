package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * (n) gives [0 .. n-1]; (start, end[, step]) gives start, start+step, ... up to end excluded.
 * (3) gives [0,1,2], (2, 8, 3) gives [2,5], (3, 0, -1) gives [3,2,1]. No argument, or a zero
 * step, gives an empty list. Items are BigDecimal.
 */
public class RangeDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        int len = arguments.size();
        List<Object> result = new ArrayList<>();

        if (len == 0) {
            return result;
        }

        int start = len > 1 ? Numbers.asInt(arguments.get(0)) : 0;
        int end = Numbers.asInt(arguments.get(len > 1 ? 1 : 0));
        int step = len > 2 ? Numbers.asInt(arguments.get(2)) : 1;

        if (step == 0) {
            return result;
        }

        for (int i = start; step > 0 ? i < end : i > end; i += step) {
            result.add(new BigDecimal(i));
        }

        return result;
    }
}
