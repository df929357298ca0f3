/*
 * Holds a constant that is returned unchanged on every evaluation, whatever the scope or
 * environment.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;

/**
 * A value given as is.
 */
public class StaticObjectRunnableInstruction extends RunnableInstruction
{
    protected Object mObject;

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        this.mObject = object;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        // The same object is returned each time, not a copy, so a caller that changes a returned
        // map or list changes the constant for later evaluations.
        return mObject;
    }

    @Override
    public Object getExpandedDescription()
    {
        // Values that can describe themselves are expanded, so logs show their description rather
        // than their toString.
        Object object = mObject instanceof ExpandedDescriptor ? ((ExpandedDescriptor) mObject).getExpandedDescription() : mObject;
        return Maps.asMap("StaticObjectRunnableInstruction", object);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof StaticObjectRunnableInstruction)) {
            return false;
        }
        Object other = ((StaticObjectRunnableInstruction) object).mObject;
        return mObject == null ? other == null : mObject.equals(other);
    }
}
