package com.evdarix.ml451.v2.core.interfaces;

import java.util.Map;

/**
 * Answers a native push with a result map, or with an error map holding "code" and "message".
 */
public interface SuccessErrorCallback {

    void onSuccess(Map<String, Object> result);

    void onError(Map<String, Object> error);
}
