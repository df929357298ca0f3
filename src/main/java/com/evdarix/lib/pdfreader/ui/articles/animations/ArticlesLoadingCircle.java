/*
 * Draws a loading indicator, anchored at a touch point, on a caller's Canvas in three timed
 * phases. First a filled disc grows in, then a white arc sweeps once around it, then the disc
 * widens (or, when failing, shrinks) while both paints fade out. setPosition stamps the phase
 * deadlines from the current wall-clock time, and onDraw works out each phase's progress from that
 * clock rather than from animator values. startLoading or startFailing sets the mode and starts a
 * ValueAnimator whose only job is to call the host's invalidate callback on every frame. onDraw
 * switches the circle off when the last phase ends, and the next frame stops the animator.
 */
package com.evdarix.lib.pdfreader.ui.articles.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.evdarix.lib.pdfreader.utils.general.Device;

public class ArticlesLoadingCircle
{
	private static final String TAG = ArticlesLoadingCircle.class.getSimpleName();

	// Private constants
	// -----------------
	private static final int START_ALPHA_BACKGROUND = 130;

	private static final int START_ALPHA_FOREGROUND = 255;

	private static final float ARC_SIZE_PERCENT = 0.820f;

	private static final long GROW_SIZE_DURATION = 200;

	private static final long PROGRESS_DURATION = 500;

	private static final long EXPAND_DURATION = 300;

	// Private members
	// ---------------
	private int				mSize;
	/**
	 * Centre of the circle in canvas coordinates.
	 */
	private float			mXPos, mYPos;

	private boolean			mEnabled;
	private boolean			mNothingToLoad			= false;

	/**
	 * Phase deadlines in System.currentTimeMillis milliseconds: grow runs from mDownTime to
	 * mEndGrowSizeTime, progress runs to mEndProgressTime, and expand runs to mEndExpandTime.
	 */
	private long			mDownTime;
	private long			mEndGrowSizeTime;
	private long			mEndProgressTime;
	private long			mEndExpandTime;

	private Paint			mArcPaintBackground;
	private Paint			mArcPaintForeground;
	private RectF			mDrawingRect;
	private Rect			mInvalidateRect;
	private ValueAnimator	mInvalidateAnimation	= null;
	private Runnable		mInvalidateRunnable		= null;
	private Runnable		mLoadedRunnable			= null;
	private Handler			mHandler;

	// Construction
	// ============

	public ArticlesLoadingCircle()
	{
		// 8dp converted to pixels, e.g. 16 px at density 2.
		final int colorStroke = Math.round(8 * Device.getMetrics().density);

		mDrawingRect = new RectF();
		mInvalidateRect = new Rect();
		// Full-grown radius of the disc, 80dp, e.g. 160 px at density 2.
		mSize = Math.round(80 * Device.getMetrics().density);

		mArcPaintBackground = new Paint()
		{
			{
				setDither(true);
				setStyle(Style.FILL);
				setAntiAlias(true);
			}
		};
		mArcPaintBackground.setColor(0xFF646363);
		mArcPaintBackground.setAlpha(START_ALPHA_BACKGROUND);
		mArcPaintBackground.setStrokeWidth(colorStroke);

		mArcPaintForeground = new Paint()
		{
			{
				setDither(true);
				setStyle(Style.STROKE);
				setStrokeCap(Cap.BUTT);
				setStrokeJoin(Join.BEVEL);
				setAntiAlias(true);
			}
		};
		mArcPaintForeground.setColor(0xFFFFFFFF);
		mArcPaintForeground.setStrokeWidth(colorStroke);

		mHandler = new Handler(Looper.getMainLooper());
	}

	// Public queries
	// ==============

	public boolean isRunning()
	{
		return mEnabled;
	}

	// Public actions
	// ==============

	public void startLoading(final Runnable invalidateRunnable, final Runnable loadedRunnable)
	{
		configure(true, false, invalidateRunnable, loadedRunnable);
	}

	public void startFailing(final Runnable invalidateRunnable)
	{
		configure(true, true, invalidateRunnable, null);
	}

	public void cancel()
	{
		configure(false, false, null, null);
	}

	private void configure(final boolean enabled, final boolean nothingToLoad, final Runnable invalidateRunnable, final Runnable loadedRunnable)
	{
		// Any running animator is torn down below, so a new call replaces the old callbacks
		// instead of leaving two animators running; cancel passes no invalidate callback, so no
		// animator is created and onDraw draws nothing.
		mEnabled = enabled;
		mNothingToLoad = nothingToLoad;

		stopInvalidateAnimation();

		mInvalidateRunnable = invalidateRunnable;
		mLoadedRunnable = loadedRunnable;
		ValueAnimator animation = null;

		if (invalidateRunnable != null)
		{
			animation = ValueAnimator.ofFloat(0f, 1f).clone();
			// 2000 ms outlasts the 1000 ms that the three phases take (200 + 500 + 300), so onDraw
			// normally disables the circle before the animator ends.
			animation.setDuration(2000);
			animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					invalidateRunnable.run();

					// Once onDraw has finished the last phase and cleared mEnabled, the next frame
					// tears the animator down.
					if (!mEnabled)
					{
						stopInvalidateAnimation();
					}
				}
			});
			animation.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{
					// nothing
				}
				
				@Override
				public void onAnimationRepeat(Animator animator)
				{
					// nothing
				}
				
				@Override
				public void onAnimationEnd(Animator animator)
				{
					// Keeps a replaced animator that ends late from stopping the current one.
					if (animator == mInvalidateAnimation)
					{
						stopInvalidateAnimation();
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animator)
				{
					invalidateRunnable.run();
				}
			});
		}

		if (mEnabled)
		{
			// Alpha is reset because a previous run may have left both paints faded to zero.
			mArcPaintBackground.setAlpha(START_ALPHA_BACKGROUND);
			mArcPaintForeground.setAlpha(START_ALPHA_FOREGROUND);
		}
		mInvalidateAnimation = animation;

		if (mInvalidateAnimation != null)
		{
			mInvalidateAnimation.start();
		}
	}

	private void stopInvalidateAnimation()
	{
		if (mInvalidateAnimation != null)
		{
			// Runs the invalidate callback once more so the host redraws after the frames stop;
			// listeners are removed before cancel so onAnimationCancel and onAnimationEnd do not
			// call back into this object.
			if (mInvalidateRunnable != null)
			{
				mInvalidateRunnable.run();
			}
			mInvalidateRunnable = null;

			final ValueAnimator animation = mInvalidateAnimation;
			mInvalidateAnimation = null;

			animation.removeAllListeners();
			animation.removeAllUpdateListeners();
			animation.cancel();
		}
	}

	public void onDraw(final Canvas canvas)
	{
		if (mEnabled)
		{
			final double currentTime = System.currentTimeMillis();
			// Each percent is clamped to [0, 1], and only growth is eased: 100 ms after the touch
			// x is 0.5 and easeOutQuad gives 0.75. In failing mode the progress phase has zero
			// length, but percentProgress is only read together with !mNothingToLoad.
			final float percentGrowSize = easeOutQuad((float) Math.min(1d, Math.max(0d, (currentTime - mDownTime) / (double) (mEndGrowSizeTime - mDownTime))));
			final float percentProgress = (float) Math.min(1d, Math.max(0d, (currentTime - mEndGrowSizeTime) / (double) (mEndProgressTime - mEndGrowSizeTime)));
			final float percentExpand = (float) Math.min(1d, Math.max(0d, (currentTime - mEndProgressTime) / (double) (mEndExpandTime - mEndProgressTime)));
			// The radius grows to mSize, then adds or subtracts mSize * percentExpand: with mSize
			// 160 and expand 0.5 it is 240 when loading and 80 when failing.
			final int computedSize = Math.round(mSize * (percentGrowSize + (mNothingToLoad ? -1f * percentExpand : +1f * percentExpand)));

			updateDrawingRect(computedSize);

			if (percentGrowSize < 1f)
			{
				mArcPaintForeground.setAlpha(START_ALPHA_FOREGROUND);
				mArcPaintBackground.setAlpha(START_ALPHA_BACKGROUND);
			}
			else
			{
				if (percentProgress < 1f && !mNothingToLoad)
				{
					mArcPaintForeground.setAlpha(START_ALPHA_FOREGROUND);
					mArcPaintBackground.setAlpha(START_ALPHA_BACKGROUND);
				}
				else
				{
					if (percentExpand < 1f)
					{
						// The loaded callback is taken and cleared on the first expand-phase
						// frame, so it is posted once, 50 ms later on the main looper.
						final Runnable runnable = mLoadedRunnable;
						if (runnable != null)
						{
							mLoadedRunnable = null;
							mHandler.postDelayed(runnable, 50);
						}

						// Linear fade over the expand phase; at 0.5 the foreground alpha is
						// round(255 - 127.5) = 128.
						mArcPaintForeground.setAlpha(Math.round(START_ALPHA_FOREGROUND - START_ALPHA_FOREGROUND * percentExpand));
						mArcPaintBackground.setAlpha(Math.round(START_ALPHA_BACKGROUND - START_ALPHA_BACKGROUND * percentExpand));
					}
					else
					{
						mEnabled = false;
					}
				}
			}

			canvas.drawCircle(mXPos, mYPos, computedSize, mArcPaintBackground);

			if (percentProgress > 0f && !mNothingToLoad)
			{
				// The sweep starts at 270 degrees (the top of the circle) and runs clockwise in
				// proportion to progress.
				canvas.drawArc(mDrawingRect, 270, 360 * percentProgress, false, mArcPaintForeground);
			}
		}
	}

	private void updateDrawingRect(final int size)
	{
		// The arc radius is 82% of the disc radius; at the full 80dp disc it is about 66dp.
		final int arcSize = Math.round(size * ARC_SIZE_PERCENT);

		final float top = mYPos - arcSize;
		final float left = mXPos - arcSize;
		mDrawingRect.set(left, top, left + arcSize * 2, top + arcSize * 2);
		mDrawingRect.roundOut(mInvalidateRect);
	}

	public void setPositionFromEvent(final MotionEvent event)
	{
		setPosition(MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0));
	}

	public void setPosition(final float xPos, final float yPos)
	{
		mDownTime = System.currentTimeMillis();
		mEndGrowSizeTime = mDownTime + GROW_SIZE_DURATION;
		// Reads mNothingToLoad, so startFailing must be called before setPosition for the progress
		// phase to be skipped; otherwise the failing circle pauses 500 ms before shrinking.
		mEndProgressTime = (mNothingToLoad ? mEndGrowSizeTime : mEndGrowSizeTime + PROGRESS_DURATION);
		mEndExpandTime = mEndProgressTime + EXPAND_DURATION;
		mXPos = xPos;
		mYPos = yPos;

		updateDrawingRect(mSize);
	}

	// Private static helpers
	// ======================

	private static float easeOutQuad(float x)
	{
		// Quadratic ease-out: f(0) = 0, f(0.5) = 0.75, f(1) = 1, so it moves fast at first and
		// then slows.
		return -1f * x * (x - 2f);
	}

}
