package com.evdarix.ml451.core.widget.engine.instructions;

import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A widget of a layout: computing it builds the WidgetView of the first of its types (the space
 * separated "type" gives fallbacks) that the data source's params mapping knows. The widget
 * computes its params itself, reactively, from the content with the variables in scope when it
 * was built plus its own "var".
 */
public class WidgetRunnableInstruction extends RunnableInstruction
{
    protected List<Map<String, Object>> mParamsList;
    protected RunnableInstruction mContent;
    protected String mComputedName;

    public void setParamsList(List<Map<String, Object>> paramsList) {
        this.mParamsList = paramsList;
    }

    public void setContent(RunnableInstruction content) {
        this.mContent = content;
    }

    public RunnableInstruction getContent() {
        return mContent;
    }

    /** The layout entry name ("__name"), null for a widget written inside another. */
    public String getName() {
        if (mParamsList == null || mParamsList.isEmpty()) {
            return null;
        }
        Object name = mParamsList.get(0).get("__name");
        return name instanceof String ? (String) name : null;
    }

    /** The key of the layout entry this widget was read from, e.g. "title@t+*+*". */
    public void setComputedName(String computedName) {
        this.mComputedName = computedName;
    }

    public String getComputedName() {
        return mComputedName;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        final Map<String, Object> scope = parent == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(parent);
        final RunnableInstruction ownVariables = mVariablesInstruction;
        RunnableInstruction variables = new RunnableInstruction() {
            @Override
            public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> ignored) {
                Map<String, Object> result = new HashMap<String, Object>(scope);
                if (ownVariables != null) {
                    Object own = ownVariables.getComputedObject(environment, scope);
                    if (own instanceof Map) {
                        result.putAll((Map<String, Object>) own);
                    }
                }
                return result;
            }
        };

        Integer parentContextNumber = environment.context instanceof SessionContext ? ((SessionContext) environment.context).getNumber() : null;

        for (Map<String, Object> params : mParamsList) {
            Class<? extends WidgetView> widgetClass = environment.dataSource.getParamsMapping().getWidgetClassForParams(params);
            if (widgetClass != null) {
                try {
                    Constructor<? extends WidgetView> constructor = widgetClass.getConstructor(InstructionsEngineEnvironment.class,
                            RunnableInstruction.class, RunnableInstruction.class, String.class, String.class, Integer.class);
                    return constructor.newInstance(environment, variables, mContent, getName(), mComputedName, parentContextNumber);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    /**
     * Builds the widget an item of a layout's "source" stands for: a widget, a with (bound to its
     * variables) or an include instruction; a WidgetView is returned as is.
     */
    public static WidgetView instantiate(Object item, InstructionsEngineEnvironment environment) {
        if (item instanceof WidgetView) {
            return (WidgetView) item;
        } else if (item instanceof WithRunnableInstruction) {
            return ((WithRunnableInstruction) item).instantiate(environment);
        } else if (item instanceof IncludeWidgetRunnableInstruction) {
            return ((IncludeWidgetRunnableInstruction) item).instantiate(environment);
        } else if (item instanceof WidgetRunnableInstruction) {
            return (WidgetView) ((WidgetRunnableInstruction) item).getComputedObject(environment, Collections.<String, Object>emptyMap());
        } else if (item instanceof StaticObjectRunnableInstruction) {
            return instantiate(((StaticObjectRunnableInstruction) item).getObject(), environment);
        }
        return null;
    }

    /** The layout entry named name that fits this device, orientation and the layout's shape. */
    static WidgetRunnableInstruction resolve(String name, InstructionsEngineEnvironment environment) {
        WidgetLayoutDataSource dataSource = environment.dataSource;
        ViewGroup.LayoutParams layout = environment.layout;
        char shape = layout == null || layout.width <= layout.height ? 'v' : 'h';
        String key = dataSource.getAvailableWidgetName(name, DeviceInfo.isPhone() ? 'p' : 't', DeviceInfo.isPortrait() ? 'p' : 'l', shape);
        Object instruction = dataSource.getWidgetLayoutInfos().get(key);
        if (instruction instanceof WithRunnableInstruction) {
            return ((WithRunnableInstruction) instruction).getWidget();
        }
        return instruction instanceof WidgetRunnableInstruction ? (WidgetRunnableInstruction) instruction : null;
    }

    @Override
    public Object getExpandedDescription() {
        return Maps.asMap("WidgetRunnableInstruction", Maps.asMap("params", mParamsList,
                "content", mContent == null ? null : mContent.getExpandedDescription()));
    }
}
