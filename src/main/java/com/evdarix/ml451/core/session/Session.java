package com.evdarix.ml451.core.session;

import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named store of values under dotted key paths ("catalog.titles.0.name"), one nested tree of
 * maps and lists. Contexts that read a key are recorded; a put, remove or invalidate of a key
 * invalidates the contexts that read that key, a prefix of it, or a key under it, which re-runs
 * their reactive callbacks.
 */
public class Session extends ExtendedObject implements SessionReader {

	private static final Map<String, Session> sSessions = new HashMap<String, Session>();

	private final String mName;
	private final Map<String, Object> mData = new HashMap<String, Object>();
	private final Map<String, Set<SessionContext>> mDependentContexts = new HashMap<String, Set<SessionContext>>();

	public static Session byName(String name) {
		synchronized (sSessions) {
			Session session = sSessions.get(name);
			if (session == null) {
				session = new Session(name);
				sSessions.put(name, session);
			}
			return session;
		}
	}

	protected Session(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	@Override
	public Session getSession() {
		return this;
	}

	public TaskManager getTaskManager() {
		return TaskManager.byName("mlsession");
	}

	@Override
	public Object get(String key) {
		if (key == null) return null;
		synchronized (mData) {
			return KeyPath.get(mData, key);
		}
	}

	@Override
	public void put(String key, Object value) {
		synchronized (mData) {
			KeyPath.put(mData, key, value);
		}
		invalidateKey(key);
	}

	public void putAll(Map<String, Object> values) {
		synchronized (mData) {
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				KeyPath.put(mData, entry.getKey(), entry.getValue());
			}
		}
		for (String key : values.keySet()) {
			invalidateKey(key);
		}
	}

	public void remove(String key) {
		synchronized (mData) {
			KeyPath.remove(mData, key);
		}
		invalidateKey(key);
	}

	/** Invalidates the contexts that read key, one of its prefixes, or a key under it. */
	public void invalidateKey(String key) {
		List<SessionContext> contexts = new ArrayList<SessionContext>();
		synchronized (mDependentContexts) {
			for (String subkey : KeyPath.subkeysOfKey(key)) {
				Set<SessionContext> set = mDependentContexts.get(subkey);
				if (set != null) contexts.addAll(set);
			}
			String prefix = key + ".";
			for (Map.Entry<String, Set<SessionContext>> entry : mDependentContexts.entrySet()) {
				if (entry.getKey().startsWith(prefix)) contexts.addAll(entry.getValue());
			}
		}
		for (SessionContext context : new HashSet<SessionContext>(contexts)) {
			context.invalidate();
		}
	}

	public void addDependentContext(SessionContext context, String key) {
		if (key == null) return;
		synchronized (mDependentContexts) {
			Set<SessionContext> set = mDependentContexts.get(key);
			if (set == null) {
				set = new HashSet<SessionContext>();
				mDependentContexts.put(key, set);
			}
			set.add(context);
		}
	}

	public void removeContext(SessionContext context) {
		synchronized (mDependentContexts) {
			List<String> emptied = new ArrayList<String>();
			for (Map.Entry<String, Set<SessionContext>> entry : mDependentContexts.entrySet()) {
				if (entry.getValue().remove(context) && entry.getValue().isEmpty()) emptied.add(entry.getKey());
			}
			for (String key : emptied) mDependentContexts.remove(key);
		}
	}

	public SessionContext getNewContextForSession() {
		return new SessionContext(this, null, null);
	}
}
