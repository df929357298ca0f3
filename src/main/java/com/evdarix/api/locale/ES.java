/*
 * Keeps one shared, lazily filled table from English strings to Spanish text, seeded with day and
 * month names. The first get or set call loads that seed, and later set calls add or replace
 * entries.
 */
package com.evdarix.api.locale;

import java.util.HashMap;

public class ES {
	private static HashMap<String, String> sValues = null;
	private static boolean sInit = false;
	
	/**
	 * Falls back to the key itself, so get("Monday") gives "lunes" while an unregistered string
	 * comes back unchanged.
	 */
	public static String get(String key) {
		if (sValues == null || sValues.isEmpty()) {
			initValues();
		}
		
		if (sValues.containsKey(key)) {
			return sValues.get(key);
		}
		return key;
	}
	
	public static void set(String key, String value) {
		if (sValues == null) {
			sValues = new HashMap<String, String>();
		}
		
		if (!sInit) {
			initValues();
		}
		
		sValues.put(key, value);
	}
	
	public synchronized static void initValues() {
		if (!sInit) {
			// Raised before the set calls below because set calls initValues while this flag is
			// false; raising it later would recurse without end.
			sInit = true;
			ES.set("Monday", "lunes");
			ES.set("Tuesday", "martes");
			ES.set("Wednesday", "miércoles");
			ES.set("Thursday", "jueves");
			ES.set("Friday", "viernes");
			ES.set("Saturday", "sábado");
			ES.set("Sunday", "domingo");

			ES.set("January", "enero");
			ES.set("February", "febrero");
			ES.set("March", "marzo");
			ES.set("April", "abril");
			ES.set("May", "mayo");
			ES.set("June", "junio");
			ES.set("July", "julio");
			ES.set("August", "agosto");
			ES.set("September", "septiembre");
			ES.set("October", "octubre");
			ES.set("November", "noviembre");
			ES.set("December", "diciembre");
			ES.set("1st", "primero");
			ES.set("number", "número");
		}
	}
}
