/*
 * Hosts one widget built from its description, outside a layout view. The description is parsed
 * into an embedded-widget instruction. It is computed in a copy of the caller's environment whose
 * layout is this container's layout params, and the result becomes the container's child. Each
 * layout pass stretches the widget to fill the container, and release frees the widget before the
 * container.
 */
package com.evdarix.ml451.core.widget.base;

import android.graphics.Rect;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Collections;

/**
 * Shows one widget, given as its description (a widget map), outside a widget layout view.
 */
public class WidgetContainerView extends ExtendedView {

    private WidgetView mWidget;

    public WidgetContainerView(FrameLayout.LayoutParams layout, Object widgetDescription, InstructionsEngineEnvironment env, Object options) {
        super(env.activity, layout, true);
        setAllowSubChildren(true);
        RunnableInstruction instruction = new InstructionParser().getEmbeddedWidgetRunnableInstruction(widgetDescription);
        // The copy keeps the caller's activity, data source, functions and session, so replacing
        // its layout leaves the caller's environment unchanged.
        InstructionsEngineEnvironment widgetEnv = new InstructionsEngineEnvironment(env);
        widgetEnv.layout = layout;
        // The cast assumes the description computes to a WidgetView; a null result leaves the
        // container empty and getWidget returning null.
        mWidget = (WidgetView) instruction.getComputedObject(widgetEnv, Collections.<String, Object>emptyMap());
        if (mWidget != null) {
            addView(mWidget);
        }
    }

    public WidgetView getWidget() {
        return mWidget;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        if (mWidget != null) {
            // The rect starts at 0,0 in the container's own coordinates, so the widget covers it
            // exactly wherever the container sits.
            mWidget.extended().setRect(new Rect(0, 0, width, height));
        }
    }

    @Override
    public boolean release() {
        if (mWidget != null) {
            mWidget.release();
            // Cleared before super.release, so later layout passes and getWidget see no released
            // widget.
            mWidget = null;
        }
        return super.release();
    }
}
