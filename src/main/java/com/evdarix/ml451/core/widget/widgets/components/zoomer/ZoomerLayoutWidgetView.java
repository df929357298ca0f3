/*
 * Hosts one child widget and scales and pans it with touch gestures: a pinch scales around the
 * fingers' focus, a double tap toggles between 1 and the maximum, and a drag pans only while
 * zoomed. Each gesture updates mScale and the translations, and applyTransform clamps them and
 * copies them onto the child's view properties. A static set records which instances are zoomed,
 * for hasZoomedContent.
 */
package com.evdarix.ml451.core.widget.widgets.components.zoomer;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows its "source" widget and lets the user zoom into it: pinch to zoom (up to "max", 3 by
 * default), drag to pan while zoomed, double tap to zoom in to "max" or back out. While any
 * zoomer is zoomed in, scrollers stop paging.
 */
public class ZoomerLayoutWidgetView extends SubwidgetLayoutWidgetView {

    /**
     * Weak keys let a view that was never released still be collected; every access locks the set
     * because all instances share it.
     */
    private static final Set<ZoomerLayoutWidgetView> sZoomed = Collections.newSetFromMap(new WeakHashMap<ZoomerLayoutWidgetView, Boolean>());

    private WidgetView mContent;
    /**
     * Never below 1 after zoom or applyTransform, so the division in zoom never divides by zero.
     */
    private float mScale = 1;
    private float mTranslationX = 0;
    private float mTranslationY = 0;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomerLayoutWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions,
                                  RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // At any scale above 1 a double tap returns to 1; at 1 it zooms to the maximum
                // around the tapped point.
                zoom(mScale > 1 ? 1 : getMaxScale(), event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so
                // subtracting them moves the content with the finger; unzoomed drags are left
                // unhandled.
                if (mScale > 1) {
                    mTranslationX -= distanceX;
                    mTranslationY -= distanceY;
                    applyTransform();
                    return true;
                }
                return false;
            }
        });
    }

    public static boolean hasZoomedContent() {
        synchronized (sZoomed) {
            return !sZoomed.isEmpty();
        }
    }

    private float getMaxScale() {
        Object max = mParams == null ? null : mParams.get("max");
        // The "max" param is floored at 1, so for example 0.5 turns zooming off; without the param
        // the maximum is 3.
        return max != null ? Math.max(1, Numbers.asFloat(max)) : 3;
    }

    /** Zooms to scale (kept within 1 and max) around the point x, y of this view. */
    private void zoom(float scale, float x, float y) {
        float newScale = Math.max(1, Math.min(getMaxScale(), scale));
        // keep the content point under (x, y) in place
        mTranslationX = x - (x - mTranslationX) * newScale / mScale;
        mTranslationY = y - (y - mTranslationY) * newScale / mScale;
        mScale = newScale;
        applyTransform();
    }

    private void applyTransform() {
        if (mScale <= 1) {
            mScale = 1;
            mTranslationX = 0;
            mTranslationY = 0;
        } else {
            // the content always covers the view
            mTranslationX = Math.max(getWidth() * (1 - mScale), Math.min(0, mTranslationX));
            mTranslationY = Math.max(getHeight() * (1 - mScale), Math.min(0, mTranslationY));
        }
        synchronized (sZoomed) {
            if (mScale > 1) sZoomed.add(this);
            else sZoomed.remove(this);
        }
        if (mContent != null) {
            mContent.setPivotX(0);
            mContent.setPivotY(0);
            mContent.setScaleX(mScale);
            mContent.setScaleY(mScale);
            mContent.setTranslationX(mTranslationX);
            mContent.setTranslationY(mTranslationY);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking touches when zoomed or when two fingers are down routes pinches and pans here
        // instead of to the child; otherwise the parent's decision stands.
        return mScale > 1 || event.getPointerCount() > 1 || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view, which both detectors
        // need.
        return true;
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);
        // Asks for a new layout so that layoutSubviews rebuilds the child with the new params.
        requestLayout();
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        if (mParams == null) {
            return;
        }
        WidgetView widget = getWidgetAtIndex(0, mContent, new FrameLayout.LayoutParams(width, height), null);
        // When a different widget comes back, the old one is released and removed before the new
        // one is added.
        if (widget != mContent) {
            if (mContent != null) {
                mContent.release();
                removeView(mContent);
            }
            mContent = widget;
            if (widget != null) {
                addView(widget);
            }
        }
        if (mContent != null) {
            mContent.extended().setRect(new Rect(0, 0, width, height));
            // Reapplied after sizing so the clamp uses the new width and height.
            applyTransform();
        }
    }

    @Override
    public boolean release() {
        synchronized (sZoomed) {
            // Dropping this view keeps hasZoomedContent from counting a released zoomer.
            sZoomed.remove(this);
        }
        if (mContent != null) {
            mContent.release();
            mContent = null;
        }
        return super.release();
    }
}
