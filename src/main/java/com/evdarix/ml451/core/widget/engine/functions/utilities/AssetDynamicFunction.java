package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * ({"asset": name, "target": prefix, ...}): starts or updates the asset registered under name,
 * which writes its data under the target prefix of the session (one asset per target).
 * The command goes to the SessionBridge built on the session of env.context, with the calling
 * widget as its origin. A missing or non-map command, one without "asset", or a session without a
 * bridge does nothing. Always returns null.
 */
public class AssetDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        SessionBridge bridge = getBridgeForCommand(arguments, env, "asset");

        if (bridge != null) {
            bridge.runAssetCommand((Map<String, Object>) arguments.get(0), null, env.getWidget());
        }

        return null;
    }

    /**
     * The bridge of env's session when the first argument is a command map naming its nameKey;
     * else null.
     */
    static SessionBridge getBridgeForCommand(List<Object> arguments, InstructionsEngineEnvironment env, String nameKey) {
        if (arguments.isEmpty() || !(arguments.get(0) instanceof Map) || ((Map) arguments.get(0)).get(nameKey) == null) {
            return null;
        }

        return SessionBridge.forSession(env.context.getSession());
    }
}
