/*
 * Builds a new mutable HashSet from the given items, keeping each duplicate once.
 */
package com.evdarix.ml451.core.additions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Sets {

	@SafeVarargs
	public static <T> Set<T> asSet(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}
}
