package com.evdarix.ml451.core.additions;

/**
 * A mutable box, for values set from inner classes.
 */
public class ValueHolder {

	public Object value;

	public ValueHolder() {
	}

	public ValueHolder(Object value) {
		this.value = value;
	}
}
