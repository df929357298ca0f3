package com.evdarix.lib.pdfreader.utils.general;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs async blocks one at a time, in the order they were enqueued
 */
public class SerialQueue {
    /**
     * Tag for logger
     */
    public static final String TAG = SerialQueue.class.getSimpleName();

    /**
     * Async block to be run one at a time
     */
    abstract public static class AsyncBlock {
        /**
         * Serial queue
         */
        private SerialQueue mQueue = null;

        /**
         * Indicate if async task is already running
         */
        private boolean mRunning = false;

        /**
         * Remove the async task from its queue if it has not started yet
         */
        public void cancel() {
            // Only pending blocks can be cancelled; once runAsync has started, the block must call
            // finish to free the queue.
            if (!mRunning && mQueue != null) {
                mQueue.cancelAsyncBlock(this);
            }
        }

        /**
         * Flag the async task as done
         */
        protected void finish() {
            // Subclasses must call this when their work ends, or no later block ever starts. A
            // second call does nothing because finishing clears mQueue.
            if (mQueue != null) {
                mQueue.finishAsyncBlock(this);
            }
        }

        /**
         * Called synchronously from enqueue or from the previous block's finish; it should start
         * the work and call finish when done.
         */
        abstract public void runAsync();
    }

    /**
     * Pile of async tasks
     */
    private List<AsyncBlock> mAsyncBlocks;

    /**
     * Whether an async block is currently running
     */
    private boolean mRunning;

    /**
     * There is no locking, so enqueue, cancel and finish must all happen on the same thread.
     */
    public SerialQueue() {
        mAsyncBlocks = new ArrayList<AsyncBlock>();
        mRunning = false;
    }

    /**
     * Record an async task to start it
     *
     * @param asyncBlock - async task
     */
    public void enqueue(AsyncBlock asyncBlock) {
        // Attached before queuing so the block can finish or cancel even if runAsync runs during
        // this call.
        asyncBlock.mQueue = this;
        mAsyncBlocks.add(asyncBlock);

        resumeIsNeeded();
    }

    /**
     * Start the next queued async task if none is running
     */
    private void resumeIsNeeded() {
        if (!mRunning && mAsyncBlocks.size() > 0) {
            // First in, first out: the oldest pending block runs next.
            AsyncBlock nextBlock = mAsyncBlocks.remove(0);
            // Both flags are set before runAsync so that a finish called synchronously inside it
            // clears them and starts the next block, instead of being overwritten afterwards.
            mRunning = true;
            nextBlock.mRunning = true;
            nextBlock.runAsync();
        }
    }

    /**
     * Unmark async task as running
     *
     * @param asyncBlock - async task
     */
    private void finishAsyncBlock(AsyncBlock asyncBlock) {
        // Detaching makes any later cancel or finish on this block a no-op.
        asyncBlock.mQueue = null;
        asyncBlock.mRunning = false;

        mRunning = false;

        resumeIsNeeded();
    }

    /**
     * Detach async task and remove it from the pending ones
     *
     * @param asyncBlock - async task
     */
    private void cancelAsyncBlock(AsyncBlock asyncBlock) {
        asyncBlock.mQueue = null;
        // The block has not started, so only the pending list changes and the running state is
        // left alone.
        mAsyncBlocks.remove(asyncBlock);
    }
}
