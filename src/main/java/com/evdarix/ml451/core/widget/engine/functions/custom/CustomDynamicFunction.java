/*
 * Binds the call's positional arguments to the declared names in a new map, then runs the stored
 * body instruction against that map. Until setInstruction has been called, getValue returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.custom;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A function defined by a layout ({"_(a,b)": body} or _functions): its body is computed with the
 * caller's variables plus each argument under its name.
 */
public class CustomDynamicFunction extends DynamicFunction {

	private List<String> mArgumentNames;
	private RunnableInstruction mInstruction;

	public void setArgumentNames(List<String> argumentNames) {
		mArgumentNames = argumentNames;
	}

	public void setInstruction(RunnableInstruction instruction) {
		mInstruction = instruction;
	}

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		if (mInstruction == null) {
			return null;
		}
		// The caller's map is copied, so argument names can shadow its variables without changing
		// it, and a null map starts the scope empty.
		Map<String, Object> scope = variables == null ? new HashMap<String, Object>() : new HashMap<String, Object>(variables);
		if (mArgumentNames != null) {
			for (int i = 0; i < mArgumentNames.size(); i++) {
				// Names are trimmed, and blank names bind nothing.
				String name = mArgumentNames.get(i).trim();
				if (name.length() > 0) {
					// A name past the end of the arguments gets null, and extra arguments are
					// dropped: names (a, b) called with (5) give a=5 and b=null.
					scope.put(name, arguments != null && i < arguments.size() ? arguments.get(i) : null);
				}
			}
		}
		// The body sees the copied scope, not the caller's map.
		return mInstruction.getComputedObject(env, scope);
	}
}
