package com.evdarix.ml451.v2.core.callbacks;

import java.util.Map;

/**
 * A native receiver of an event emitted from JavaScript, run before the script callbacks.
 */
public interface EventReceiver {

    void onEvent(Map<String, Object> params);
}
