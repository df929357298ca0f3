/*
 * A named publish/subscribe registry. Centers live in the static sCenters map and byName creates
 * them on demand. Each center maps notification names to observer lists and owner objects to
 * observer sets. Each observer records its names, its center and a weak reference to its owner.
 * post runs every observer listed under a name if its owner is still reachable, and otherwise
 * removes it. A shared static Timer can call cleanup every five seconds, but cleanup only drains
 * the queue of collected owner references.
 */
package com.evdarix.ml451.core.additions;

import org.arakhne.afc.references.WeakArrayList;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationCenter {

    /**
     * Subclasses implement run, which receives the object passed to post. An observer can be
     * linked to only one center at a time: addObserver sets center, and removeObserver clears it.
     */
    public abstract static class NotificationObserver {
        /**
         * A concurrent set, so removeObserver can remove names while iterating over this same set
         * without ConcurrentModificationException.
         */
        private Set<String>               names  = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        public abstract void run(Object object);

        private WeakReference<Object> owner;
        private NotificationCenter center;

        public NotificationObserver(Object owner) {
            // The owner is held weakly, and once it is collected its reference is queued on
            // sOwnersReferenceQueue.
            this.owner = new WeakReference<Object>(owner, sOwnersReferenceQueue);
        }
    }

    /**
     * Each per-name list is a synchronized WeakArrayList and is created the first time its name is
     * added.
     */
    private final ConcurrentHashMap<String, List<NotificationObserver>> mObserversByKey   = new ConcurrentHashMap<String, List<NotificationObserver>>();
    /**
     * Weak keys let an owner's entry go away once the owner is collected; the synchronizedMap
     * wrapper guards individual calls.
     */
    private final Map<Object, Set<NotificationObserver>>       mObserversByOwner = Collections.synchronizedMap(new WeakHashMap<Object, Set<NotificationObserver>>());

    private static final ConcurrentHashMap<String, NotificationCenter> sCenters = new ConcurrentHashMap<>();

    private static NotificationCenter sDefaultCenter = byName("default");

    /**
     * Only byName calls this, and it checks sCenters under the same lock first, so the exception
     * is not reached through byName. The constructor does not register the instance itself; byName
     * does.
     */
    private NotificationCenter(String name) {
        synchronized (sCenters) {
            if (sCenters.containsKey(name)) {
                throw new RuntimeException("a notification center already exists with name " + name);
            }
        }
    }

    public final static NotificationCenter defaultCenter() {
        // sDefaultCenter is assigned during static initialisation, so this branch is taken only if
        // it has been set to null.
        if (sDefaultCenter == null) {

            if (sTimer == null) {
                sTimer = new Timer();
            }

            sDefaultCenter = byName("default");
        }

        return sDefaultCenter;
    }

    private static final ReferenceQueue<Object> sOwnersReferenceQueue = new ReferenceQueue<Object>();
    private static Timer sTimer = new Timer();
    private static boolean sTimerRunning = false;

    /**
     * Discards every queued reference of a collected owner. Observers of such owners are unlinked
     * later, when post reaches them.
     */
    public static void cleanup() {
        Reference<? extends Object> ref = sOwnersReferenceQueue.poll();

        // Only drains the queue of collected owners
        while (ref != null) {
            ref = sOwnersReferenceQueue.poll();
        }
    }

    /**
     * Clears the registry before killing the default center, which stays registered as "default".
     * Afterwards byName creates fresh centers for any other name.
     */
    public static void killAll() {
        if (sCenters != null) {
            sCenters.clear();
        }

        // The default center is emptied of observers but reused as the same instance.
        sDefaultCenter.kill();
        sCenters.put("default", sDefaultCenter);

        // Drains references that were queued for owners of the discarded observers.
        cleanup();
    }

    /**
     * Empties both maps while the center stays registered under its name.
     */
    public void kill() {
        synchronized (mObserversByKey) {
            if (mObserversByKey != null) {
                mObserversByKey.clear();
            }
        }

        synchronized (mObserversByOwner) {
            if (mObserversByOwner != null) {
                mObserversByOwner.clear();
            }
        }
    }

    public static NotificationCenter byName(String name) {
        NotificationCenter center;
        // Lookup and insertion happen under one lock, so concurrent callers asking for the same
        // name get the same instance.
        synchronized (sCenters) {
            center = sCenters.get(name);
            if (center == null) {
                center = new NotificationCenter(name);
                sCenters.put(name, center);
            }
        }

        return center;
    }

    public void post(String name, Object object) {
        List<NotificationObserver> observers = null;
        synchronized (mObserversByKey) {
            if (mObserversByKey.containsKey(name)) {
                observers = mObserversByKey.get(name);
            }
        }

        if (observers != null) {
            // Iterates a copy, so observers may add or remove registrations inside run without
            // disturbing this pass. The observers run on the thread that calls post.
            for (NotificationObserver obs : new ArrayList<NotificationObserver>(observers)) {
                WeakReference<Object> objectRef = obs.owner;
                if (objectRef.get() != null) {
                    obs.run(object);
                } else {
                    // An observer whose owner has been collected is fully unregistered instead of
                    // run.
                    removeObserver(obs);
                }
            }
        }
    }

    public void post(String name) {
        post(name, null);
    }

    public NotificationObserver addObserver(String name, NotificationObserver observer) {
        synchronized (mObserversByKey) {
            if (observer.center != null && observer.center != this) {
                throw new RuntimeException("observer " + observer + " is already linked to another notification center");
            }

            if (!mObserversByKey.containsKey(name)) {
                // Registering the same observer again under the same name adds it to this list
                // again.
                mObserversByKey.put(name, Collections.synchronizedList(new WeakArrayList<NotificationObserver>()));
            }

            mObserversByKey.get(name).add(observer);

            observer.names.add(name);
            observer.center = this;

            // Only an owner that is still reachable is indexed, so it can later be found by
            // getObserversForOwner.
            if (observer.owner != null) {
                Object obj = observer.owner.get();
                if (obj != null) {
                    if (mObserversByOwner.get(obj) == null) {
                        mObserversByOwner.put(obj, Collections.newSetFromMap(new ConcurrentHashMap<NotificationObserver, Boolean>()));
                    }

                    mObserversByOwner.get(obj).add(observer);
                }
            }
            return observer;
        }
    }

    public List<NotificationObserver> getObserversForOwner(Object owner) {
        synchronized (mObserversByKey) {
            Set<NotificationObserver> observers = mObserversByOwner.get(owner);
            // Returns a copy so callers can remove observers while iterating. An unknown owner
            // gets the immutable empty list.
            List<NotificationObserver> observersArray = observers == null ? Collections.EMPTY_LIST : new ArrayList<NotificationObserver>(observers);
            return observersArray;
        }
    }

    public void removeObserverForNameAndOwner(String name, Object owner) {
        synchronized (mObserversByKey) {
            List<NotificationObserver> observers = getObserversForOwner(owner);
            for (NotificationObserver observer : observers) {
                if (observer != null && observer.names.contains(name)) {
                    // removeObserver unregisters the observer from all its names, not only this
                    // one.
                    removeObserver(observer);
                }
            }
        }
    }

    public void removeObserver(NotificationObserver observer) {
        synchronized (mObserversByKey) {
            for (String name : observer.names) {
                List<NotificationObserver> keyObservers = mObserversByKey.get(name);
                if (keyObservers != null) {
                    keyObservers.remove(observer);
                }
                observer.names.remove(name);
            }

            if (observer.owner != null) {
                Object object = observer.owner.get();

                // Removing an owner's last observer also drops that owner's entry.
                Set<NotificationObserver> observers = mObserversByOwner.get(object);
                if (observers != null) {
                    observers.remove(observer);

                    if (observers.size() == 0) {
                        mObserversByOwner.remove(object);
                    }
                }
                observer.center = null;
            }
        }
    }

    public void removeObserver(NotificationObserver observer, String name) {
        synchronized (mObserversByKey) {
            List<NotificationObserver> observers = mObserversByKey.get(name);

            // When name has no list, nothing changes. Otherwise, once an observer has no names
            // left, the full removal also unlinks it from its owner and center.
            if (observers != null) {
                observers.remove(observer);
                observer.names.remove(name);
                if (observer.names.size() == 0) {
                    removeObserver(observer);
                }
            }
        }
    }

    public void removeObserversOfOwner(Object owner) {
        synchronized (mObserversByKey) {
            List<NotificationObserver> observers = getObserversForOwner(owner);
            for (NotificationObserver observer : observers) {
                removeObserver(observer);
            }
        }
    }

    public void start() {
        synchronized (sTimer) {
            // sTimerRunning prevents a second start from scheduling a second task on the shared
            // timer.
            if (!sTimerRunning) {
                sTimerRunning = true;

                // The first cleanup runs after 5000 ms, and then every 5000 ms after that.
                sTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        NotificationCenter.cleanup();
                    }
                }, 5000, 5000);
            }
        }
    }

    public void stop() {
        Timer timer = sTimer;
        if (timer != null) {
            synchronized (timer) {
                if (sTimerRunning) {
                    sTimerRunning = false;
                    timer.cancel();
                    // A cancelled Timer cannot schedule new tasks, so a fresh one is created for
                    // the next start.
                    sTimer = new Timer();
                }
            }
        }
    }
}
