package com.evdarix.ml451.core.widget.utilities.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.WidgetView;

/**
 * A dimmed full-size overlay over the root layout holding one widget; it swallows the touches
 * meant for what lies below until dismissed.
 */
public class ModalView extends ExtendedView {

    private WidgetView mContent;

    public ModalView(Context context, WidgetView content) {
        super(context, new FrameLayout.LayoutParams(0, 0), false);
        setBackgroundColor(Colors.asColor("rgba(0,0,0,0.4)"));
        mContent = content;
        if (content != null) {
            addView(content);
        }
    }

    public WidgetView getContent() {
        return mContent;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        if (mContent != null) {
            mContent.extended().setRect(new Rect(0, 0, width, height));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /** Removes the overlay and releases its widget. */
    public void dismiss() {
        removeFromParent();
        if (mContent != null) {
            mContent.release();
            mContent = null;
        }
        release();
    }
}
