package com.evdarix.ml451.core.additions.object;

import com.evdarix.ml451.core.additions.NotificationCenter;

/**
 * An object that observes notifications of the default center and drops its observers when
 * released.
 */
public interface NotificationCenterAware {

	void observeNotification(String name, NotificationCenter.NotificationObserver observer);

	void removeObserversForNotification(String name);

	void removeAllNotificationObservers();
}
