/*
 * Converts between booleans and numbers in loosely typed data: one method deep-copies maps and
 * lists, turning each Boolean into BigDecimal one or zero, and the other reads any object as a
 * truth value.
 */
package com.evdarix.kioskcore.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class Booleans {
	/**
	 * Maps and lists are rebuilt as a new HashMap or ArrayList, with values converted recursively
	 * and keys kept as they are. Anything else, including null, is returned unchanged.
	 */
	public static Object withBoolAsDecimal(Object inObject) {
		Object o = null;

		if (inObject instanceof Boolean)
			o = ((boolean) inObject)? BigDecimal.ONE : BigDecimal.ZERO;
		else if (inObject instanceof Map) {
			Map newMap = new HashMap(((Map) inObject).size());

			for (Object key : ((Map) inObject).keySet()) {
				newMap.put(key, Booleans.withBoolAsDecimal(((Map) inObject).get(key)));
			}

			o = newMap;
		} else if (inObject instanceof List) {
			List l = new ArrayList(((List) inObject).size());

			for (Object item : (List) inObject) {
				l.add(Booleans.withBoolAsDecimal(item));
			}

			o = l;
		} else
			o = inObject;

		return o;
	}

	/**
	 * Numbers are compared through float, so 0.0 is false, 0.3 is true, and a double as small as
	 * 1e-50 rounds to 0f and reads false. Every other non-null object, even the string "false", is
	 * true.
	 */
	public static boolean asBoolean(Object inObject) {
		if (inObject == null)
			return false;

		if (inObject instanceof Number)
			return ((Number) inObject).floatValue() != 0;

		if (inObject instanceof Boolean)
			return (boolean) inObject;

		return true;
	}
}
