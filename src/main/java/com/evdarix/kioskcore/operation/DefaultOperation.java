/*
 * Holds an operation's context, a replaceable callback and a cancel flag; subclasses implement
 * start and report through the trigger methods. A trigger made on the main thread calls the
 * callback at once. The callback is read only when delivery runs, so a callback swapped in
 * meanwhile receives the event, and a null one drops it.
 */
package com.evdarix.kioskcore.operation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.ml451.core.additions.Maps;

import java.util.Map;

/**
 * Base of every operation: it keeps the context, the callback and a cancelled flag, and turns each
 * trigger into a callback call. Callbacks run on the main thread: a trigger made on another thread
 * is posted there, in order. Error maps carry "code" and "message".
 */
public abstract class DefaultOperation {

    public interface OperationCallback {
        public void onOperationSuccess(DefaultOperation sender, Map<String, Object> result);
        public void onOperationFailed(DefaultOperation sender, Map<String, Object> error);
        public void onOperationProgress(DefaultOperation sender, long progress, long expected);
    }

    /**
     * Does nothing on each event, so subclasses override only what they need.
     */
    public static class BaseOperationCallback implements OperationCallback {
        @Override
        public void onOperationSuccess(DefaultOperation sender, Map<String, Object> result) {
        }

        @Override
        public void onOperationFailed(DefaultOperation sender, Map<String, Object> error) {
        }

        @Override
        public void onOperationProgress(DefaultOperation sender, long progress, long expected) {
        }
    }

    private final Context mContext;
    /**
     * Volatile because setCallback may run on one thread while a posted delivery reads the field
     * on the main thread.
     */
    private volatile OperationCallback mCallback;
    /**
     * cancel only sets this flag. Subclasses must poll isCancelled, and the triggers still deliver
     * after a cancel.
     */
    private volatile boolean mCancelled = false;

    public DefaultOperation(Context context, OperationCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Subclasses begin their work here and must end by calling triggerSuccess or triggerError; the
     * issue download queue waits for one of those before it moves on.
     */
    public abstract void start();

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public Context getContext() {
        return mContext;
    }

    public OperationCallback getCallback() {
        return mCallback;
    }

    public void setCallback(OperationCallback callback) {
        mCallback = callback;
    }

    protected void triggerSuccess(final Map<String, Object> result) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onOperationSuccess(DefaultOperation.this, result);
                }
            }
        });
    }

    protected void triggerError(final Map<String, Object> error) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onOperationFailed(DefaultOperation.this, error);
                }
            }
        });
    }

    /**
     * The one-string and Throwable forms both end up here, with the code "unknown".
     */
    protected void triggerError(String code, String message) {
        triggerError(Maps.<String, Object>asMap("code", code, "message", message));
    }

    protected void triggerError(String message) {
        triggerError("unknown", message);
    }

    /**
     * Falls back to toString when the localized message is null, so the message is never null. For
     * example, a bare NullPointerException gives "java.lang.NullPointerException".
     */
    protected void triggerError(Throwable e) {
        triggerError("unknown", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
    }

    protected void triggerProgress(final long progress, final long expected) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onOperationProgress(DefaultOperation.this, progress, expected);
                }
            }
        });
    }

    private static void onMainThread(Runnable r) {
        // Comparing loopers tells whether this is the main thread. A thread with no looper gets
        // null and takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
