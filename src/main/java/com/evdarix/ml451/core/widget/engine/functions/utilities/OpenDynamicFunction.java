package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (url): opens the URL, or a path resolved as "url" does, in the application that views it (a
 * browser for a web page). A missing or non-string argument, or no application able to open it,
 * opens nothing. Always returns null.
 */
public class OpenDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof String)) {
            return null;
        }

        String url = URLDynamicFunction.resolve((String) arguments.get(0), env.directoryPath);

        try {
            env.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w("MLWidgetKit", "No application opens " + url);
        }

        return null;
    }
}
