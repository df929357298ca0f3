/*
 * Base type for every instruction node. It holds an optional variables instruction whose Map
 * result extends the scope, and by default it computes null and has no description. Subclasses
 * override getComputedObject and getExpandedDescription, and toString prints the description as
 * JSON when one exists.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

/** 
 * Base instruction: computes nothing and has no expanded description
 *
 */
public class RunnableInstruction extends ExtendedObject implements ExpandedDescriptor
{
    /**
     * When its computed result is a Map, those entries are layered over the parent scope for this
     * node and the children it evaluates.
     */
    protected RunnableInstruction mVariablesInstruction;

    public RunnableInstruction getVariablesInstruction() {
        return mVariablesInstruction;
    }

    public void setVariablesInstruction(RunnableInstruction mVariablesInstruction) {
        this.mVariablesInstruction = mVariablesInstruction;
    }

    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        return null;
    }

    /**
     * The scope to compute in: parent, or a copy of it with the variables' Map result laid over it.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> scope(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        if (mVariablesInstruction != null) {
            Object result = mVariablesInstruction.getComputedObject(environment, parent);
            if (result instanceof Map) {
                // The copy leaves the caller's map unchanged, and variables win over parent
                // entries with the same key. A non-Map result leaves the scope as it was.
                parent = new HashMap<String, Object>(parent);
                parent.putAll((Map<String, Object>) result);
            }
        }
        return parent;
    }

    @Override
    public Object getExpandedDescription() {
        return null;
    }

	@Override
	public String toString()
	{
        Object expanded = getExpandedDescription();
        if (expanded != null)
        {
            // Passing true to JSON.encode asks for pretty-printed output.
            return JSON.encode(expanded, true);
        }
        else {
            // With no description, the default Object string is used.
            return super.toString();
        }
	}
}
