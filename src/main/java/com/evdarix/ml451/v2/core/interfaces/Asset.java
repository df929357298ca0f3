package com.evdarix.ml451.v2.core.interfaces;

/**
 * An asset: configured by raw params and a target, set going once started, answering through
 * its callbacks.
 */
public interface Asset extends InstructionHandler, OnStartListener, OnDestroyListener, SelectorClassListener, RawParamsHolder {

    void initializeIfNeeded();

    void onCreate();

    void emitEvent(String eventName, Object... arguments);

    void emitSuccess(Object... arguments);

    void emitError(Object... arguments);

    void emitResult(Object... arguments);
}
