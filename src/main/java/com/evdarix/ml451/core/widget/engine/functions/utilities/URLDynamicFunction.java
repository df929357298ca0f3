package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (path): the URL of a path relative to the layout directory: "img/a.png" in the directory
 * "file:///android_asset/ml451/bin" gives "file:///android_asset/ml451/bin/img/a.png". A URL
 * with a scheme is returned as is, an absolute path becomes a file:// URL. A missing or
 * non-string argument gives null.
 */
public class URLDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof String)) {
            return null;
        }

        return resolve((String) arguments.get(0), env.directoryPath);
    }

    /**
     * The rule above, shared with "open" and "contents".
     */
    public static String resolve(String path, String directoryPath) {
        if (path.contains("://")) {
            return path;
        }
        if (path.startsWith("/")) {
            return "file://" + path;
        }
        return directoryPath + "/" + path;
    }
}
