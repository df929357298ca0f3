/*
 * Reads a value from the environment's context by key. The key is either fixed or computed by
 * another instruction on each evaluation.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;
import java.util.Objects;

/**
 * Reads a session key path ("<a.b>") through the environment's context, which records the read so
 * that a change of the key recomputes the widget.
 */
public class ReadContextRunnableInstruction extends RunnableInstruction
{
    protected String mName;
    protected RunnableInstruction mDynamicName;

    public void setName(String name) {
        this.mName = name;
    }

    public void setDynamicName(RunnableInstruction dynamicName) {
        this.mDynamicName = dynamicName;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        parent = scope(environment, parent);
        // A dynamic name takes precedence over mName when it is set. Objects.toString turns its
        // result into the key, so a computed null stays null and a computed 3 becomes the key "3".
        String name = mDynamicName != null ? Objects.toString(mDynamicName.getComputedObject(environment, parent), null) : mName;
        // A missing name, or an environment without a context, reads as null instead of failing.
        if (name == null || environment.context == null) {
            return null;
        }
        return environment.context.get(name);
    }

    @Override
    public Object getExpandedDescription() {
        // The description shows the dynamic name's own description when there is one, otherwise
        // the fixed name.
        return Maps.asMap("ReadContextRunnableInstruction", mDynamicName != null ? mDynamicName.getExpandedDescription() : mName);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ReadContextRunnableInstruction)) {
            return false;
        }
        ReadContextRunnableInstruction other = (ReadContextRunnableInstruction) object;
        return (mName == null ? other.mName == null : mName.equals(other.mName))
                && (mDynamicName == null ? other.mDynamicName == null : mDynamicName.equals(other.mDynamicName));
    }
}
