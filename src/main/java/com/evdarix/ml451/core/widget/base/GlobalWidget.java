package com.evdarix.ml451.core.widget.base;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

/**
 * The "__global" entry of a layout: a widget never shown, whose "show" handlers run before the
 * root widget appears.
 */
public class GlobalWidget extends WidgetView
{
	public GlobalWidget(InstructionsEngineEnvironment env,
			RunnableInstruction variablesInstructions,
			RunnableInstruction instruction,
			String name,
			String computedName,
			Integer parentContextNumber)
	{
		super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
	}
}
