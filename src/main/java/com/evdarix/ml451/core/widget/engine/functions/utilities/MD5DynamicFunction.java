/*
 * Passes the first argument to MD5.encode as a string and returns that result. Strings are used as
 * they are, and byte arrays are decoded to a string first. Any other value is converted by string
 * concatenation. No arguments, or a null first argument, gives null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.foundation.MD5;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class MD5DynamicFunction extends DynamicFunction
{
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
		Object result = null;
		int len = arguments.size();

		if (len != 0)
		{
			Object input = arguments.get(0);
			if (input != null)
			{
				String input1;

				if (!(input instanceof String) && !(input instanceof byte[]))
				{
                    // Example: the Integer 42 becomes "42", and a list becomes its toString form.
                    input1 = "" + input;
				}
				else
				{
					if (input instanceof byte[])
					{
                        // This String constructor uses the platform default charset.
                        input1 = new String((byte[]) input);
                    }
					else
                    {
                        input1 = (String)input;
                    }
				}
				result = MD5.encode(input1);
			}
		}
		return result;
	}
}
