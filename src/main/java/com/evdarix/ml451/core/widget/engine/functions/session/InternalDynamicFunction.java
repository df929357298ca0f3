package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.widget.base.WidgetUtils;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * (id, action[, info]): runs an internal action of the widget whose "id" param is id, such as a
 * scroller's "move" with {page: 2}, a drawer's "open" or a video's "play". An unknown id, a
 * missing action or a non-map info does nothing beyond passing null info. Always returns null.
 */
public class InternalDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.size() < 2 || arguments.get(0) == null || arguments.get(1) == null) {
            return null;
        }

        WidgetView widget = WidgetUtils.getWidgetForWid(String.valueOf(arguments.get(0)));
        Object info = arguments.size() > 2 ? arguments.get(2) : null;

        if (widget != null) {
            widget.triggerInternalAction(String.valueOf(arguments.get(1)), info instanceof Map ? (Map<String, Object>) info : null);
        }

        return null;
    }
}
