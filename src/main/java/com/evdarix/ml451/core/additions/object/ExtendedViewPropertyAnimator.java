/*
 * Builder-style animator: each setter records a target and returns this, and start() captures the
 * current frame and alpha, then drives one 0-to-1 ValueAnimator. Its fraction goes to apply(),
 * which moves each target that was set in linear steps. The targets live in fields that apply()
 * reads on every frame, and the release flag is checked when the animation ends.
 */
package com.evdarix.ml451.core.additions.object;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Animates the frame of an ExtendedView (x, y, width, height through extended()) and its alpha,
 * from the current values to the ones set, optionally releasing the view at the end.
 */
public class ExtendedViewPropertyAnimator {

	private final ExtendedView mView;
	private long mDuration = 300;
	/**
	 * A null target leaves that property as it is, so only the properties whose setters were
	 * called move.
	 */
	private Float mX;
	private Float mY;
	private Integer mWidth;
	private Integer mHeight;
	private Float mAlpha;
	private boolean mRelease = false;

	public ExtendedViewPropertyAnimator(ExtendedView view) {
		mView = view;
	}

	public ExtendedViewPropertyAnimator setDuration(long duration) {
		mDuration = duration;
		return this;
	}

	public ExtendedViewPropertyAnimator x(float x) {
		mX = x;
		return this;
	}

	public ExtendedViewPropertyAnimator y(float y) {
		mY = y;
		return this;
	}

	public ExtendedViewPropertyAnimator width(int width) {
		mWidth = width;
		return this;
	}

	public ExtendedViewPropertyAnimator height(int height) {
		mHeight = height;
		return this;
	}

	public ExtendedViewPropertyAnimator alpha(float alpha) {
		mAlpha = alpha;
		return this;
	}

	/** Releases (and removes) the view once the animation ends. */
	public ExtendedViewPropertyAnimator release() {
		mRelease = true;
		return this;
	}

	/**
	 * The start values are read here, not in the constructor, so the view's frame at the moment of
	 * start() is the origin.
	 */
	public void start() {
		final ExtendedView.ExtendedViewMethods methods = mView.extended();
		final float fromX = methods.getX();
		final float fromY = methods.getY();
		final int fromWidth = methods.getWidth();
		final int fromHeight = methods.getHeight();
		final float fromAlpha = mView.getAlpha();
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(mDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				apply(methods, animation.getAnimatedFraction(), fromX, fromY, fromWidth, fromHeight, fromAlpha);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Applying fraction 1 makes the end values exact even when the last frame's
				// fraction fell short; on cancel, onAnimationEnd still runs, so the view jumps to
				// its targets.
				apply(methods, 1f, fromX, fromY, fromWidth, fromHeight, fromAlpha);
				if (mRelease) {
					mView.removeFromParent();
					mView.release();
				}
			}
		});
		animator.start();
	}

	private void apply(ExtendedView.ExtendedViewMethods methods, float f, float fromX, float fromY, int fromWidth, int fromHeight, float fromAlpha) {
		if (mX != null) methods.setX(fromX + (mX - fromX) * f);
		if (mY != null) methods.setY(fromY + (mY - fromY) * f);
		// Example: fromWidth 100, target 151 and f 0.5 give 125.5, rounded to 126.
		if (mWidth != null) methods.setWidth(Math.round(fromWidth + (mWidth - fromWidth) * f));
		if (mHeight != null) methods.setHeight(Math.round(fromHeight + (mHeight - fromHeight) * f));
		if (mAlpha != null) mView.setAlpha(fromAlpha + (mAlpha - fromAlpha) * f);
		// Only size changes trigger a new layout pass; position and alpha are set directly.
		if (mWidth != null || mHeight != null) mView.requestLayout();
	}
}
