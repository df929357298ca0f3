/*
 * Calls a DynamicFunction from the instruction tree. getComputedObject widens the parent scope
 * with the variables instruction's Map result, then finds the function either directly or by name
 * in environment.functions. It evaluates every argument instruction in order within that scope and
 * passes the values to the function's getValue. getExpandedDescription describes the call by name
 * and arguments, which toString then prints.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallRunnableInstruction extends RunnableInstruction
{
	/**
	 * Takes precedence over mName when set.
	 */
	protected DynamicFunction mFunction;
	protected String mName; // Used if mFunction == null
	protected List<RunnableInstruction> mArguments;

	public List<RunnableInstruction> getArguments() {
		return mArguments;
	}

	public void setArguments(List<RunnableInstruction> arguments) {
		this.mArguments = arguments;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public DynamicFunction getFunction() {
		return mFunction;
	}

	public void setFunction(DynamicFunction function) {
		this.mFunction = function;
	}

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
		if (mVariablesInstruction != null) {
			Object result = mVariablesInstruction.getComputedObject(environment, parent);
			if (result instanceof Map) {
				parent = new HashMap<String, Object>(parent);
				parent.putAll((Map<String, Object>)result);
			}
		}

		DynamicFunction f = mFunction;
		if (f == null && mName != null)
		{
			// The lookup runs on each evaluation. An unknown name makes the call yield null
			// without evaluating any argument.
			f = environment.functions.get(mName);
		}
		
		Object result = null;
		if (f != null)
		{
			List<Object> args = null;
			if (mArguments != null) {
				// Arguments are computed eagerly, left to right, so their side effects happen
				// before the function runs, even if the function ignores them.
				args = new ArrayList<Object>(mArguments.size());
				for (RunnableInstruction e: mArguments)
				{
					Object r = e.getComputedObject(environment, parent);
					args.add(r);
				}
			}
			else {
				// A null argument list becomes an immutable empty list, so functions must not add
				// to it.
				args = Collections.emptyList();
			}
			
			result = f.getValue(args, environment, parent);
		}
		
		return result;
	}
	
	@Override
	public Object getExpandedDescription()
	{
		Map<String, Object> object = null;

		if (mArguments != null) {
			List<Object> argArray = new ArrayList<Object>(mArguments.size());
			// Every argument is a RunnableInstruction and so an ExpandedDescriptor, which means
			// each one is replaced by its own description.
			for (Object arg: mArguments)
			{
				if (arg instanceof ExpandedDescriptor)
				{
					arg = ((ExpandedDescriptor)arg).getExpandedDescription();
				}
				argArray.add(arg);
			}
			
			object = Maps.asMap(
			"CallRunnableInstruction",
			Maps.asMap(
					"function", (Object)mName,
					"arguments",
					argArray
			)
			);
		}
		else {
			object = Maps.asMap(
			"CallRunnableInstruction",
			Maps.asMap(
					"function", (Object) mName
			)
			);			
		}

        return object;
	}
}
