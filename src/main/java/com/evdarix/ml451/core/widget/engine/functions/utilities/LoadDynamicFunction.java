/*
 * Reads a value that SaveDynamicFunction stored. The key is the first argument's string form, in
 * the private "ml451data" shared preferences. A missing key gives null, and a found value is
 * passed through Booleans.withBoolAsDecimal.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class LoadDynamicFunction extends DynamicFunction
{
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
        Object key = arguments.get(0);
        SharedPreferences settings = env.activity.getSharedPreferences("ml451data", Context.MODE_PRIVATE);

        String value = settings.getString("" + key, null);

        // Values are stored without their enclosing array brackets
        if (value != null) {
            // Example: the stored text "abc" (with quotes) is decoded as ["abc"] and gives abc,
            // and a stored 5 gives 5. Wrapping lets a bare scalar decode as an array element.
            return Booleans.withBoolAsDecimal(((List<Object>) JSON.decode("[" + value + "]")).get(0));
        }

        return null;
	}
}
