package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.base.WidgetUtils;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * A widget with variables: {"with": vars, "do": ":name"}, or a widget written inside another
 * (which sees all the variables of its parent). Computing it binds the variables and gives a
 * with instruction that layouts turn into the widget when they show it.
 */
public class WithRunnableInstruction extends RunnableInstruction
{
    protected RunnableInstruction mWithPart;
    protected WidgetRunnableInstruction mWidget;
    protected String mName;
    /** Set on a bound copy only. */
    protected Map<String, Object> mBoundVariables;

    public void setWithPart(RunnableInstruction withPart) {
        this.mWithPart = withPart;
    }

    public void setWidget(WidgetRunnableInstruction widget) {
        this.mWidget = widget;
    }

    public WidgetRunnableInstruction getWidget() {
        return mWidget;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        parent = scope(environment, parent);
        Object variables = mWithPart == null ? null : mWithPart.getComputedObject(environment, parent);
        WithRunnableInstruction bound = new WithRunnableInstruction();
        bound.mName = mName;
        bound.mWidget = mWidget;
        bound.mBoundVariables = variables instanceof Map ? (Map<String, Object>) variables : Collections.<String, Object>emptyMap();
        return bound;
    }

    /** Builds the widget, resolving a named one for the environment's layout first. */
    public WidgetView instantiate(InstructionsEngineEnvironment environment) {
        WidgetRunnableInstruction widget = mWidget;
        if (mName != null) {
            widget = WidgetRunnableInstruction.resolve(mName, environment);
            mWidget = widget;
        }
        if (widget == null) {
            return null;
        }
        return (WidgetView) widget.getComputedObject(environment, mBoundVariables == null ? Collections.<String, Object>emptyMap() : mBoundVariables);
    }

    @Override
    public Object getExpandedDescription() {
        return Maps.asMap("WithRunnableInstruction", Maps.asMap("name", mName,
                "with", mBoundVariables != null ? mBoundVariables : mWithPart == null ? null : mWithPart.getExpandedDescription(),
                "widget", mWidget == null ? null : mWidget.getExpandedDescription()));
    }

    /** Two bound withs are equal when they build the same widget with equal variables. */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof WithRunnableInstruction)) {
            return false;
        }
        WithRunnableInstruction other = (WithRunnableInstruction) object;
        if (mName != null ? !mName.equals(other.mName) : (other.mName != null || mWidget != other.mWidget)) {
            return false;
        }
        if (mBoundVariables == null || other.mBoundVariables == null) {
            return mBoundVariables == other.mBoundVariables && (mWithPart == null ? other.mWithPart == null : mWithPart.equals(other.mWithPart));
        }
        return WidgetUtils.areParamsEqual(mBoundVariables, other.mBoundVariables);
    }

    @Override
    public int hashCode() {
        return mName != null ? mName.hashCode() : System.identityHashCode(mWidget);
    }
}
