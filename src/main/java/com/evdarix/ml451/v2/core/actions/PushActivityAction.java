/*
 * Looks up the bridge object whose id is the "widget" raw param, pushes it through push when it is
 * a Widget, and forwards the push's outcome to the action's success or error callbacks; subclasses
 * change only how the widget is pushed.
 */
package com.evdarix.ml451.v2.core.actions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.Map;

/**
 * Pushes the widget whose object id is the raw param "widget" in a new WidgetActivity, once
 * started; the push answers the success or error callbacks.
 */
public class PushActivityAction extends BaseAction {

    @Override
    public void onCreate() {
        SuccessErrorCallback callback = new SuccessErrorCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                emitSuccess(result);
            }

            @Override
            public void onError(Map<String, Object> error) {
                emitError(error);
            }
        };
        // A missing param reads as -1; anything but a Widget at the id goes to the error
        // callbacks.
        Object widget = Bridge.getInstance().get(getInt("widget", -1));
        if (widget instanceof Widget) {
            push((Widget) widget, callback);
        } else {
            callback.onError(Maps.asMap("code", "unknown", "message", "No widget with id " + get("widget") + " to push."));
        }
    }

    /**
     * The hook that PushModalAction overrides to push in a modal instead.
     */
    protected void push(Widget widget, SuccessErrorCallback callback) {
        Bridge.getInstance().pushActivityWithWidget(widget, callback);
    }
}
