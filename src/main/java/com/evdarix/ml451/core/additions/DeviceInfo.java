package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.evdarix.ml451.core.activity.ML451Activity;

import java.util.UUID;

/**
 * Facts about the device, read from the current activity (or the system resources before one
 * exists).
 */
public class DeviceInfo {

	private static String sUniqueIdentifier;

	private static Context getContext() {
		return ML451Activity.getCurrent();
	}

	public static DisplayMetrics getMetrics() {
		Context context = getContext();
		return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
	}

	public static float getDensity() {
		return getMetrics().density;
	}

	/** Layout units to pixels: one unit is one density-independent pixel. */
	public static float scaleFactor() {
		return getDensity();
	}

	public static boolean isRetina() {
		return getDensity() >= 2.0f;
	}

	/** A tablet has a smallest width of 600 dp or more. */
	public static boolean isTablet() {
		DisplayMetrics metrics = getMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600;
	}

	public static boolean isPhone() {
		return !isTablet();
	}

	/** The orientation the root layout last reported, else the screen's. */
	public static boolean isPortrait() {
		ML451Activity activity = ML451Activity.getCurrent();
		if (activity != null && activity.getIsPortrait() != null) {
			return activity.getIsPortrait();
		}
		DisplayMetrics metrics = getMetrics();
		return metrics.widthPixels <= metrics.heightPixels;
	}

	public static boolean isLandscape() {
		return !isPortrait();
	}

	public static int getWidthDp() {
		DisplayMetrics metrics = getMetrics();
		return Math.round(metrics.widthPixels / metrics.density);
	}

	public static int getHeightDp() {
		DisplayMetrics metrics = getMetrics();
		return Math.round(metrics.heightPixels / metrics.density);
	}

	public static String getUserAgent() {
		String agent = System.getProperty("http.agent");
		return agent != null ? agent : "Android";
	}

	/** The device's Android id, else a random id kept for the process. */
	public static synchronized String getUniqueIdentifier() {
		if (sUniqueIdentifier == null) {
			Context context = getContext();
			String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
			sUniqueIdentifier = id != null ? id : UUID.randomUUID().toString();
		}
		return sUniqueIdentifier;
	}
}
