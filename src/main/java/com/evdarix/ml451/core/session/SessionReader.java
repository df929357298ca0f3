package com.evdarix.ml451.core.session;

/**
 * What an engine environment reads and writes through: the session itself, or a context that
 * records the keys it reads.
 */
public interface SessionReader {

	Object get(String key);

	void put(String key, Object value);

	Session getSession();
}
