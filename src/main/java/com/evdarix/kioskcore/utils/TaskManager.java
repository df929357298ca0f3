/*
 * Provides named serial task queues, each backed by a single-thread executor, plus a "main" queue
 * that posts to a Handler for the thread that called init. init must run first, on that thread,
 * because it creates the static maps and the Handler. byName creates queues lazily and registers
 * each one by name and by its worker thread's id, which byThreadId and current use to find the
 * queue owning a thread. add runs a task inline when called on the queue's own thread, otherwise
 * enqueues it, optionally blocking until it finishes. A shared pool serves fire-and-forget work
 * through execute.
 */
package com.evdarix.kioskcore.utils;

import android.os.Handler;
import android.util.Log;

import com.evdarix.kioskcore.operation.KioskCoreContext;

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
	private static Handler sMainThreadHandler = null;
	private static Long sMainThreadId = null;
	private static ConcurrentHashMap<String, TaskManager> sTaskManagerMap = null;
	private static ConcurrentHashMap<Long, TaskManager> sTaskManagerMapById = null;
	private static GlobalAsyncTaskManagerPoolExecutor sGlobalExecutor = new GlobalAsyncTaskManagerPoolExecutor();
	private static TaskManager sMainTaskManager = null;

	protected final Object mSync = new Object();
	protected final Object mLock = new Object();
	protected final Object mWaitingLock = new Object();
	
	protected Thread mThread = null;
	protected TaskManagerPoolExecutor mExecutor = null;

	/**
	 * Holds the threads currently blocked in a waiting add on this queue. A thread found here runs
	 * the task inline instead of blocking a second time.
	 */
	protected Set<Thread> mWaitingStack = new HashSet<Thread>();

	protected volatile boolean mWaiting = false;

	protected Timer mTimer = new Timer();
	protected String mName;

	public TaskManager() {}

	public TaskManager(String inName) {
		this.mName = inName;
		// stop is registered as a stop handler with the default KioskCoreContext, so stopping that
		// context also stops this queue.
		KioskCoreContext.defaultContext().addOnStopHandler(new Runnable() {

			@Override
			public void run() {
				stop();
			}
		});

		// The latch makes the constructor wait until the worker thread has recorded itself in
		// mThread, because byName reads that thread's id right after construction.
		final CountDownLatch latch = new CountDownLatch(1);
		this.mExecutor = new TaskManagerPoolExecutor();
		this.mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mThread = Thread.currentThread();
				mThread.setName(mName);
				latch.countDown();
			}
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Posts an empty task every second
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				TaskManager.this.add(new Runnable() {
					@Override
					public void run() {
					}

				}, false);
			}
		}, 1000, 1000);
	}

	/**
	 * The maps must exist before MainTaskManager is built, because its constructor registers
	 * itself into them.
	 */
	public static void init() {
		sMainThreadId = Thread.currentThread().getId();
		sMainThreadHandler = new Handler();
		sTaskManagerMap = new ConcurrentHashMap<String, TaskManager>();
		sTaskManagerMapById = new ConcurrentHashMap<Long, TaskManager>();
		sMainTaskManager = new MainTaskManager();
		TaskManager.main();
	}

	/**
	 * With an unbounded queue, ThreadPoolExecutor never grows beyond its core size of 1, so these
	 * tasks run one at a time in submission order.
	 */
	public static void execute(Runnable inRunnable) {
		synchronized (TaskManager.sGlobalExecutor) {
			TaskManager.sGlobalExecutor.execute(inRunnable);
		}
	}

	/**
	 * Removing entries from a ConcurrentHashMap while iterating its keys is allowed, so stop can
	 * unregister each queue during the loop; the main queue is stopped as well.
	 */
	public static void killAll() {
		synchronized (TaskManager.sTaskManagerMap) {
			for (String k : TaskManager.sTaskManagerMap.keySet()) {
				TaskManager t = sTaskManagerMap.get(k);
				t.stop();
			}
		}
	}

	/**
	 * Returns true when any queue other than "main" is registered. Before init the map is null,
	 * the synchronized block throws, and the result is false.
	 */
	public static boolean areBackgroundThreadsRunning() {
		boolean r = false;
		try {
			synchronized (TaskManager.sTaskManagerMap) {
				r = TaskManager.sTaskManagerMap.size() > (TaskManager.sTaskManagerMap.containsKey("main") ? 1 : 0);
			}
		} catch (Throwable e) {

		}

		return r;
	}

	/**
	 * Creation happens under the map lock, so concurrent calls with the same name share one queue.
	 */
	public static TaskManager byName(String inName) {
		TaskManager r = null;
		synchronized (TaskManager.sTaskManagerMap) {
			r = TaskManager.sTaskManagerMap.get(inName);
			if (r == null) {
				r = new TaskManager(inName);
				sTaskManagerMap.put(inName, r);
				sTaskManagerMapById.put(r.mThread.getId(), r);
			}
		}

		return r;
	}

	public static TaskManager byThreadId(Long inId) {
		TaskManager r = null;
		synchronized (TaskManager.sTaskManagerMap) {
			r = TaskManager.sTaskManagerMapById.get(inId);
		}

		return r;
	}

	/**
	 * Returns null when the calling thread is neither a queue worker nor the main thread.
	 */
	public static TaskManager current() {
		Long id = Thread.currentThread().getId();
		return TaskManager.byThreadId(id);
	}

	public static TaskManager main() {
		return TaskManager.byThreadId(TaskManager.sMainThreadId);
	}

	public void add(Runnable inRunnable, boolean inWait) {
		Thread current = Thread.currentThread();
		if (current == this.mThread)
			inRunnable.run();
		else if (inWait) {
			boolean b = false;
			synchronized (this.mWaitingStack) {
				b = this.mWaitingStack.contains(current);
			}

			if (b) {
				Log.e("451", "THREAD " + Thread.currentThread().getName() + " IS ALREADY LOCKED");
				inRunnable.run();
			} else {
				synchronized (this.mWaitingStack) {
					this.mWaitingStack.add(current);
				}

				final CountDownLatch latch = new CountDownLatch(1);
				final Runnable baseRunnable = inRunnable;
				inRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							baseRunnable.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						} finally {
							latch.countDown();
						}
					}
				};

				try {
					// After stop has shut down the executor, execute throws
					// RejectedExecutionException; the exception is caught before await, so the
					// caller returns without the task having run. A RuntimeException thrown by the
					// task is printed and swallowed, so the latch is still released.
					this.mExecutor.execute(inRunnable);
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}

				synchronized (this.mWaitingStack) {
					this.mWaitingStack.remove(current);
				}
			}
		} else
			this.mExecutor.execute(inRunnable);
	}

	/**
	 * Executor shutdown lets already queued tasks finish. Removing the name means a later byName
	 * call builds a fresh queue.
	 */
	private void stop() {
		if (this.mTimer != null)
			this.mTimer.cancel();
		this.mTimer = null;
		if (this.mExecutor != null)
			this.mExecutor.shutdown();
		synchronized (TaskManager.sTaskManagerMap) {
			TaskManager.sTaskManagerMap.remove(this.mName);
		}
	}

	/**
	 * Runs without an executor: mThread is the thread that called init, and tasks go through the
	 * Handler that init created on that thread.
	 */
	private static class MainTaskManager extends TaskManager {
		private MainTaskManager() {
			this.mName = "main";
			this.mThread = Thread.currentThread();
			synchronized (TaskManager.sTaskManagerMap) {
				TaskManager.sTaskManagerMap.put(this.mName, this);
				TaskManager.sTaskManagerMapById.put(this.mThread.getId(), this);
			}
		}

		@Override
		public void add(Runnable inRunnable, boolean inWait) {
			Thread current = Thread.currentThread();
			if (current == this.mThread)
				inRunnable.run();
			else if (inWait) {
				boolean b = false;
				synchronized (this.mWaitingStack) {
					b = this.mWaitingStack.contains(current);
				}

				if (b) {
					inRunnable.run();
				} else {
					// Unlike the base add, this path never records the caller in mWaitingStack. An
					// exception from the task still releases the latch but is not caught.
					final CountDownLatch latch = new CountDownLatch(1);
					final Runnable baseRunnable = inRunnable;
					inRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								baseRunnable.run();
							} finally {
								latch.countDown();
							}
						}
					};

					TaskManager.sMainThreadHandler.post(inRunnable);
					try {
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					synchronized (this.mWaitingStack) {
						this.mWaitingStack.remove(current);
					}
				}
			} else
				TaskManager.sMainThreadHandler.post(inRunnable);
		}
	}

	private static class GlobalAsyncTaskManagerPoolExecutor extends ThreadPoolExecutor {
		private GlobalAsyncTaskManagerPoolExecutor() {
			// Keeps one core thread; extra threads would idle out after 60 seconds.
			super(1, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
	}

	private static class TaskManagerPoolExecutor extends ThreadPoolExecutor {
		private TaskManagerPoolExecutor() {
			// A single thread whose idle timeout is effectively unlimited, so each named queue
			// runs its tasks strictly in order.
			super(1, 1, Long.MAX_VALUE, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>());
		}
	}
}
