/*
 * Parses a layout colour value into an ARGB int, falling back to transparent for null or
 * unparseable text.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Color;

import java.util.Random;

/**
 * Colours as layouts write them: "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)", "rgba(r,g,b,a)"
 * with a in 0..1, colour names, "random", "transparent", or a number.
 */
public class Colors {

	private static final Random sRandom = new Random();

	public static int asColor(Object value) {
		if (value instanceof Number) {
			// Numbers are taken as ARGB ints as they stand.
			return ((Number) value).intValue();
		}
		if (value == null) {
			return Color.TRANSPARENT;
		}
		// Lowercased so keywords and names match in any case.
		String s = value.toString().trim().toLowerCase();
		if (s.equals("random")) {
			// Opaque, with random red, green and blue.
			return 0xff000000 | sRandom.nextInt(0x1000000);
		}
		if (s.equals("transparent") || s.equals("clear")) {
			return Color.TRANSPARENT;
		}
		if (s.startsWith("rgb")) {
			String[] parts = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",");
			int r = Numbers.asInt(parts[0].trim());
			int g = Numbers.asInt(parts[1].trim());
			int b = Numbers.asInt(parts[2].trim());
			// Alpha 0.5 becomes round(127.5) = 128; without a fourth part the colour is opaque.
			int a = parts.length > 3 ? Math.round(Numbers.asFloat(parts[3].trim()) * 255) : 255;
			return Color.argb(a, r, g, b);
		}
		if (s.startsWith("#") && s.length() == 4) {
			// Expands each digit: "#f80" becomes "#ff8800".
			s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
		}
		try {
			return Color.parseColor(s);
		} catch (IllegalArgumentException e) {
			return Color.TRANSPARENT;
		}
	}
}
