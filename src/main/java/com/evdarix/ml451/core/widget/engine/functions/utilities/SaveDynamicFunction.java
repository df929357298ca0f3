/*
 * Stores a value as JSON text in the private "ml451data" shared preferences, under the key's
 * string form; LoadDynamicFunction reads it back. A null value removes the key instead. The value
 * itself is returned.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class SaveDynamicFunction extends DynamicFunction
{
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
        // The key is turned into text with "" + key, so the number 1 and the string "1" share the
        // same entry.
        Object key = arguments.get(0);
		Object value = arguments.get(1);

        SharedPreferences settings = env.activity.getSharedPreferences("ml451data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The value is wrapped in a list to encode it, then stored without the brackets
        if (value != null) {
            String json = JSON.encode(Lists.asList(arguments.get(1)));
            // Example: "abc" encodes as ["abc"] and is stored as "abc" with its quotes, the form
            // that LoadDynamicFunction wraps again before decoding.
            editor.putString("" + key, json.substring(1, json.length() - 1));
        }
        else {
            editor.remove("" + key);
        }

        // commit writes to disk before returning, so a load right after a save sees the new value.
        editor.commit();

        return value;
	}
}
