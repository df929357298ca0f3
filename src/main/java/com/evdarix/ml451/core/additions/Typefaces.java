package com.evdarix.ml451.core.additions;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Fonts named the way layouts name them ("Helvetica", "Helvetica-Bold", "Georgia-Italic"...):
 * the family picks serif, monospace or sans serif, the suffix the style.
 */
public class Typefaces {

	private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	public static synchronized Typeface asTypeface(String name) {
		if (name == null) {
			return Typeface.DEFAULT;
		}
		Typeface typeface = sTypefaces.get(name);
		if (typeface == null) {
			String lower = name.toLowerCase();
			Typeface family = Typeface.SANS_SERIF;
			if (lower.contains("georgia") || lower.contains("times") || lower.contains("serif") && !lower.contains("sans")) {
				family = Typeface.SERIF;
			} else if (lower.contains("courier") || lower.contains("mono")) {
				family = Typeface.MONOSPACE;
			}
			boolean bold = lower.contains("bold") || lower.contains("black") || lower.contains("heavy");
			boolean italic = lower.contains("italic") || lower.contains("oblique");
			int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
			typeface = Typeface.create(family, style);
			sTypefaces.put(name, typeface);
		}
		return typeface;
	}

	/** The user's font scale, applied on top of the scaled layout sizes. */
	public static float textSizeFactor() {
		DisplayMetrics metrics = DeviceInfo.getMetrics();
		return metrics.scaledDensity / metrics.density;
	}
}
