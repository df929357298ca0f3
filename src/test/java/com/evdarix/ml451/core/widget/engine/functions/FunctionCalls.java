package com.evdarix.ml451.core.widget.engine.functions;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the functions the way a ["_name", args...] instruction does: looked up by name in the
 * default manager, arguments already computed, numbers as the BigDecimal jsonic decodes.
 */
public class FunctionCalls {

    public final InstructionsEngineEnvironment env;
    public final Map<String, Object> variables = new HashMap<>();

    public FunctionCalls() {
        env = new InstructionsEngineEnvironment();
        env.functions = DynamicFunctionsManager.withDefaultFunctions();
    }

    /** Calls through an environment the program built, such as a data source's. */
    public FunctionCalls(InstructionsEngineEnvironment env) {
        this.env = env;
    }

    public Object call(String name, Object... arguments) {
        DynamicFunction function = env.functions.get(name);
        if (function == null) {
            throw new AssertionError("no function registered under " + name);
        }
        return function.getValue(Arrays.asList(arguments), env, variables);
    }

    public static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    public static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
