package com.evdarix.ml451.v2.core.interfaces;

import android.view.View;

/**
 * A bridge object that owns a view, created and destroyed on demand, and configured by
 * instructions and raw params.
 */
public interface Widget extends InstructionHandler, ObjectIdHolder, OnStartListener, OnDestroyListener, SelectorClassListener, RawParamsHolder {

    View getView();

    void createViewIfNeeded();

    void destroyViewIfNeeded();

    boolean shouldKeepViewAlive();

    int getWidth();

    int getHeight();

    boolean isVertical();

    boolean isHorizontal();

    boolean isResizing();

    void onCreate();

    void emitEvent(String event, Object... params);
}
