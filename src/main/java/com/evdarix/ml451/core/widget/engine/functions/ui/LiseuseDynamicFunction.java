/*
 * Implements a dynamic function whose getValue ignores its arguments, environment and variables
 * and returns null to the instructions engine.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class LiseuseDynamicFunction extends DynamicFunction
{
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
		return null;
	}
}
