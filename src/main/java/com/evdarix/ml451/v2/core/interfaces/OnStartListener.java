package com.evdarix.ml451.v2.core.interfaces;

/**
 * Started by a START_OBJECT instruction.
 */
public interface OnStartListener {

    void onStart();
}
