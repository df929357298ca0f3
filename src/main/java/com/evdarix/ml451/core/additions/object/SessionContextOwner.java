package com.evdarix.ml451.core.additions.object;

import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;

import java.util.HashSet;

/**
 * An object that owns reactive session contexts: each re-runs its callback when a key it read
 * changes.
 */
public interface SessionContextOwner {

	HashSet<SessionContext> getContextList();

	SessionContext addReactiveCallback(SessionContext.SessionContextRunCallback callback, Session session);

	void removeReactiveContext(SessionContext context);

	void removeAllReactiveContextes();
}
