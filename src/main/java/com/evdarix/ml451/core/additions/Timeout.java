package com.evdarix.ml451.core.additions;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once, after a delay, on the main thread.
 */
public class Timeout {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static Runnable set(Runnable runnable, long delayMillis) {
		sHandler.postDelayed(runnable, delayMillis);
		return runnable;
	}
}
