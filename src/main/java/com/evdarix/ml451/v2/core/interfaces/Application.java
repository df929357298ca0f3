package com.evdarix.ml451.v2.core.interfaces;

/**
 * The script application object: the bridge keeps the last one created, and widget activities ask
 * it whether back presses go to JavaScript.
 */
public interface Application extends InstructionHandler, OnStartListener, OnDestroyListener, SelectorClassListener {

    void initializeIfNeeded();

    void onCreate();

    boolean shouldHandleBackPressedManually();

    void emitOnBackPressedEvent();
}
