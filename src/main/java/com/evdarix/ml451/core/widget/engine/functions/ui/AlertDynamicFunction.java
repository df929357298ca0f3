package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.List;
import java.util.Map;

/**
 * Shows a message with one button, like "prompt" without input: (message), (title, message), or
 * ({title, message, close, callback}). The title defaults to "Information" and the button to
 * "OK"; the callback gets the button's label when it is pressed. The dialog is built on the main
 * thread and null is returned at once; a missing argument shows nothing.
 */
public class AlertDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
        if (arguments.isEmpty() || arguments.get(0) == null) {
            return null;
        }

        Map<String, Object> options = arguments.get(0) instanceof Map ? (Map<String, Object>) arguments.get(0) : null;
        final String title;
        final String message;
        final String close;
        final Object callback;

        if (options != null) {
            title = options.containsKey("title") ? String.valueOf(options.get("title")) : "Information";
            message = String.valueOf(options.get("message"));
            close = options.containsKey("close") ? String.valueOf(options.get("close")) : "OK";
            callback = options.get("callback");
        } else {
            // A single text is the message; with two, the first is the title.
            title = arguments.size() > 1 ? String.valueOf(arguments.get(0)) : "Information";
            message = String.valueOf(arguments.get(arguments.size() > 1 ? 1 : 0));
            close = "OK";
            callback = null;
        }

        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(env.activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNegativeButton(close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            DynamicFunctionsManager.applyCallback(callback, Lists.asList(close), variables, env);
                        }
                    }
                });
                builder.create().show();
            }
        }, false);

        return null;
    }
}
