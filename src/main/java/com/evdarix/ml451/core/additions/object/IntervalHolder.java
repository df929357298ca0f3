package com.evdarix.ml451.core.additions.object;

import java.util.TimerTask;

/**
 * An object that runs repeating timers and cancels them when released.
 */
public interface IntervalHolder {

	int setInterval(TimerTask task, long period);

	void clearInterval(int interval);

	void clearAllIntervals();
}
