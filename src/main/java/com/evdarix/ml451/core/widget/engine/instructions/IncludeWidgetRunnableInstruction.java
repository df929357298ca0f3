/*
 * Stands for a named layout entry that is looked up only when the widget is built. Computing it
 * returns the instruction itself, and instantiate resolves the name against the environment and
 * builds the widget with an empty scope.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * ":name": the layout entry name, resolved for the device, orientation and shape of the layout
 * that shows it.
 */
public class IncludeWidgetRunnableInstruction extends RunnableInstruction
{
    protected String mName;
    protected WidgetRunnableInstruction mWidget;

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    /** The entry last resolved, null before the first instantiate. */
    public WidgetRunnableInstruction getWidget() {
        return mWidget;
    }

    public WidgetView instantiate(InstructionsEngineEnvironment environment) {
        // The resolved entry is stored on every call, so getWidget reflects the latest
        // environment; an unknown name or an entry of another kind gives null here and no widget.
        mWidget = WidgetRunnableInstruction.resolve(mName, environment);
        if (mWidget == null) {
            return null;
        }
        return (WidgetView) mWidget.getComputedObject(environment, Collections.<String, Object>emptyMap());
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        // Returning the instruction itself defers resolution until a layout calls instantiate with
        // its own environment.
        return this;
    }

    @Override
    public Object getExpandedDescription() {
        return Maps.asMap("IncludeWidgetRunnableInstruction", mName);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof IncludeWidgetRunnableInstruction && mName != null && mName.equals(((IncludeWidgetRunnableInstruction) object).mName);
    }

    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }
}
