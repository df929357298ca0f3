package com.evdarix.ml451.core.additions.object;

/**
 * An object whose timers, observers and contexts are torn down by release().
 */
public interface Releasable {

	boolean release();
}
