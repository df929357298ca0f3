/*
 * Keeps one shared, lazily filled table from English strings to French text, seeded with day and
 * month names. The first get or set call loads that seed, and later set calls add or replace
 * entries.
 */
package com.evdarix.api.locale;

import java.util.HashMap;

public class FR {
	private static HashMap<String, String> sValues = null;
	private static boolean sInit = false;

	/**
	 * Falls back to the key itself, so get("1st") gives "1er" while an unregistered string comes
	 * back unchanged.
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
			FR.set("Monday", "lundi");
			FR.set("Tuesday", "mardi");
			FR.set("Wednesday", "mercredi");
			FR.set("Thursday", "jeudi");
			FR.set("Friday", "vendredi");
			FR.set("Saturday", "samedi");
			FR.set("Sunday", "dimanche");

			FR.set("January", "janvier");
			FR.set("February", "février");
			FR.set("March", "mars");
			FR.set("April", "avril");
			FR.set("May", "mai");
			FR.set("June", "juin");
			FR.set("July", "juillet");
			FR.set("August", "août");
			FR.set("September", "septembre");
			FR.set("October", "octobre");
			FR.set("November", "novembre");
			FR.set("December", "décembre");
			FR.set("1st", "1er");
			FR.set("number", "numéro");
		}
	}
}
