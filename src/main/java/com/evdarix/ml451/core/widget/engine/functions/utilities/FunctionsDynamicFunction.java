/*
 * Defines new engine functions from a data file. The first argument names the file, which
 * WidgetLayoutDataSource.getData loads from env.directoryPath with the data source's extension.
 * The file is a JSON object that maps signatures to instruction definitions. Each entry is parsed
 * into a RunnableInstruction, wrapped in a CustomDynamicFunction with its argument names, and
 * registered in env.functions. The function always returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.custom.CustomDynamicFunction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.apache.commons.lang3.StringUtils;

public class FunctionsDynamicFunction extends DynamicFunction
{
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
		Object result = null;
		String url = (String)arguments.get(0);
        String file = WidgetLayoutDataSource.getData(env.directoryPath, url, env.dataSource.getExtension(), null);
        InstructionParser instructionParser = new InstructionParser();

		if (file != null)
		{
			Map<String, Object> defs = null;
			try
			{
                // The cast sits inside the try, so a file that is not a JSON object gives null
                // defs just as a parse error does.
                defs = (Map<String, Object>) JSON.decode(file);
			}
			catch (Throwable exception)
            {
                exception.printStackTrace();
            }

            if (defs == null)
            {
                return result;
            }

            // Each key is a signature of the form "name(arg1,arg2)"
            for (String signature : defs.keySet())
			{
                final String[] comps = StringUtils.split(signature, "(");
                final String name = comps[0];
                // Example: "sum(a,b)" splits into "sum" and "a,b)", the closing parenthesis is cut
                // off, and the names are ["a","b"]. "now()" leaves an empty string, which gives no
                // argument names.
                final String[] argumentNames = StringUtils.split(comps[1].substring(0, comps[1].length() - 1), ",");

                RunnableInstruction instruction = null;

                try {
                    // If parsing throws, the function is still registered under its name, with a
                    // null instruction.
                    instruction = instructionParser.getRunnableInstruction(defs.get(signature));
                } catch (Throwable exception) {
                    exception.printStackTrace();
                }

                final CustomDynamicFunction function = new CustomDynamicFunction();
                function.setArgumentNames(Arrays.asList(argumentNames));
                function.setInstruction(instruction);

                // Functions are registered in the map's key order, and each name is passed to
                // addFunction as given.
                env.functions.addFunction(function, name);
            }
		}

		return result;
	}
}
