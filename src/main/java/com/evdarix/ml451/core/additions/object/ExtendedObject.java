/*
 * Provides a base object that holds resources tied to its lifetime: repeating timers, notification
 * observers, reactive session contexts and lazily created collections of related objects.
 * release() frees all of them together and sets a one-way released flag. After that flag is set,
 * setInterval returns -1, observeNotification does nothing and addReactiveCallback returns null.
 * Timers are also kept in a static registry keyed by a process-wide id counter, which lets
 * clearAllObjectIntervals cancel the timers of every object at once.
 */
package com.evdarix.ml451.core.additions.object;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExtendedObject implements IntervalHolder, NotificationCenterAware, Releasable, SessionContextOwner, RelatedObjectsHolder {

	/**
	 * Two nulls or the same reference count as equal, and exactly one null counts as unequal. Two
	 * Numbers of any types are compared by float value, so Integer 1 and Double 1.0 are equal. Any
	 * other pair is decided by equals on the first argument.
	 */
	public static boolean areEqual(
		Object object1,
		Object object2
	) {
		boolean result = true;
		if(object1 != object2) {
			if((object1 != null) && (object2 != null)) {
				if(
					(object1 instanceof Number) &&
					(object2 instanceof Number)
				) {
					if(((Number)object1).floatValue() != ((Number)object2).floatValue()) {
						result = false;
					}
				} else {
					result = object1.equals(object2);
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Set by the first observeNotification accepted before release and never reset here; the
	 * remove methods use it only to skip the notification center when nothing was registered.
	 */
	private boolean mHasGotObservers = false;
	private ArrayList<Object> mRelatedObjectsList;
	private HashMap<String, Object> mRelatedObjectsMap;

	@Override
	public List<Object> getRelatedObjectsList() {
		// Created on first use; the second null check inside the lock stops two threads from each
		// creating a list.
		if(mRelatedObjectsList == null) {
			synchronized(this) {
				if(mRelatedObjectsList == null) {
					mRelatedObjectsList = new ArrayList<Object>();
				}
			}
		}
		return mRelatedObjectsList;
	}

	@Override
	public Map<String, Object> getRelatedObjectsMap() {
		if(mRelatedObjectsMap == null) {
			synchronized(this) {
				if(mRelatedObjectsMap == null) {
					mRelatedObjectsMap = new HashMap<String, Object>();
				}
			}
		}
		return mRelatedObjectsMap;
	}

	@Override
	public void observeNotification(
		String                                  name,
		NotificationCenter.NotificationObserver observer
	) {
		if(!isReleased()) {
			mHasGotObservers = true;
			NotificationCenter.defaultCenter().addObserver(name, observer);
		}
	}

	@Override
	public void removeObserversForNotification(String name) {
		if(mHasGotObservers) {
			NotificationCenter.defaultCenter().removeObserverForNameAndOwner(name, this);
		}
	}

	@Override
	public void removeAllNotificationObservers() {
		if(mHasGotObservers) {
			NotificationCenter.defaultCenter().removeObserversOfOwner(this);
		}
	}

	/**
	 * Ids start at 1 and grow by one for each setInterval on any instance; the counter is read and
	 * written only under the sIntervals lock.
	 */
	private static int sLastInterval = 0;
	/**
	 * Maps every live interval id, for all objects, to its Timer.
	 */
	private static HashMap<Integer, Timer> sIntervals = new HashMap<Integer, Timer>();

	public static void clearAllObjectIntervals() {
		synchronized(sIntervals) {
			List<Integer> list = new ArrayList<Integer>();
			list.addAll(sIntervals.keySet());
			// Iterates a copy of the keys because entries are removed inside the loop.
			for(int interval : list) {
				sIntervals.get(interval).cancel();
				sIntervals.remove(interval);
			}
		}
	}

	/**
	 * Holds only this object's intervals, under the same ids as in sIntervals.
	 */
	private HashMap<Integer, Timer> mIntervals;

	@Override
	public int setInterval(
		TimerTask task, long period
	) {
		int result;
		if(isReleased()) {
			result = -1;
		} else {
			if(mIntervals == null) {
				mIntervals = new HashMap<Integer, Timer>();
			}
			synchronized(sIntervals) {
				Timer interval = new Timer();
				// The first call in the process returns 1 and the next returns 2, whichever object
				// asks.
				result = sLastInterval + 1;
				sLastInterval = result;
				// The first run comes one period after scheduling and then repeats every period;
				// each interval has its own Timer and so its own thread.
				interval.schedule(task, period, period);
				mIntervals.put(result, interval);
				sIntervals.put(result, interval);
			}
		}
		return result;
	}

	@Override
	public void clearInterval(
		int interval
	) {
		if(mIntervals != null) {
			synchronized(sIntervals) {
				// Ids owned by other objects are ignored here.
				if(mIntervals.containsKey(interval)) {
					mIntervals.get(interval).cancel();
					mIntervals.remove(interval);
					sIntervals.remove(interval);
				}
			}
		}
	}

	@Override
	public void clearAllIntervals() {
		if(mIntervals != null) {
			synchronized(sIntervals) {
				// iterate over a copy since entries are removed in the loop
				for(int interval : new ArrayList<Integer>(mIntervals.keySet())) {
					mIntervals.get(interval).cancel();
					mIntervals.remove(interval);
					sIntervals.remove(interval);
				}
			}
		}
	}

	private HashSet<SessionContext> mContextList = null;

	@Override
	public HashSet<SessionContext> getContextList() {
		if(mContextList != null) { return mContextList; }
		synchronized(this) {
			if(mContextList != null) { return mContextList; }
			mContextList = new HashSet<SessionContext>();
		}
		return mContextList;
	}

	@Override
	public SessionContext addReactiveCallback(
		SessionContext.SessionContextRunCallback callback,
		Session                                  session
	) {
		SessionContext result;
		if(isReleased()) {
			result = null;
		} else {
			final ExtendedObject that = this;
			final SessionContext.SessionContextRunCallback finalCallback = callback;
			final Session finalSession = session;
			// The session must be non-null. The new context is bound to the caller's current task
			// manager and has this object as its owner.
			result = session.getNewContextForSession();
			result.setTaskManager(TaskManager.current());
			result.setOwner(this);
			result.setOnRun(finalCallback);
			// On invalidation the used context is released and a new one is built with the same
			// callback and session, so the callback keeps running each time it is invalidated.
			result.setOnInvalidate(new SessionContext.SessionContextInvalidateCallback() {
				@Override
				public void invalidate(
					Object         owner,
					SessionContext context
				) {
					context.release();
					that.addReactiveCallback(finalCallback, finalSession);
				}
			});
			final SessionContext finalContext = result;
			result.getSession().getTaskManager().add(new Runnable() {
				@Override
				public void run() {
					that.getContextList().add(finalContext);
				}
			}, true);
			// Runs the callback once right away.
			result.run();
		}
		return result;
	}

	@Override
	public void removeReactiveContext(SessionContext context) {
		// Owner and callbacks are cleared before release, so the invalidate handler cannot build a
		// replacement context.
		context.setOnInvalidate(null);
		context.setOnRun(null);
		context.setOwner(null);
		context.setTaskManager(null);
		context.release();
	}

	@Override
	public void removeAllReactiveContextes() {
		if(mContextList != null) {
			for(SessionContext context : getContextList()) {
				removeReactiveContext(context);
			}
			synchronized(this) {
				// Dropping the set means the next getContextList starts an empty one.
				mContextList = null;
			}
		}
	}

	private AtomicBoolean mReleased = new AtomicBoolean(false);

	@Override
	public boolean release() {
		// True only for the call that flips the flag; the cleanup below runs on every call.
		boolean result = mReleased.compareAndSet(false, true);
		clearAllIntervals();
		removeAllNotificationObservers();
		removeAllReactiveContextes();
		return result;
	}

	public boolean isReleased() {
		return mReleased.get();
	}

}
