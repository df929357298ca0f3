/*
 * Runs issue downloads strictly one after another. add wraps each operation's callback so that
 * success or failure frees the running slot, then queues the operation. A main-thread task starts
 * the head of the queue only when nothing is running. The queue and the slot are guarded by the
 * instance lock, and each start happens outside it.
 */
package com.evdarix.kioskcore.library;

import android.os.Handler;
import android.os.Looper;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.issue.IssueDownloadOperation;

import java.util.LinkedList;
import java.util.Map;

/**
 * Runs queued issue downloads one at a time, in the order they were added, on the main thread. Each
 * operation's callback is wrapped so that its end starts the next one.
 */
public class LibraryIssueDownloadQueue {

    private static final LibraryIssueDownloadQueue sInstance = new LibraryIssueDownloadQueue();

    private final LinkedList<IssueDownloadOperation> mQueue = new LinkedList<IssueDownloadOperation>();
    private IssueDownloadOperation mRunning;

    public static LibraryIssueDownloadQueue getInstance() {
        return sInstance;
    }

    private LibraryIssueDownloadQueue() {
    }

    public void add(final IssueDownloadOperation operation) {
        // The caller's callback is captured now, so it must be set before add. A callback set
        // later replaces the wrapper, finished is never reached, and the queue stops advancing.
        final DefaultOperation.OperationCallback callback = operation.getCallback();
        operation.setCallback(new DefaultOperation.OperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation sender, Map<String, Object> result) {
                // Frees the slot before the caller's callback runs, so anything that callback adds
                // can start next.
                finished(operation);
                if (callback != null) { callback.onOperationSuccess(sender, result); }
            }

            @Override
            public void onOperationFailed(DefaultOperation sender, Map<String, Object> error) {
                finished(operation);
                if (callback != null) { callback.onOperationFailed(sender, error); }
            }

            @Override
            public void onOperationProgress(DefaultOperation sender, long progress, long expected) {
                if (callback != null) { callback.onOperationProgress(sender, progress, expected); }
            }
        });
        synchronized (this) {
            mQueue.add(operation);
        }
        startNext();
    }

    private synchronized void finished(IssueDownloadOperation operation) {
        // An end reported by an operation other than the running one leaves the slot alone, but
        // still posts a start attempt.
        if (mRunning == operation) {
            mRunning = null;
        }
        startNext();
    }

    private void startNext() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IssueDownloadOperation next;
                synchronized (LibraryIssueDownloadQueue.this) {
                    // Extra posted attempts do no harm: each starts at most one operation, and
                    // only while the slot is free.
                    if (mRunning != null || mQueue.isEmpty()) {
                        return;
                    }
                    next = mQueue.removeFirst();
                    mRunning = next;
                }
                next.start();
            }
        });
    }
}
