package com.evdarix.ml451.core.additions;

/**
 * Layout units: a size written in a layout file times scaleFactor() gives pixels.
 */
public class Units {

	public static float scaleFactor() {
		return DeviceInfo.scaleFactor();
	}
}
