/*
 * Binds session keys to callbacks. Each context takes a unique number from a static counter and is
 * registered in a weak-valued static map, so byNumber can find it while something still references
 * it. Every get both reads the session and subscribes this context to that key, and between
 * startWatchingForChanges and finishWatchingAndInvalidateIfChanged it also records each value
 * read. run and invalidate each hand their callback to a task manager at most once. The invalidate
 * task then removes the context from the session and releases it, and release unregisters it from
 * the session, the static map and the owner's context list.
 */
package com.evdarix.ml451.core.session;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.SessionContextOwner;
import org.arakhne.afc.references.WeakValueHashMap;
import com.evdarix.ml451.v2.core.utils.NestedKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
// SessionContext
//
// This class represents a binding between the data from the session and a callback that
// should be executed when any of the session data bound to this context changes.
//
public class SessionContext extends ExtendedObject implements SessionReader {

    public interface SessionContextRunCallback {
        void run(Object owner, SessionContext context);
    }

    public interface SessionContextInvalidateCallback {
        void invalidate(Object owner, SessionContext context);
    }

    /**
     * Weak values let a context leave the registry once nothing else holds it. The constructor
     * locks this map explicitly so that taking a number and inserting it happen as one step.
     */
    private static final Map<Integer, SessionContext> sContextReferences = Collections.synchronizedMap(new WeakValueHashMap<Integer, SessionContext>());
    /**
     * Only incremented while holding the lock on sContextReferences, so numbers start at 1 and no
     * two contexts get the same one.
     */
    private static int sNextNumber = 1;

    /**
     * Returns null for a number that was released or whose context has been collected.
     */
    public static SessionContext byNumber(Integer number) {
        SessionContext context = sContextReferences.get(number);
        return context;
    }

    protected Session mSession;
    protected Integer mParent;
    protected SessionContextRunCallback mOnRun;
    protected SessionContextInvalidateCallback mOnInvalidate;
    protected TaskManager mTaskManager;
    protected ArrayList<String> mKeys = new ArrayList<>();
    /**
     * Held weakly so the context does not keep its owner alive; queued callbacks are skipped once
     * the owner is gone.
     */
    protected WeakReference<Object> mOwner;
    protected Integer mNumber;
    /**
     * Set only by invalidate. Its queued task calls removeContext itself before release, so
     * release skips that call when this is true.
     */
    private boolean mInvalidated = false;
    /**
     * Non-null only while watching, and maps each key read to the value seen at that time.
     */
    private HashMap<String, Object> mWatchedValues = null;

    public void setOwner(Object owner) {
        this.mOwner = new WeakReference<Object>(owner);
    }
    public Object getOwner() {
        return this.mOwner == null ? null : this.mOwner.get();
    }
    public void setTaskManager(TaskManager taskManager) {
        synchronized (this) {
            this.mTaskManager = taskManager;
        }
    }
    public void setOnRun(SessionContextRunCallback onRun) {
        this.mOnRun = onRun;
    }
    public void setOnInvalidate(SessionContextInvalidateCallback onInvalidate) {
        this.mOnInvalidate = onInvalidate;
    }
    public Integer getNumber() {
        return this.mNumber;
    }
    /**
     * Registration happens here, so every constructed context is reachable by number until release
     * removes it.
     */
    public SessionContext(Session session, SessionContextRunCallback onRun, SessionContextInvalidateCallback onInvalidate) {
        this.mSession = session;
        this.mOnRun = onRun;
        this.mOnInvalidate = onInvalidate;
        synchronized (sContextReferences) {
            this.mNumber = sNextNumber++;
            sContextReferences.put(mNumber, this);
        }
    }
    public Session getSession() {
        return this.mSession;
    }
    /**
     * Subscribing comes before the read, so any key this context reads is one it will be notified
     * about. While watching, the value returned is remembered for the later comparison.
     */
    public Object get(String key) {
        this.mSession.addDependentContext(this, key);
        Object value = this.mSession.get(key);
        if (this.mWatchedValues != null) {
            this.mWatchedValues.put(key, value);
        }
        return value;
    }
    public Object getForNestedKey(String nestedKey) {
        NestedKey key = new NestedKey(nestedKey);
        // This context is passed as the value provider for the nested key.
        return key.getValueFromProvider(this);
    }
    public Integer getParentContextNumber() {
        return this.mParent;
    }
    public void setParentContextNumber(Integer parentNumber) {
        this.mParent = parentNumber;
    }
    public void put(String name, Object value) {
        this.mSession.put(name, value);
    }
    public void remove(String name) {
        this.mSession.remove(name);
    }
    public void putAll(Map<String, Object> values) {
        this.mSession.putAll(values);
    }
    public void run() {
        // The unlocked check is only a fast path. The callback is taken and cleared under the
        // lock, so it is queued at most once even if run is called repeatedly or from several
        // threads.
        if (this.mOnRun != null) {
            SessionContextRunCallback onRun = null;
            synchronized (this) {
                if (this.mOnRun != null) {
                    onRun = this.mOnRun;
                    this.mOnRun = null;
                }
            }
            if (onRun != null) {
                final SessionContext context = this;
                final SessionContextRunCallback onRunFinal = onRun;
                TaskManager taskMan;
                // When no task manager was set, the work goes to TaskManager.main().
                synchronized (this) {
                    taskMan = this.mTaskManager;
                    if (taskMan == null) {
                        taskMan = TaskManager.main();
                    }
                }
                taskMan.add(new Runnable() {
                    @Override
                    public void run() {
                        Object owner = getOwner();
                        if (owner != null) {
                            onRunFinal.run(owner, context);
                        }
                    }
                }, false);
            }
        }
    }
    /**
     * Clearing mOnRun here as well means a later run() does nothing. The callback is taken under
     * the lock, so only the first invalidate queues the task.
     */
    public void invalidate() {
        if (this.mOnInvalidate != null) {
            SessionContextInvalidateCallback onInvalidate = null;
            synchronized (this) {
                if (this.mOnInvalidate != null) {
                    onInvalidate = this.mOnInvalidate;
                    this.mOnInvalidate = null;
                    this.mOnRun = null;
                    this.mInvalidated = true;
                }
            }
            if (onInvalidate != null) {
                final SessionContext context = this;
                final SessionContextInvalidateCallback onInvalidateFinal = onInvalidate;
                TaskManager taskMan;
                synchronized (this) {
                    taskMan = this.mTaskManager;
                    if (taskMan == null) {
                        taskMan = TaskManager.main();
                    }
                }
                taskMan.add(new Runnable() {
                    @Override
                    public void run() {
                        Object owner = getOwner();
                        if (owner != null) {
                            onInvalidateFinal.invalidate(owner, context);
                        }
                        // This removal and release run even when the owner has already been
                        // collected and the callback was skipped.
                        mSession.removeContext(context);
                        context.release();
                    }
                }, false);
            }
        }
    }

    public void startWatchingForChanges() {
        // Replaces any earlier map, so calling this again discards values recorded before.
        this.mWatchedValues = new HashMap<>();
    }

    public void finishWatchingAndInvalidateIfChanged() {
        boolean shouldInvalidate = false;
        // Requires a prior startWatchingForChanges; otherwise mWatchedValues is null and this loop
        // throws NullPointerException. For example, if "a" was read as 1 and the session now holds
        // 2, areEqual fails and the loop stops at that first difference.
        for (String key: this.mWatchedValues.keySet()) {
            Object value1 = this.mWatchedValues.get(key);
            Object value2 = this.mSession.get(key);
            if (!ExtendedObject.areEqual(value1, value2)) {
                shouldInvalidate = true;
                break;
            }
        }
        // Watching ends whether or not anything changed, so later reads are no longer recorded.
        this.mWatchedValues = null;
        if (shouldInvalidate) {
            this.invalidate();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " #" + this.mNumber;
    }

    @Override
    public boolean release() {
        boolean result = super.release();
        if (!this.mInvalidated) {
            this.mSession.removeContext(this);
        }
        synchronized (sContextReferences) {
            sContextReferences.remove(this.mNumber);
        }
        Object owner = this.getOwner();
        // The owner's context list is only touched through a task queued with the second argument
        // true. The removal runs inline only when no task manager is available at all.
        if (owner instanceof SessionContextOwner) {
            final Object finalOwner = owner;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ((SessionContextOwner)finalOwner).getContextList().remove(SessionContext.this);
                }
            };
            TaskManager taskMan;
            synchronized (this) {
                taskMan = this.mTaskManager;
                if (taskMan == null) {
                    taskMan = TaskManager.main();
                }
            }
            if (taskMan != null) {
                taskMan.add(r, true);
            } else {
                r.run();
            }
        }
        return result;
    }


    // helpers

    public Map<String, Object> getMap(String key) {
        // Unchecked cast: a stored value that is not a Map throws ClassCastException here. Like
        // every helper below, it goes through get and so subscribes to the key.
        return (Map<String, Object>) this.get(key);
    }

    public List<Object> getList(String key) {
        return (List<Object>) this.get(key);
    }

    public int getInt(String key) {
        // The typed helpers delegate conversion to Numbers, Booleans and Strings after the
        // subscribing read.
        return Numbers.asInt(this.get(key));
    }

    public float getFloat(String key) {
        return Numbers.asFloat(this.get(key));
    }

    public long getLong(String key) {
        return Numbers.asLong(this.get(key));
    }

    public boolean getBoolean(String key) {
        return Booleans.asBoolean(this.get(key));
    }

    public String getString(String key) {
        return Strings.asString(this.get(key));
    }
}
