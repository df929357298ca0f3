/*
 * Reads a variable from the scope by a fixed or computed name: the exact key is tried first, and
 * only then is the name handed to KeyPath.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;
import java.util.Objects;

/**
 * Reads a variable of the current scope ("<@item.name>"); dots walk into maps and lists.
 */
public class ReadVariableRunnableInstruction extends RunnableInstruction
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
        // A dynamic name's result becomes a string through Objects.toString, with null staying
        // null; a null name or a null scope then reads as null.
        String name = mDynamicName != null ? Objects.toString(mDynamicName.getComputedObject(environment, parent), null) : mName;
        if (name == null || parent == null) {
            return null;
        }
        // The exact-key check comes first, so a variable whose own name contains a dot is found
        // directly, and a key present with a null value returns null without reaching KeyPath.
        if (parent.containsKey(name)) {
            return parent.get(name);
        }
        return KeyPath.get(parent, name);
    }

    @Override
    public Object getExpandedDescription() {
        return Maps.asMap("ReadVariableRunnableInstruction", mDynamicName != null ? mDynamicName.getExpandedDescription() : mName);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ReadVariableRunnableInstruction)) {
            return false;
        }
        ReadVariableRunnableInstruction other = (ReadVariableRunnableInstruction) object;
        return (mName == null ? other.mName == null : mName.equals(other.mName))
                && (mDynamicName == null ? other.mDynamicName == null : mDynamicName.equals(other.mDynamicName));
    }
}
