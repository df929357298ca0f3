/*
 * Turns touches on a ZoomView into a supplementary matrix of uniform scale and translation, which
 * the view concatenates before drawing its image. Pinch, double tap, drag and fling each end in a
 * postScale or postTranslate followed by apply, which re-centres or clamps the image and
 * invalidates the view. The fitted rectangle is recomputed from the view and drawable sizes on
 * each call. While zoomed, the view asks its parent not to intercept touches, and releases it at
 * an edge or when unzoomed.
 */
package com.evdarix.lib.pdfreader.ui.zoom.view;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.OverScroller;

/**
 * Zoom and pan state of a ZoomView, and the gestures that change it.
 * <p/>
 * The image is first fitted in the view (centered, aspect kept): the offsets describe that fitted
 * rectangle at scale 1. The supplementary matrix (uniform scale and translation) maps those
 * unzoomed view coordinates to the coordinates on screen.
 */
public class ZoomViewAttacher {

    /**
     * Milliseconds of an animated zoom.
     */
    private static final long ZOOM_DURATION = 200;

    private final ZoomView mView;
    private final Matrix mSuppMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final OverScroller mScroller;

    /**
     * Pinch bounds and the double tap stops, taken in order: with the defaults a double tap goes
     * 1, 1.75, 3, then back to 1.
     */
    private float mMinScale = 1f;
    private float mMediumScale = 1.75f;
    private float mMaxScale = 3f;

    /**
     * Running animated zoom, cancelled by a new zoomTo or a new touch.
     */
    private ValueAnimator mZoomAnimation;

    public ZoomViewAttacher(ZoomView view) {
        mView = view;
        mScroller = new OverScroller(view.getContext());

        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // At scale 2, a pinch factor of 2 targets 4, which is clamped to 3, so the matrix
                // is scaled by 1.5 around the focus.
                float scale = Math.max(mMinScale, Math.min(mMaxScale, getScale() * detector.getScaleFactor()));
                scaleBy(scale / getScale(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Also ends a running fling's frame loop.
                mScroller.forceFinished(true);
                // The pager keeps the gesture unless the page is zoomed in
                requestDisallowIntercept(getScale() > mMinScale);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                if (scale < mMediumScale) {
                    zoomTo(mMediumScale, e.getX(), e.getY(), true);
                } else if (scale < mMaxScale) {
                    zoomTo(mMaxScale, e.getX(), e.getY(), true);
                } else {
                    zoomTo(mMinScale, e.getX(), e.getY(), true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No panning during a pinch.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // Distances are previous minus current position, so the content moves by their
                // negation to follow the finger.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                apply();

                // At an edge (or unzoomed), the pager may take the gesture over
                RectF rect = getDisplayRect();
                // Half-pixel tolerance absorbs float error after apply snapped the edge to the
                // border. A negative distanceX moves the finger right, towards an already reached
                // left edge.
                boolean leftEdge = rect.left >= -0.5f;
                boolean rightEdge = rect.right <= mView.getWidth() + 0.5f;
                if (getScale() <= mMinScale || (leftEdge && distanceX < 0) || (rightEdge && distanceX > 0)) {
                    requestDisallowIntercept(false);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Unzoomed, the fling is left to the parent.
                if (getScale() <= mMinScale) {
                    return false;
                }
                RectF rect = getDisplayRect();
                // Left and top may range from view size minus image size up to 0, keeping the
                // edges outside the view; where the image fits, the range is 0 to 0.
                int minX = Math.round(Math.min(0, mView.getWidth() - rect.width()));
                int minY = Math.round(Math.min(0, mView.getHeight() - rect.height()));
                mScroller.fling(Math.round(rect.left), Math.round(rect.top), Math.round(velocityX), Math.round(velocityY), minX, 0, minY, 0);
                mView.postOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the matrix by the gap between the scroller position and the
                        // current rect, reposting until the scroller finishes or onDown stops it.
                        if (mScroller.computeScrollOffset()) {
                            RectF current = getDisplayRect();
                            mSuppMatrix.postTranslate(mScroller.getCurrX() - current.left, mScroller.getCurrY() - current.top);
                            apply();
                            mView.postOnAnimation(this);
                        }
                    }
                });
                return true;
            }
        });
    }

    public Matrix getSuppMatrix() {
        return mSuppMatrix;
    }

    /**
     * Left of the fitted image at scale 1.
     */
    public float getOffsetX() {
        // Example: a 1000 x 800 view and a 500 x 500 image fit at 1.6 to 800 x 800, so the offsets
        // are 100 and 0 and the offset width is -200.
        return (mView.getWidth() - getFittedWidth()) / 2f;
    }

    /**
     * Top of the fitted image at scale 1.
     */
    public float getOffsetY() {
        return (mView.getHeight() - getFittedHeight()) / 2f;
    }

    /**
     * Fitted image width less the view width (0 or negative).
     */
    public float getOffsetWidth() {
        return getFittedWidth() - mView.getWidth();
    }

    /**
     * Fitted image height less the view height (0 or negative).
     */
    public float getOffsetHeight() {
        return getFittedHeight() - mView.getHeight();
    }

    public void setMinimumScale(float minimumScale) {
        mMinScale = minimumScale;
    }

    public void setMediumScale(float mediumScale) {
        mMediumScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        mMaxScale = maximumScale;
    }

    public float getScale() {
        // Only uniform scales and translations are applied, so the x scale entry is the zoom.
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    public void setScale(float scale, boolean animate) {
        zoomTo(scale, mView.getWidth() / 2f, mView.getHeight() / 2f, animate);
    }

    /**
     * Keeps the zoom and pan within bounds after the image or the view size changed.
     */
    public void update() {
        apply();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Not consumed without a drawable, so the parent can handle it.
        if (mView.getDrawable() == null) {
            return false;
        }
        // A new touch stops an animated zoom.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mZoomAnimation != null) {
            mZoomAnimation.cancel();
        }
        // The scale detector sees each event first, so isInProgress is current when onScroll runs.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(final float scale, final float focusX, final float focusY, boolean animate) {
        if (mZoomAnimation != null) {
            mZoomAnimation.cancel();
            mZoomAnimation = null;
        }
        if (!animate) {
            scaleBy(scale / getScale(), focusX, focusY);
            return;
        }
        mZoomAnimation = ValueAnimator.ofFloat(getScale(), scale);
        mZoomAnimation.setDuration(ZOOM_DURATION);
        mZoomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Dividing the animated value by the current scale makes the matrix land on it
                // each frame; apply only translates, so it never disturbs the scale.
                scaleBy((float) animation.getAnimatedValue() / getScale(), focusX, focusY);
            }
        });
        mZoomAnimation.start();
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        // Scaling about the focus keeps that screen point, such as the pinch centre or the tapped
        // point, fixed.
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /**
     * Centers the image on an axis where it is smaller than the view, otherwise keeps its edges
     * outside the view, then redraws.
     */
    private void apply() {
        RectF rect = getDisplayRect();
        float width = mView.getWidth();
        float height = mView.getHeight();
        float dx = 0;
        float dy = 0;

        // With a 1000 px wide view: a rect 800 wide at left 50 gets dx 50 and sits at 100; a wider
        // rect at left 20 gets dx -20; one ending at 900 gets dx 100.
        if (rect.width() <= width) {
            dx = (width - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }

        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }

        mSuppMatrix.postTranslate(dx, dy);
        mView.invalidate();
    }

    /**
     * The fitted image rectangle as shown on screen.
     */
    private RectF getDisplayRect() {
        RectF rect = new RectF(getOffsetX(), getOffsetY(), getOffsetX() + getFittedWidth(), getOffsetY() + getFittedHeight());
        mSuppMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Scale fitting the image in the view, or 0 when the image has no size.
     */
    private float getFittedScale() {
        Drawable drawable = mView.getDrawable();
        // 0 marks an image without a usable size; the fitted size then falls back to the view's.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return 0;
        }
        return Math.min(mView.getWidth() / (float) drawable.getIntrinsicWidth(), mView.getHeight() / (float) drawable.getIntrinsicHeight());
    }

    private float getFittedWidth() {
        float scale = getFittedScale();
        return scale == 0 ? mView.getWidth() : mView.getDrawable().getIntrinsicWidth() * scale;
    }

    private float getFittedHeight() {
        float scale = getFittedScale();
        return scale == 0 ? mView.getHeight() : mView.getDrawable().getIntrinsicHeight() * scale;
    }

    private void requestDisallowIntercept(boolean disallow) {
        // Null while the view is detached.
        ViewParent parent = mView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
