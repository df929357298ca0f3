package com.evdarix.ml451.v2.core.javascript;

import java.io.File;

/**
 * The JavaScript side of the bridge: loads the script files, runs scripts, calls functions of
 * bridge.local and exposes native functions as bridge.native.
 */
public interface JavascriptBridge {

    interface JavascriptBridgeListener {

        void onInitializeSuccess();

        void onInitializeFailure();
    }

    /**
     * A native function JavaScript calls with its arguments decoded from JSON.
     */
    interface NativeFunction {

        void run(Object[] arguments);
    }

    void setListener(JavascriptBridgeListener listener);

    void addFile(File file);

    void initialize();

    void executeJS(String js);

    void callJSFunction(String name, Object... arguments);

    void exposeNativeFunction(String name, NativeFunction function);
}
