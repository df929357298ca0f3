package com.evdarix.ml451.v2.core.interfaces;

/**
 * An action: configured by raw params, run once started, answering through its success, error
 * and result callbacks.
 */
public interface Action extends InstructionHandler, OnStartListener, OnDestroyListener, SelectorClassListener, RawParamsHolder {

    void initializeIfNeeded();

    void onCreate();

    void emitEvent(String eventName, Object... arguments);

    void emitSuccess(Object... arguments);

    void emitError(Object... arguments);

    void emitResult(Object... arguments);
}
