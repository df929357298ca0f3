/*
 * Builds a list by computing each component instruction under the same scope, keeping component
 * order; the description mirrors this as a list of the components' descriptions.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list whose items are computed, in order.
 */
public class DynamicArrayRunnableInstruction extends RunnableInstruction
{
    protected List<RunnableInstruction> mComponents;

    public void setComponents(List<RunnableInstruction> components) {
        this.mComponents = components;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        parent = scope(environment, parent);
        // The result has one entry per component, nulls included, so index i of the result comes
        // from component i; with no components it is an empty list.
        List<Object> list = new ArrayList<Object>(mComponents.size());
        for (RunnableInstruction component : mComponents) {
            list.add(component.getComputedObject(environment, parent));
        }
        return list;
    }

    @Override
    public Object getExpandedDescription() {
        List<Object> components = new ArrayList<Object>(mComponents.size());
        for (RunnableInstruction component : mComponents) {
            components.add(component.getExpandedDescription());
        }
        return Maps.asMap("DynamicArrayRunnableInstruction", components);
    }

    @Override
    public boolean equals(Object object) {
        // Equal when the component lists are equal element by element, which relies on each
        // component's own equals.
        return object instanceof DynamicArrayRunnableInstruction && mComponents.equals(((DynamicArrayRunnableInstruction) object).mComponents);
    }
}
