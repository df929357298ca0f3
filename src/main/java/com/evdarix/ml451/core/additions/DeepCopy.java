/*
 * Recursively copies nested lists and maps into new ArrayList and HashMap instances; any other
 * value, including null, is returned as is, so leaf objects are shared.
 */
package com.evdarix.ml451.core.additions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for deep copy of object arguments
 */
public class DeepCopy {

	public static Object of(Object value) {
		Object newValue = null;
		if (value instanceof List) {
			newValue = new ArrayList<>();
			for (Object nextObj : (List<Object>) value) {
				((List<Object>) newValue).add(DeepCopy.of(nextObj));
			}
		} else if (value instanceof Map) {
			newValue = new HashMap<>();
			for (Object anAllKey : ((Map<Object, Object>) value).keySet()) {
				Object key = anAllKey;
				((Map<Object, Object>) newValue).put(key, DeepCopy.of(((Map<Object, Object>) value).get(key)));
			}
		} else {
			// Strings, numbers and other objects are not cloned.
			newValue = value;
		}
		return newValue;
	}
}
