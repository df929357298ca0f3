package com.evdarix.ml451.core.additions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for boolean stuff
 */
public class Booleans {

	/**
	 * Converts the booleans in the given object into the decimal number 1 if true or the decimal number 0 if false.
	 * @param original The original object, which can be a map, a list, a boolean or anything else
	 * @return a copy of the original obtained by replacing booleans in the object by numbers
	 */
	public static Object withBoolAsDecimal(Object original) {
		// Recurses into maps and lists. Anything else, including null, is returned as is, so only
		// maps and lists are new containers.
		if (original instanceof Boolean) {
			BigDecimal result = ((Boolean) original) ? BigDecimal.ONE : BigDecimal.ZERO;
			return result;
		} else if (original instanceof Map) {
			Map<Object, Object> result = new HashMap<>(((Map) original).size());
			for (Object key : ((Map<Object, Object>) original).keySet()) {
				result.put(key, withBoolAsDecimal(((Map<Object, Object>) original).get(key)));
			}
			return result;
		} else if (original instanceof List) {
			List<Object> result = new ArrayList<>(((List) original).size());
			for (Object member : (List<Object>) original) {
				result.add(withBoolAsDecimal(member));
			}
			return result;
		} else {
			return original;
		}
	}

	/**
	 * Null and numeric zero are false, and so is any number whose float value is 0, such as 1e-50.
	 * Every other object is true, including the string "false".
	 */
	public static boolean asBoolean(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Number) {
			return ((Number) value).floatValue() != 0.0f;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value);
		}
		return true;
	}

}
