/*
 * Loads a data file named by the first argument, from env.directoryPath with the data source's
 * extension. It decodes the file as JSON and returns it after Booleans.withBoolAsDecimal. A
 * missing file gives null, and so does a decoding error.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class IncludeDynamicFunction extends DynamicFunction
{
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
		Object result = null;
		String url = (String)arguments.get(0);
        String file = WidgetLayoutDataSource.getData(env.directoryPath, url, env.dataSource.getExtension(), null);

		if (file != null)
		{
			try
			{
                // Exceptions are swallowed, so a decoding failure leaves result null with no
                // trace.
                result = Booleans.withBoolAsDecimal(JSON.decode(file));
			}
			catch (Throwable exception) {}
		}
		return result;
	}
}
