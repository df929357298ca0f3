package com.evdarix.ml451.v2.core.interfaces;

/**
 * Told when the bridge destroys the object.
 */
public interface OnDestroyListener {

    void onDestroy();
}
