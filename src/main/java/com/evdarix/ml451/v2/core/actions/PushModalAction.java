package com.evdarix.ml451.v2.core.actions;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;

/**
 * Pushes the widget whose object id is the raw param "widget" in a modal over the current
 * activity, once started; the push answers the success or error callbacks.
 */
public class PushModalAction extends PushActivityAction {

    @Override
    protected void push(Widget widget, SuccessErrorCallback callback) {
        Bridge.getInstance().pushModalWithWidget(widget, callback);
    }
}
