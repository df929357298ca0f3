/*
 * Chained setters collect x, y, width, height and duration targets; start then reads the view's
 * current values and drives one ValueAnimator from 0 to 1 with accelerate-decelerate easing,
 * setting position and layout size from the eased fraction on each frame. Targets are read when
 * start runs, so later setter calls affect only later starts.
 */
package com.evdarix.ml451.v2.core.animations;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Animates a view's position and layout size together, from the values it has when started to
 * the targets given. A target left unset keeps its current value.
 */
public class ViewAnimator {

    private final View mView;
    private Float mX = null;
    private Float mY = null;
    private Integer mWidth = null;
    private Integer mHeight = null;
    private long mDuration = 400;

    public ViewAnimator(View view) {
        mView = view;
    }

    public ViewAnimator x(float x) {
        mX = x;
        return this;
    }

    public ViewAnimator y(float y) {
        mY = y;
        return this;
    }

    public ViewAnimator width(int width) {
        mWidth = width;
        return this;
    }

    public ViewAnimator height(int height) {
        mHeight = height;
        return this;
    }

    public ViewAnimator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public void start() {
        final float fromX = mView.getX();
        final float fromY = mView.getY();
        final float toX = mX != null ? mX : fromX;
        final float toY = mY != null ? mY : fromY;
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        // Layout sizes below 0 are MATCH_PARENT or WRAP_CONTENT, so the measured pixel size is
        // used as the start instead.
        final int fromWidth = params != null && params.width >= 0 ? params.width : mView.getWidth();
        final int fromHeight = params != null && params.height >= 0 ? params.height : mView.getHeight();
        final int toWidth = mWidth != null ? mWidth : fromWidth;
        final int toHeight = mHeight != null ? mHeight : fromHeight;

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(mDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float f = (Float) valueAnimator.getAnimatedValue();
                // With f as the eased fraction, an x going from 0 to 100 sits at 50 when f is 0.5.
                mView.setX(fromX + (toX - fromX) * f);
                mView.setY(fromY + (toY - fromY) * f);
                ViewGroup.LayoutParams lp = mView.getLayoutParams();
                // Layout is changed only when a size target is set; then both dimensions are
                // written in pixels, so an untouched MATCH_PARENT dimension becomes its starting
                // pixel size.
                if (lp != null && (mWidth != null || mHeight != null)) {
                    lp.width = Math.round(fromWidth + (toWidth - fromWidth) * f);
                    lp.height = Math.round(fromHeight + (toHeight - fromHeight) * f);
                    mView.setLayoutParams(lp);
                }
            }
        });
        animator.start();
    }
}
