/*
 * Counts outstanding activities announced through the "BeginActivity" and "EndActivity"
 * notifications and publishes the count under "<target>.count" in the session. Each change is
 * queued on the asset's task manager instead of running on the notifying thread, and the counter
 * is written only inside those tasks. JSONSessionAsset posts these notifications around its
 * downloads.
 */
package com.evdarix.ml451.core.session.assets;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class ActivitySessionAsset extends SessionAsset {

    private int mActivityCount;

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widgetView, String webEventName) {
        super.interact(bridge, params, widgetView, webEventName);
        // Each interact restarts counting from zero.
        mActivityCount = 0;
        this.observeNotification("BeginActivity", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object arg) {
                beginActivity();
            }
        });
        this.observeNotification("EndActivity", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object arg) {
                endActivity();
            }
        });
    }

    protected void beginActivity() {
        this.getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                mActivityCount += 1;
                update();
            }
        }, false);
    }

    protected void endActivity() {
        this.getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                // There is no floor, so an EndActivity without a matching begin takes the count
                // from 0 to -1.
                mActivityCount -= 1;
                update();
            }
        }, false);
    }

    protected void update() {
        // For example, with target "net" and two open activities, "net.count" becomes 2.
        this.getSession().put(this.getPrefixedKey("count"), mActivityCount);
    }

}
