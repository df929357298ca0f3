/*
 * Runs work on named background threads and on the Android main thread. Each named manager owns a
 * one-thread executor, so its tasks run one after another. byName creates managers on demand and
 * registers them in two static maps, by name and by worker thread id, which current() and main()
 * query. init must run first, on the main thread: it creates the maps, a Handler for the calling
 * thread's Looper, and a MainTaskManager that posts to that Handler. add either queues a task or
 * blocks the caller until it has run; stop shuts a manager down and drops it from the name map.
 */
package com.evdarix.ml451.core.additions;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskManager {

    protected String mName;
    protected final Object mSync = new Object();
    protected final Object mLock = new Object();
    protected final Object mWaitingLock = new Object();
    /**
     * The worker thread that runs this manager's tasks; add compares the caller against it to
     * decide whether to run a task inline.
     */
    protected Thread mThread = null;
    protected TaskManagerPoolExecutor mExecutor = null;
    /**
     * Threads currently blocked in a synchronous add on this manager, guarded by synchronizing on
     * the set itself.
     */
    protected Set<Thread> mWaitingStack = new HashSet<Thread>();
    protected volatile boolean mWaiting = false;
    protected Timer mTimer = new Timer();
    private static TaskManager sMainTaskManager;
    private static Handler sMainThreadHandler;
    private static ConcurrentHashMap<String, TaskManager> sTaskManagerMap;
    private static ConcurrentHashMap<Long, TaskManager> sTaskManagerMapById;
    private static Long sMainThreadId;

    public TaskManager() {};

    public TaskManager(String name) {
        mName = name;
        
        // Any later "DashboardActivityStop" notification stops this manager.
        NotificationCenter.defaultCenter().addObserver("DashboardActivityStop", new NotificationCenter.NotificationObserver(this) {
			@Override public void run(Object o) {
				TaskManager.this.stop();
			}
		});
      
        // The first task records the worker thread and names it. Waiting on the latch guarantees
        // mThread is set before byName reads its id, and the executor keeps its single thread
        // alive, so that id stays valid.
        final CountDownLatch latch = new CountDownLatch(1);
        mExecutor = new TaskManagerPoolExecutor();
        mExecutor.execute(new Runnable() { @Override public void run() { mThread = Thread.currentThread(); mThread.setName(mName); latch.countDown(); } });
        
        try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        // Posts an empty task every second
        mTimer.schedule(new TimerTask() { @Override public void run() {
        	
        	add(new Runnable() { @Override public void run() { } }, false);
        	
        }}, 1000, 1000);
    }
    
    /**
     * Each step runs only once. The maps must exist before MainTaskManager is built, because its
     * constructor registers itself in them. new Handler() binds to the calling thread's Looper, so
     * calling this off the main thread would make MainTaskManager post to that thread instead.
     */
    public static void init() {
    	if (sMainThreadId == null) sMainThreadId = Looper.getMainLooper().getThread().getId();
    	if (sMainThreadHandler == null) sMainThreadHandler = new Handler();
    	if (sTaskManagerMap == null) sTaskManagerMap = new ConcurrentHashMap<String, TaskManager>();
    	if (sTaskManagerMapById == null) sTaskManagerMapById = new ConcurrentHashMap<Long, TaskManager>();
        if (sMainTaskManager == null) {
        	sMainTaskManager = new MainTaskManager();
        	main();
        }
    }
    
    private static GlobalAsyncTaskManagerPoolExecutor sGlobalExecutor = new GlobalAsyncTaskManagerPoolExecutor();
	/**
	 * Tasks here run on a shared pool with no ordering between them, unlike tasks on a named
	 * manager.
	 */
	public static void execute(Runnable runnable) {
   		if (sGlobalExecutor == null) init();
   		synchronized(sGlobalExecutor) {
   			sGlobalExecutor.execute(runnable);
   		}
	}
    
    /**
     * With core and maximum both at five and an unbounded queue, at most five tasks run at once
     * and the rest wait in the queue.
     */
    private static class GlobalAsyncTaskManagerPoolExecutor extends ThreadPoolExecutor {
        private GlobalAsyncTaskManagerPoolExecutor() {
        	/* core size 5 threads. allow upto 5 threads. Idle timeout of 60 seconds. */
            super(5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
    }
    
    private static class TaskManagerPoolExecutor extends ThreadPoolExecutor {
        private TaskManagerPoolExecutor() {
        	/* Single thread so tasks run one after another, time out is not an issue */
            super(1, 1, Long.MAX_VALUE, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>());
        }
    }
    
    /**
     * stop removes each entry from the map during the loop, which ConcurrentHashMap iteration
     * tolerates. The main manager is stopped too, which removes "main" from the name map.
     */
    public static void killAll() {
    	if (sTaskManagerMap == null) init();
    	synchronized (sTaskManagerMap) {
			for (String name : sTaskManagerMap.keySet()) {
				TaskManager tm = sTaskManagerMap.get(name);
				tm.stop();
			}
		}
    }

	/**
	 * "main" is one entry while registered, so a size above the entries for "main" means a named
	 * manager exists. Before init the lock target is null, and the resulting exception yields false.
	 */
	public static boolean areBackgroundThreadsRunning() {
		try {
			synchronized (sTaskManagerMap) {
				return (sTaskManagerMap.size() > (sTaskManagerMap.containsKey("main") ? 1 : 0));
			}
		} catch (Throwable t) {
			return false;
		}
	}
    
    /**
     * Holding the map lock makes lookup, creation and both insertions one step, so two callers
     * never create two managers for one name. The lock stays held while the constructor waits for
     * the worker thread to start.
     */
    public static TaskManager byName(String managerName) {
    	if (sTaskManagerMap == null) init();
    	synchronized (sTaskManagerMap) {
			TaskManager tm = sTaskManagerMap.get(managerName);
			if (tm == null) {
				tm = new TaskManager(managerName);
				sTaskManagerMap.put(managerName, tm);
				sTaskManagerMapById.put(tm.mThread.getId(), tm);
			}
			return tm;
		}
    }
    
    /**
     * Thread-id entries stay after stop, so this can still return a stopped manager.
     */
    public static TaskManager byThreadId(Long threadId) {
    	if (sTaskManagerMap == null) init();
    	synchronized (sTaskManagerMap) {
    		return sTaskManagerMapById.get(threadId);
		}
    }
    
    public static TaskManager current() {
    	// Returns null on threads that no manager owns, such as the global pool's threads.
    	return byThreadId(Thread.currentThread().getId());
    }
    
    public static TaskManager main() {
    	return byThreadId(sMainThreadId);
    }
    
    public void add(Runnable runnable, boolean sync) {
    	Thread currentThread = Thread.currentThread();
    	// A call from the manager's own thread runs the task inline, since queueing it and waiting
    	// would block the only thread that could run it.
    	if (currentThread == mThread) {
    		runnable.run();
    	}
    	else {
			// The caller blocks until the task has run and is recorded in mWaitingStack meanwhile.
			// A thread already recorded there runs the task inline instead of waiting again.
			if (sync) {
				boolean isInsideWaitingStack = false;
	    		synchronized (mWaitingStack) {
	    			isInsideWaitingStack = mWaitingStack.contains(currentThread);
				}

	    		if (isInsideWaitingStack) {
	    			Log.e("451", "THREAD " + Thread.currentThread().getName() + " IS ALREADY LOCKED");
	    			runnable.run();
	    		}
	    		else {

		    		synchronized (mWaitingStack) {
		    			mWaitingStack.add(currentThread);
		    		}
		    				    		
					final CountDownLatch latch = new CountDownLatch(1);
					
					final Runnable baseRunnable = runnable;
					
			    	// Counting down in finally releases the waiting caller even if the task
			    	// throws.
			    	runnable = new Runnable() { @Override public void run() {
						try {
							baseRunnable.run();
						} finally {
							latch.countDown();
						}
			    	}};
			    	
			    	try {
				    	// After shutdown the executor rejects tasks, so this path logs and returns
				    	// without running the task. An interrupted wait also returns before the
				    	// task finishes.
				    	mExecutor.execute(runnable);
				    	try {
				    		latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			    	}
			    	catch(RejectedExecutionException e) {
			    		Log.w("451", "Some actions have been rejected from executor pool");
			    	}
			    	
			    	// Removal happens on every path out of the wait, so a rejected or interrupted
			    	// call never leaves the thread marked as waiting.
			    	synchronized (mWaitingStack) {
			    		mWaitingStack.remove(currentThread);
		    		}

	    		}
	    	}
	    	else {
	    		try {
	    			// Asynchronous adds return at once, and tasks run in submission order on the
	    			// worker thread.
	    			mExecutor.execute(runnable);
	    		}
	    		catch(RejectedExecutionException e) {
	    			Log.w("451", "Rejected execution of " + runnable);
	    		}
	    	}
    	}
    }
    
    private void stop() {
    	// A manager already stopped (killAll, then a later "DashboardActivityStop") stays stopped.
    	if (mTimer == null) return;
    	mTimer.cancel();
    	mTimer = null;
    	// The main task manager has no executor
    	if (mExecutor != null) mExecutor.shutdown();
    	if (sTaskManagerMap == null) init();
    	synchronized (sTaskManagerMap) {
    		// Only the name entry is removed, so a later byName call with this name builds a fresh
    		// manager.
    		sTaskManagerMap.remove(mName);
		}
    }
    
    /**
     * Uses the no-argument constructor, so it has no executor and registers no stop observer. It
     * is created only from init, after the maps exist.
     */
    private static class MainTaskManager extends TaskManager {
    	private MainTaskManager() {
    		mName = "main";
    		mThread = Looper.getMainLooper().getThread();
    		synchronized (sTaskManagerMap) {
				sTaskManagerMap.put(mName, this);
				sTaskManagerMapById.put(mThread.getId(), this);
			}
    	}
    	
        /**
         * Same contract as TaskManager.add, but tasks go to sMainThreadHandler, so they run on the
         * thread that called init rather than on an executor.
         */
        @Override
        public void add(Runnable runnable, boolean sync) {
        	if (sMainThreadHandler == null) init();
        	Thread currentThread = Thread.currentThread();
        	if (currentThread == mThread) {
        		runnable.run();
        	}
        	else {
    			if (sync) {
    				boolean isInsideWaitingStack = false;
    	    		synchronized (mWaitingStack) {
    	    			isInsideWaitingStack = mWaitingStack.contains(currentThread);
    				}

    	    		if (isInsideWaitingStack) {
    	    			runnable.run();
    	    		}
    	    		else {
						final CountDownLatch latch = new CountDownLatch(1);
						
						final Runnable baseRunnable = runnable;
						
				    	runnable = new Runnable() { @Override public void run() {
							try {
								baseRunnable.run();
							} finally {
								latch.countDown();
							}
				    	}};
				    	
			    		// The caller blocks until the main thread runs the task, so calling this
			    		// while the main thread waits on the caller would deadlock.
			    		sMainThreadHandler.post(runnable);
				    	try {
				    		latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				    	
				    	synchronized (mWaitingStack) {
					    	mWaitingStack.remove(currentThread);
			    		}

    	    		}
    	    	}
    	    	else {
    	    		sMainThreadHandler.post(runnable);
    	    	}
        	}
        }
    }

}
