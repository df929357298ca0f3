/*
 * Hands out one shared cache per name, created on first request.
 */
package com.evdarix.ml451.core.additions;

import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Named process-wide memory caches, each bounded to its most recently used entries.
 */
public class Cache {

	private static final int MAX_ENTRIES = 512;
	private static final Map<String, Cache> sCaches = new HashMap<String, Cache>();

	/**
	 * Counts entries, not bytes, since LruCache sizes each entry as 1 by default.
	 */
	private final LruCache<Object, Object> mEntries = new LruCache<Object, Object>(MAX_ENTRIES);

	public static synchronized Cache forName(String name) {
		Cache cache = sCaches.get(name);
		if (cache == null) {
			cache = new Cache();
			sCaches.put(name, cache);
		}
		return cache;
	}

	public Object get(Object key) {
		return key == null ? null : mEntries.get(key);
	}

	public void put(Object key, Object value) {
		if (key == null) return;
		// A null value removes the key, as LruCache rejects null keys and values.
		if (value == null) mEntries.remove(key);
		else mEntries.put(key, value);
	}

	public void remove(Object key) {
		if (key != null) mEntries.remove(key);
	}

	public void clear() {
		mEntries.evictAll();
	}

	public boolean containsKey(Object key) {
		// Goes through get, so a check also marks the entry as recently used.
		return get(key) != null;
	}
}
