/*
 * Evaluates to one string made by joining a list of parts in order. Each part is either a literal
 * String, used as is, or a RunnableInstruction. Instructions are computed in the parent scope,
 * widened by the variables instruction's Map result. The expanded description keeps literals and
 * swaps instructions for their descriptions, and equality compares both the variables instruction
 * and the parts.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Concatenates literal strings and the computed values of instructions
 *
 */
public class DynamicStringRunnableInstruction extends RunnableInstruction
{
    /**
     * Holds only Strings and RunnableInstructions, since any other type throws ClassCastException
     * on evaluation.
     */
    protected List<Object> mComponents;

    public List<Object> getComponents() {
        return mComponents;
    }

    public void setComponents(List<Object> components) {
        this.mComponents = components;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {

        if (mVariablesInstruction != null)
        {
            Object result = mVariablesInstruction.getComputedObject(environment, parent);
            if (result instanceof Map) {
                parent = new HashMap<String, Object>(parent);
                parent.putAll((Map<String, Object>)result);
            }
        }
        
        // An empty part list yields the empty string.
        String result = "";

        for (Object component: mComponents)
        {
            if (component instanceof String)
            {
                result = result + component;
            }
            else {
                RunnableInstruction instruction = (RunnableInstruction)component;
                // Concatenation turns a null result into "null". For example, the parts ["n=", an
                // instruction giving 3] produce "n=3".
                result = result + instruction.getComputedObject(environment, parent);
            }
        }

        return result;
    }

    @Override
    public Object getExpandedDescription()
    {

        List<Object> components = new ArrayList<Object>(mComponents.size());
        for (Object component: mComponents)
        {
            // Literal strings are not ExpandedDescriptors, so they pass through unchanged.
            if (component instanceof ExpandedDescriptor)
            {
                component = ((ExpandedDescriptor)component).getExpandedDescription();
            }
            components.add(component);
        }
        
        Map<String, Object> map = Maps.asMap(
            "DynamicStringRunnableInstruction",
            components
        );

        return map;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DynamicStringRunnableInstruction)) {
            return false;
        } else {
            if ((mVariablesInstruction != null && !mVariablesInstruction.equals(((DynamicStringRunnableInstruction) object).mVariablesInstruction)) || (mVariablesInstruction == null && ((DynamicStringRunnableInstruction) object).mVariablesInstruction != null)) {
                return false;
            }
        }

        // List equality compares parts in order, using each instruction's equals.
        return this.mComponents.equals(((DynamicStringRunnableInstruction) object).mComponents);
    }
}
