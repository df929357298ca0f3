package com.evdarix.ml451.v2.core.interfaces;

/**
 * A stacked view that the bridge closes when it is on top of the stack.
 */
public interface Closable {

    void close();
}
