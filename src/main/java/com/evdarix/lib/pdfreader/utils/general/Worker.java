package com.evdarix.lib.pdfreader.utils.general;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Named worker thread wrapper
 */
public class Worker {
    /**
     * Worker thread
     */
    private final HandlerThread mHandlerThread;

    /**
     * Handler for managing the message and execution requests from
     * and to worker thread
     */
    private final Handler mHandler;

    /**
     * Worker name
     */
    private final String mName;

    /**
     * True when the worker posts to the main looper instead of owning a thread.
     */
    private final boolean mIsMainThread;

    /**
     * All workers
     */
    private static Map<String, Worker> sWorkers = null;

    /**
     * @param name         The name of the worker
     * @param isMainThread Whether the worker runs on the main thread
     */
    private Worker(String name, boolean isMainThread) {
        mName = name;
        mIsMainThread = isMainThread;

        // A main-thread worker owns no thread, so mHandlerThread stays null and exit has nothing
        // to quit.
        if (mIsMainThread) {
            mHandlerThread = null;
            mHandler = new Handler(Looper.getMainLooper());
        } else {
            mHandlerThread = new HandlerThread(mName);
            // The thread must be started first; getLooper waits until the thread's looper exists.
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
    }

    /**
     * Gets a per-process shared worker thread
     *
     * @param name The name of the worker
     * @return The shared worker thread instance
     */
    public static Worker get(String name) {
        return get(name, false);
    }

    /**
     * Workers are cached by name, so the first call for a name decides whether it uses the main
     * thread, and later isMainThread values are ignored. The map has no locking.
     */
    public static Worker get(String name, boolean isMainThread) {
        if (sWorkers == null) {
            sWorkers = new HashMap<String, Worker>();
        }
        Worker worker = sWorkers.get(name);
        if (worker != null) {
            return worker;
        } else {
            worker = new Worker(name, isMainThread);
            sWorkers.put(name, worker);
            return worker;
        }
    }

    public boolean isMainThread() {
        return mIsMainThread;
    }

    /**
     * @return The name of the worker
     */
    public String getName() {
        return mName;
    }

    /**
     * @return The handler
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * @return The looper
     */
    public Looper getLooper() {
        return mIsMainThread ? Looper.getMainLooper() : mHandlerThread.getLooper();
    }

    /**
     * @return Are we executing in this worker's thread?
     */
    public boolean isCurrent() {
        // True only when called from this worker's own thread.
        return Looper.myLooper() == getLooper();
    }

    /**
     * A quitting worker is removed from the shared map, so a later get with this name creates a
     * new worker.
     */
    public void exit() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            if (sWorkers != null && sWorkers.get(mName) == this) {
                sWorkers.remove(mName);
            }
        }
    }
}
