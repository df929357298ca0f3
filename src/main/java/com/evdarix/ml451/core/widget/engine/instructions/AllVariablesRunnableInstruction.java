/*
 * Gives the variables visible to an instruction as a new map, so a caller can change the result
 * without touching the scope it came from.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * All the variables of the current scope, as a copy.
 */
public class AllVariablesRunnableInstruction extends RunnableInstruction
{
    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        // A null scope yields an empty map rather than null, so both branches return a new mutable
        // map.
        return parent == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parent);
    }

    @Override
    public Object getExpandedDescription() {
        return "AllVariablesRunnableInstruction";
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof AllVariablesRunnableInstruction;
    }
}
