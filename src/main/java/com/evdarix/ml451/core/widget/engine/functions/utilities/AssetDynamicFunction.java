package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * ({"asset": name, "target": prefix, ...}): starts or updates the asset registered under
 * name, which writes its data under the target prefix of the session (one asset per target).
 * The command goes to the SessionBridge built on the session of env.context, with the calling
 * widget as its origin. A missing or non-map command, one without "asset", or a session without a
 * bridge does nothing. Always returns null.
 */
public class AssetDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof Map)) {
            return null;
        }

        Map<String, Object> command = (Map<String, Object>) arguments.get(0);
        SessionBridge bridge = SessionBridge.forSession(env.context.getSession());

        if (bridge != null && command.get("asset") != null) {
            bridge.runAssetCommand(command, null, env.getWidget());
        }

        return null;
    }
}
