package com.evdarix.ml451.core.additions;

import android.graphics.Rect;

public class Rects {

	/** "x y width height", the order layouts use. */
	public static String toString(Rect rect) {
		if (rect == null) return "null";
		return rect.left + " " + rect.top + " " + rect.width() + " " + rect.height();
	}
}
