package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * ({"action": name, ...}): runs the action registered under name, such as "request_issue" with
 * {"issue": ..., "success": callback}, through the SessionBridge of env's session, with the calling
 * widget as its origin. A missing or non-map command, one without "action", or a session without a
 * bridge does nothing. Always returns null.
 */
public class ActionDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        SessionBridge bridge = AssetDynamicFunction.getBridgeForCommand(arguments, env, "action");

        if (bridge != null) {
            bridge.runActionCommand((Map<String, Object>) arguments.get(0), null, env.getWidget());
        }

        return null;
    }
}
