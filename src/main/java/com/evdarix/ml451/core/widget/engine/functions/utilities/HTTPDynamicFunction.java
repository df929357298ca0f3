package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * (url, success[, error]): fetches the URL with a GET off the main thread, then applies the
 * success callback, on the main thread, to the body: decoded (booleans as 1/0) when it is a JSON
 * object or list, else the text. When the fetch or the decoding fails, the error callback gets the
 * URL. A path is resolved as "url" does. Returns null at once; a missing or non-string URL fetches
 * nothing.
 */
public class HTTPDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof String)) {
            return null;
        }

        final String url = URLDynamicFunction.resolve((String) arguments.get(0), env.directoryPath);
        final Object success = arguments.size() > 1 ? arguments.get(1) : null;
        final Object error = arguments.size() > 2 ? arguments.get(2) : null;

        TaskManager.byName("mlwidget").add(new Runnable() {
            @Override
            public void run() {
                Object result = Strings.getStringFromURL(url);
                String text = result == null ? "" : ((String) result).trim();

                if (text.startsWith("{") || text.startsWith("[")) {
                    try {
                        result = Booleans.withBoolAsDecimal(JSON.decode(text));
                    } catch (Throwable exception) {
                        result = null;
                    }
                }

                final Object callback = result == null ? error : success;
                final List<Object> callbackArguments = Lists.asList(result == null ? url : result);

                if (callback != null) {
                    TaskManager.main().add(new Runnable() {
                        @Override
                        public void run() {
                            DynamicFunctionsManager.applyCallback(callback, callbackArguments, variables, env);
                        }
                    }, false);
                }
            }
        }, false);

        return null;
    }
}
