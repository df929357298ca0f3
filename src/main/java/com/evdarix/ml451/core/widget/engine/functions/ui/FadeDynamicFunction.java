package com.evdarix.ml451.core.widget.engine.functions.ui;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.math.MathDynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (alpha[, duration]): fades the calling widget to the alpha (0 to 1) in duration seconds
 * (0.3 when missing).
 * The transform is reported through the WidgetView.TransformCallback that a widget's event
 * handler puts in the variable "__animation_transform_infos"; the widget animates itself once the
 * handler has run. Outside an event handler, or with a missing argument, nothing is reported.
 * Always returns null.
 */
public class FadeDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        Object callback = variables.get("__animation_transform_infos");

        if (!(callback instanceof WidgetView.TransformCallback) || arguments.size() < 1) {
            return null;
        }

        float duration = arguments.size() > 1 ? Numbers.asFloat(arguments.get(1)) : 0.3f;

        ((WidgetView.TransformCallback) callback).run(Maps.<String, Object>asMap("type", "fade",
                "alpha", MathDynamicFunction.asDecimal(Numbers.asFloat(arguments.get(0))),
                "duration", MathDynamicFunction.asDecimal(duration)));

        return null;
    }
}
