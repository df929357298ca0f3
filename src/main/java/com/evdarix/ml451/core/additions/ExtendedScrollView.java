/*
 * Scrolls a set of adapter-supplied item views along one axis and keeps child views only for items
 * near the visible window. The adapter gives one Rect per item for the container's bounds. Those
 * rects set the content width and height, and they are sorted into 200-pixel zones, so the items
 * near the scroll position come from a range of zones rather than from a scan of the whole list.
 * onInterceptTouchEvent and onTouchEvent decide when a drag starts and move the content through
 * scrollTo, which damps or clamps movement past the ends. On release the content snaps to a page,
 * flings, or settles back within bounds, using a Scroller that computeScroll advances each frame.
 * While the view is idle, a timer fires every 200 ms and posts work to the creating thread that
 * recomputes page, item, progression and visible items; scrollerInit must be called before touch,
 * computeScroll or layoutSubviews do anything, and release stops the timer and frees the items.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.evdarix.ml451.core.additions.object.ExtendedView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Kind of special ViewGroup that should take care of only laying out one
 * set of views
 * (horiz or vert). Supposed to be more efficient than the regular ViewPager
 * though,
 * since it only lays out visible views.
 *
 * @see ExtendedScrollViewAdapter
 */
public class ExtendedScrollView extends ExtendedView {
    /**
     * Scaled by screen density into mScrollerCloseEnough. If a touch lands during a settle with
     * more than that distance still to travel, the finger catches the animation instead of letting
     * it finish.
     */
    private static final int CLOSE_ENOUGH = 2;
    /**
     * Marks that no pointer is tracked. Up and cancel set it, and the intercept MOVE handler
     * checks it to skip gestures whose down event it never recorded.
     */
    private static final int INVALID_POINTER = -1;
    /**
     * Upper bound, in milliseconds, on every duration that smoothScrollTo computes.
     */
    private static final int MAX_SETTLE_DURATION = 600;
    /**
     * Scaled by density into mScrollerFlingDistance in scrollerInitTouchAssets.
     */
    private static final int MIN_DISTANCE_FOR_FLING = 25;
    /**
     * Scaled by density into mScrollerMinimumVelocity; with density 2.0 it becomes 800 px/s.
     */
    private static final int MIN_FLING_VELOCITY = 400;
    /**
     * Values held in mScrollerScrollState. The periodic timer update runs only in
     * SCROLL_STATE_IDLE, so visible items are not recomputed by the timer while a drag or a settle
     * is in progress.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTLING = 2;
    // Size in pixels of the zones used to index the item rects.
    private static final int ZONE_SIZE = 200;

    /**
     * Adapter indices of the items that currently hold a child view. scrollerUpdateVisibleItems
     * replaces the whole set, scrollerDetachItems clears it, and release sets it to null.
     */
    protected Set<Integer> mScrollerVisibleItems;
    /**
     * The same indices in ascending order. scrollerRetrieveCurrentItemNumber stops at the first
     * match, so it needs this order. The field is null until the first visibility pass and again
     * after a detach.
     */
    protected List<Integer> mScrollerVisibleItemsSorted;
    /**
     * One rect per adapter item, in content coordinates, as returned by getRects for the container
     * bounds. Index i here matches index i in mScrollerItems.
     */
    protected Rect[] mScrollerRects;
    /**
     * For each ZONE_SIZE slice along the scroll axis, the indices of the rects that reach into it.
     * For example, a horizontal rect spanning 150 to 450 is listed in zones 0, 1 and 2.
     */
    protected List<Set<Integer>> mScrollerRectsByZone;
    /**
     * Child views by adapter index, with null in the slots of items outside the preload window.
     * The length equals the adapter count when the size is positive, and 0 otherwise.
     */
    protected ExtendedView[] mScrollerItems;
    /**
     * Gap in pixels added to the container size whenever pages are converted to scroll offsets or
     * counted.
     */
    protected int mScrollerSpacing;
    /**
     * Largest right edge over all rects, computed by scrollerComputeContentWidthAndHeight. It and
     * the height below bound scrolling and drive the page count.
     */
    protected int mScrollerContentWidth;
    protected int mScrollerContentHeight;
    protected ExtendedScrollViewAdapter mScrollerAdapter;
    protected ExtendedScrollViewListener mScrollerListener;
    /**
     * Size last handled by layoutSubviews; a different size makes it rebuild the rects.
     * scrollerReset sets both to 0 so that the next layout rebuilds them anyway.
     */
    protected int mScrollerLastWidth = 0;
    protected int mScrollerLastHeight = 0;
    /**
     * Last clamped scroll offset that scrollerUpdateFromScroll acted on. The value -1 cannot match
     * a clamped offset of 0 or more, so the next update refreshes the visible items.
     */
    protected int mScrollerLastScrollValue = -1;
    /**
     * First and last zone indices used by the last visibility pass. If the new range equals them,
     * the pass ends early; -1 forces a full pass.
     */
    protected int mScrollerFirstVisibleZone = -1;
    protected int mScrollerLastVisibleZone = -1;
    /**
     * Guard for scrollerUpdateVisibleItems. That method adds views and requests layout, so the
     * guard stops a nested call made during an update from running at the same time.
     */
    protected boolean mScrollerIsUpdatingVisibleItems = false;
    /**
     * Multiple of the container size that is preloaded on each side of the visible window. For
     * example, with width 1000, amplitude 1 and scroll 2000, zones 5 through 20 are treated as
     * visible.
     */
    protected float mScrollerPreloadAmplitude = 1;
    /**
     * Scroll position as a fraction from 0 to 1 of the page-based scroll range, recomputed by
     * scrollerUpdateCurrentPageAndItem.
     */
    protected float mScrollerProgression = 0;
    /**
     * Page index from the floor of the progression times (pages - 1); reported to the listener.
     */
    protected int mScrollerCurrentPage = 0;
    /**
     * Index of the first visible item whose midpoint is at or past the scroll offset.
     */
    protected int mScrollerCurrentItem = 0;
    /**
     * Page index from rounding instead of flooring. Snap mode uses it to settle on the nearest
     * page; an intercepted down event records it as the page where the gesture started.
     */
    protected int mScrollerCurrentPageForSnap = 0;
    /**
     * Number of pages: the content length divided by (container size + spacing), rounded up, with
     * a minimum of 1.
     */
    protected int mScrollerNumberOfPages = 1;
    /**
     * Values last sent to the listener; -1 makes sure the first computed position is reported.
     */
    protected int mScrollerLastCurrentPage = -1;
    protected int mScrollerLastCurrentItem = -1;
    protected int mScrollerLastNumberOfPages = -1;
    /**
     * Set by scrollerReloadVisibleItemsFromAdapterOnNextLayout. The next full visibility pass asks
     * the adapter again for items that stay visible, then clears the flag.
     */
    protected boolean mScrollerShouldReloadVisibleItemsFromAdapter = false;
    /**
     * Background timer behind the periodic idle update. release cancels it and sets it to null.
     */
    private Timer mScrollerTimer = new Timer();
    /**
     * Created on the thread that constructs this view, so work posted from the timer thread runs
     * on that thread's looper.
     */
    private Handler mScrollerHandler = new Handler();
    private boolean mScrollerIsVertical;
    /**
     * In snap mode, lifting the finger settles on a page boundary instead of doing a free fling.
     */
    private boolean mScrollerSnap = false;
    /**
     * When true, scrollTo lets the content move past its ends at a quarter of the finger's
     * movement. When false, it clamps at the ends.
     */
    private boolean mScrollerBounces = true;
    /**
     * Set the first time onLayout finds the zone index built. Until then, scrollerMoveToPageIndex
     * only stores the requested page.
     */
    private boolean mScrollerIsLayoutReady = false;
    /**
     * Page requested before layout was ready, or -1 if none. While it is 0 or more, listener
     * notifications are held back.
     */
    private int mScrollerStartPage = -1;
    private Runnable mScrollerMoveToPageRunnable = null;
    /**
     * Set once by scrollerInit. Touch handling, computeScroll and layoutSubviews do nothing while
     * it is false.
     */
    private boolean mInit = false;
    private int mScrollerScrollState = SCROLL_STATE_IDLE;
    /**
     * True once a gesture counts as a scroll drag. It is cleared on up, cancel and
     * scrollerEndDrag.
     */
    private boolean mScrollerIsBeingDragged;
    /**
     * Set when the gesture moved mainly across the scroll axis, or when a child under the finger
     * can scroll. It makes the intercept pass give up for the rest of the gesture.
     */
    private boolean mScrollerIsUnableToDrag;
    /**
     * Paging touch slop from ViewConfiguration: how far a finger must move before a drag can
     * start.
     */
    private int mScrollerTouchSlop;
    /**
     * Down position of the gesture. A drag start is measured from it, and its distance from the
     * lift position decides whether a release counts as a fling.
     */
    private float mScrollerInitialMotionX;
    /**
     * Position of the last motion event.
     */
    private float mScrollerLastMotionX;
    private float mScrollerInitialMotionY;
    /**
     * Position of the last motion event.
     */
    private float mScrollerLastMotionY;
    /**
     * ID of the active pointer. This is used to retain consistency during
     * drags/flings if multiple pointers are used.
     */
    private int mScrollerActivePointerId;

    /**
     * Obtained lazily on the first tracked event, and recycled and set to null at the end of each
     * gesture.
     */
    private VelocityTracker mScrollerVelocityTracker = null;
    /**
     * Density-scaled and platform fling limits. onTouchEvent caps the measured velocity at
     * mScrollerMaximumVelocity.
     */
    private int mScrollerMinimumVelocity;
    private int mScrollerMaximumVelocity;
    private int mScrollerFlingDistance;
    private int mScrollerCloseEnough;

    private boolean mScrollerScrollingCacheEnabled = false;
    private boolean mScrollerPopulatePending = false;
    private boolean mScrollerFakeDragging = false;
    /**
     * Produces the settle animations, using the quintic ease-out interpolator. computeScroll reads
     * its current offset on each frame.
     */
    private Scroller mScrollerScroller;
    /**
     * Page under the finger when the intercept pass saw the down event. In snap mode a fling moves
     * one page away from it.
     */
    private int mScrollerInitialPage = 0;
    /**
     * 16 dp: the width of the edge strip checked by scrollerIsGutterDrag, and the minimum total
     * finger travel for a release to count as a fling.
     */
    private int mScrollerGutterSize;
    /**
     * Runs after a settle completes. It returns the state to idle, so the periodic timer update
     * starts working again.
     */
    private final Runnable mScrollerEndScrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollerSetScrollState(SCROLL_STATE_IDLE);
            scrollerPopulate();
        }
    };
    /**
     * Scroll position that was requested before edge damping. Drags add to this value, so finger
     * travel past an end is kept even though the shown offset is divided by 4. scrollerEndDrag
     * compares it with the bounds.
     */
    private float mScrollerVirtualScrollX = 0;
    private float mScrollerVirtualScrollY = 0;

    /**
     * Only stores the configuration. The scroller, touch thresholds, item storage and timer are
     * created later, in scrollerInit.
     */
    public ExtendedScrollView(Context context, boolean pIsSnapMode, int pSpacing, boolean pIsVertical, float pPreloadAmplitude) {
        super(context);

        mScrollerPreloadAmplitude = pPreloadAmplitude;
        mScrollerIsVertical = pIsVertical;
        mScrollerSnap = pIsSnapMode;
        mScrollerSpacing = pSpacing;
    }

    /**
     * Sets up touch state and empty item storage, then starts the timer: first after 200 ms, then
     * every 200 ms. Calls after the first one do nothing.
     */
    public void scrollerInit() {
        if (!mInit) {
            mInit = true;

            scrollerInitTouchAssets();

            mScrollerVisibleItems = new HashSet<Integer>();
            mScrollerItems = new ExtendedView[0];

            // The TimerTask runs on the timer's own thread, so it only checks conditions there and
            // posts the work to mScrollerHandler. The conditions are checked again on that thread,
            // because the view may be released or start a drag between the post and the run.
            // Errors are logged only while the view is not released.
            mScrollerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isReleased())
                        if (scrollerCanAutoUpdateFromScroll())
                            if (mScrollerHandler != null) {
                                mScrollerHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isReleased())
                                            if (scrollerCanAutoUpdateFromScroll())
                                                try {
                                                    scrollerUpdateFromScroll();
                                                } catch (Throwable e) {
                                                    if (!isReleased()) {
                                                        Log.e("451", "error when updating from scroll " + e.getMessage());
                                                    }
                                                }
                                    }
                                });
                            }
                }
            }, 200, 200);
        }
    }

    /**
     * Only the idle state lets the timer refresh items, so a drag or settle is not interrupted by
     * views being added or removed.
     */
    private boolean scrollerCanAutoUpdateFromScroll() {
        return mScrollerScrollState == SCROLL_STATE_IDLE;
    }

    /**
     * With density 2.0 this gives a 32 px gutter, an 800 px/s minimum velocity, a 50 px fling
     * distance and a 4 px close-enough threshold.
     */
    private void scrollerInitTouchAssets() {
        mScrollerGutterSize = Math.round(16 * DeviceInfo.getDensity());

        mScrollerScroller = new Scroller(getContext(), sScrollerInterpolator);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());

        mScrollerTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

        mScrollerMinimumVelocity = (int) (MIN_FLING_VELOCITY * DeviceInfo.getDensity());
        mScrollerMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScrollerFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * DeviceInfo.getDensity());
        mScrollerCloseEnough = (int) (CLOSE_ENOUGH * DeviceInfo.getDensity());
    }

    /**
     * Tells whether the motion starts in the gutter at an edge of the view
     * and moves inwards.
     *
     * @param x  X coordinate of the motion
     * @param dx Horizontal delta of the motion
     * @param y  Y coordinate of the motion
     * @param dy Vertical delta of the motion
     */
    private boolean scrollerIsGutterDrag(float x, float dx, float y, float dy) {
        // Example with width 1080 and gutter 32: x=10 with dx=+5 gives true, x=1070 with dx=-5
        // gives true, and x=10 with dx=-5 gives false because the motion heads outward.
        boolean result = false;

        if (!mScrollerIsVertical) {
            if ((x < mScrollerGutterSize && dx > 0) || (x > getWidth() - mScrollerGutterSize && dx < 0)) {
                result = true;
            }
        } else {
            if ((y < mScrollerGutterSize && dy > 0) || (y > getHeight() - mScrollerGutterSize && dy < 0)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Tests scrollability within child views of v given a delta of dx.
     *
     * @param v          View to test for horizontal scrollability
     * @param checkV     Whether the view v passed should itself be checked for
     *                   scrollability (true), or just its children (false).
     * @param dx         Delta scrolled in pixels
     * @param dy         Delta scrolled in pixels
     * @param x          X coordinate of the active touch point
     * @param y          Y coordinate of the active touch point
     * @return true if child views of v can be scrolled by delta of dx.
     */
    protected boolean scrollerCanScroll(View v, boolean checkV, int dx, int dy, int x, int y) {
        // Walks the tree from the top-most child down and tests only children that contain the
        // point. The point is moved into each child's space by adding the parent's scroll and
        // subtracting the child's left and top. v itself is tested only when no child can scroll
        // and checkV is true. The delta is negated because a finger moving right scrolls content
        // toward its start.
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();

            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop()
                        && y + scrollY < child.getBottom() &&
                        scrollerCanScroll(child, true, dx, dy, x + scrollX - child.getLeft(), y + scrollY
                                - child.getTop())) {
                    return true;
                }
            }
        }

        // Called on this view with checkV false, so this container's own scrollability does not
        // count; only its descendants can claim the motion.
        if (!mScrollerIsVertical) {
            return checkV && ViewCompat.canScrollHorizontally(v, -dx);
        } else {
            return checkV && ViewCompat.canScrollVertically(v, -dy);
        }
    }

    /**
     * Assigning the same state again returns early and changes nothing.
     */
    private void scrollerSetScrollState(int newState) {
        if (mScrollerScrollState == newState) {
            return;
        }

        mScrollerScrollState = newState;
    }

    private void scrollerSetScrollingCacheEnabled(boolean enabled) {
        if (mScrollerScrollingCacheEnabled != enabled) {
            mScrollerScrollingCacheEnabled = enabled;
        }
    }

    /**
     * Measured width minus horizontal padding: the visible length used when checking whether
     * content exceeds the view and for edge bounds.
     */
    private int scrollerGetClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int scrollerGetClientHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void scrollerPopulate() {
    }

    /**
     * Acts only while SETTLING: it stops the animation and jumps to the scroller's current
     * position, through the constrained scrollTo. It then runs the end runnable, posted for the
     * next animation frame when postEvents is true and run at once otherwise. In any other state
     * it only clears the pending flag.
     */
    private void scrollerCompleteScroll(boolean postEvents) {
        boolean needPopulate = mScrollerScrollState == SCROLL_STATE_SETTLING;
        if (needPopulate) {
            // Done with scroll, no longer want to cache view drawing.
            scrollerSetScrollingCacheEnabled(false);
            mScrollerScroller.abortAnimation();
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            final int x = mScrollerScroller.getCurrX();
            final int y = mScrollerScroller.getCurrY();
            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
        }
        mScrollerPopulatePending = false;

        if (needPopulate) {
            if (postEvents) {
                ViewCompat.postOnAnimation(this, mScrollerEndScrollRunnable);
            } else {
                mScrollerEndScrollRunnable.run();
            }
        }
    }

    /**
     * The delta is last minus current, so a finger moving left or up increases the scroll. For
     * example, last 500 and x 490.6 give a delta of 9.4; a virtual scroll of 100 becomes 109.4,
     * scrollTo receives 109, and last becomes 491.0. The leftover 0.4 px is therefore applied on
     * the next move.
     */
    private boolean scrollerPerformDrag(float x, float y) {
        if (!mScrollerIsVertical) {
            float deltaX = mScrollerLastMotionX - x;
            mScrollerLastMotionX = x;
            float oldScrollX = scrollerGetVirtualScrollX();
            float scrollX = oldScrollX + deltaX;

            mScrollerLastMotionX += scrollX - (int) scrollX;
            scrollTo((int) scrollX, (int) scrollerGetVirtualScrollY());
        } else {
            float deltaY = mScrollerLastMotionY - y;
            mScrollerLastMotionY = y;
            float oldScrollY = scrollerGetVirtualScrollY();
            float scrollY = oldScrollY + deltaY;

            mScrollerLastMotionY += scrollY - (int) scrollY;
            scrollTo((int) scrollerGetVirtualScrollX(), (int) scrollY);
        }

        return false;
    }

    /*
     * Scroll X or Y can be floats.
     */
    private float scrollerGetVirtualScrollX() {
        // Returns the value last passed to scrollTo or smoothScrollTo, before any damping or
        // clamping.
        return mScrollerVirtualScrollX;
    }

    private float scrollerGetVirtualScrollY() {
        return mScrollerVirtualScrollY;
    }

    /**
     * IMPORTANT: DO NOT OVERRIDE! The overriden behaviour escapes the scroll!
     */
    @Override
    public void scrollTo(int x, int y) {
        // Sends platform and outside scrollTo calls to the bounded form, so their results respect
        // the content edges.
        scrollTo(x, y, true);
    }

    /**
     * The requested position is recorded first, before damping. With content 3000 and client 1000,
     * bouncing turns x=2200 into 2000 + 200/4 = 2050 and x=-80 into -20; without bouncing the same
     * inputs become 2000 and 0. Passing pConstrain false skips this step; computeScroll does that
     * so animations follow the scroller exactly.
     */
    public void scrollTo(int x, int y, boolean pConstrain) {
        mScrollerVirtualScrollX = x;
        mScrollerVirtualScrollY = y;

        if (pConstrain) {
            int width = scrollerGetClientWidth();
            int height = scrollerGetClientHeight();

            if (mScrollerBounces) {
                if (x < 0) {
                    x = x / 4;
                } else if (x > mScrollerContentWidth - width) {
                    x = mScrollerContentWidth - width + ((x - mScrollerContentWidth + width) / 4);
                }

                if (y < 0) {
                    y = y / 4;
                } else if (y > mScrollerContentHeight - height) {
                    y = mScrollerContentHeight - height + ((y - mScrollerContentHeight + height) / 4);
                }
            } else {
                if (x < 0) {
                    x = 0;
                } else if (x > mScrollerContentWidth - width) {
                    x = mScrollerContentWidth - width;
                }

                if (y < 0) {
                    y = 0;
                } else if (y > mScrollerContentHeight - height) {
                    y = mScrollerContentHeight - height;
                }
            }
        }

        super.scrollTo(x, y);
    }

    /**
     * Quintic ease-out: (t-1)^5 + 1. At t=0.5 it returns 0.96875, so most of a settle happens
     * early and the end slows down.
     */
    private static final Interpolator sScrollerInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /**
     * Sets the virtual scroll to the target before animating, so scrollerEndDrag, which runs right
     * after this on release, checks the target and not the current position. With no children it
     * only clears the cache flag. With zero distance it finishes at once and goes idle.
     */
    void smoothScrollTo(int x, int y, float velocity) {
        mScrollerVirtualScrollX = x;
        mScrollerVirtualScrollY = y;

        if (getChildCount() == 0) {
            // This shouldn't happen, but just in case
            scrollerSetScrollingCacheEnabled(false);
            return;
        }
        int sx = getScrollX();
        int sy = getScrollY();
        int dx = x - sx;
        int dy = y - sy;
        if (dx == 0 && dy == 0) {
            scrollerCompleteScroll(false);
            scrollerPopulate();
            scrollerSetScrollState(SCROLL_STATE_IDLE);
            return;
        }

        scrollerSetScrollingCacheEnabled(true);
        scrollerSetScrollState(SCROLL_STATE_SETTLING);

        int duration;
        if (!mScrollerIsVertical) {
            int width = scrollerGetClientWidth();
            int halfWidth = width / 2;
            // Width 1000 and dx 400 give a ratio of 0.4, an influence of about -0.047, and a
            // distance of about 476. At velocity 1000 that is 4 × 476 = 1904 ms, cut to 600. With
            // velocity 0 and spacing 0, the page count is 0.4 and the duration is 140 ms.
            float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / width);
            float distance = halfWidth + halfWidth * scrollerDistanceInfluenceForSnapDuration(distanceRatio);

            velocity = Math.abs(velocity);
            if (velocity > 0) {
                duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
            } else {
                final float pageWidth = width * 1.0f;
                final float pageDelta = (float) Math.abs(dx) / (pageWidth + mScrollerSpacing);
                duration = (int) ((pageDelta + 1) * 100);
            }
        } else {
            int height = scrollerGetClientHeight();
            int halfHeight = height / 2;
            float distanceRatio = Math.min(1f, 1.0f * Math.abs(dy) / height);
            float distance = halfHeight + halfHeight * scrollerDistanceInfluenceForSnapDuration(distanceRatio);

            velocity = Math.abs(velocity);
            // Only the vertical branch separates velocities below 1. The 0.05 that a free fling
            // passes in gives round(1000 / 0.05) = 20000 ms here, and the cap below then reduces
            // it to 600.
            if (velocity >= 1) {
                duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
            } else if (velocity > 0) {
                duration = Math.round(1000 / velocity);
            } else {
                final float pageHeight = height * 1.0f;
                final float pageDelta = (float) Math.abs(dy) / (pageHeight + mScrollerSpacing);
                duration = (int) ((pageDelta + 1) * 100);
            }
        }
        // Every path to this point is limited to 600 ms, including the very long durations that
        // tiny velocities produce.
        duration = Math.min(duration, MAX_SETTLE_DURATION);

        // Starts from the real, possibly damped scroll position, so a settle from an overscrolled
        // edge animates from where the content is shown.
        mScrollerScroller.startScroll(sx, sy, dx, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * On each frame while the scroller runs, moves to its current offset without constraints and
     * requests another frame. Once the scroller has finished, scrollerCompleteScroll(true) runs;
     * outside SETTLING it only clears the pending flag.
     */
    @Override
    public void computeScroll() {
        if (mInit) {
            if (!mScrollerScroller.isFinished()) {
                if (mScrollerScroller.computeScrollOffset()) {
                    int oldX = getScrollX();
                    int oldY = getScrollY();
                    int x = mScrollerScroller.getCurrX();
                    int y = mScrollerScroller.getCurrY();

                    if (oldX != x || oldY != y) {
                        scrollTo(x, y, false);
                    }

                    // Keep on drawing until the animation has finished.
                    ViewCompat.postInvalidateOnAnimation(this);
                    return;
                }
            }

            // Done with scroll, clean up state.
            scrollerCompleteScroll(true);
        }
    }

    /**
     * Maps a ratio in [0, 1] to the sine of ±0.5 × 0.3 × π/2, so the result stays within about
     * ±0.233. A ratio of 1.0 gives about +0.233, and 0.5 gives 0.
     */
    float scrollerDistanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    /**
     * Acts only when the lifted pointer was the active one. It takes index 1 if index 0 left and
     * index 0 otherwise, resets the last motion position on the scroll axis to the new pointer,
     * and clears the velocity tracker so that a fling is not computed from two fingers' movement.
     */
    private void scrollerOnSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == mScrollerActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

            if (!mScrollerIsVertical) {
                mScrollerLastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            } else {
                mScrollerLastMotionY = MotionEventCompat.getY(ev, newPointerIndex);
            }
            mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (mScrollerVelocityTracker != null) {
                mScrollerVelocityTracker.clear();
            }
        }
    }

    /**
     * Returns true once a drag begins. The platform then sends the rest of the gesture to
     * onTouchEvent and cancels it in the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mInit) {
            return false;
        } else {

            /*
             * This method JUST determines whether we want to intercept the motion.
             * If we return
             * true, onMotionEvent will be called and we do the actual scrolling
             * there.
             */

            final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;

            // Always take care of the touch gesture being complete.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // Release the drag.

                mScrollerIsBeingDragged = false;
                mScrollerIsUnableToDrag = false;
                mScrollerActivePointerId = INVALID_POINTER;
                if (mScrollerVelocityTracker != null) {
                    mScrollerVelocityTracker.recycle();
                    mScrollerVelocityTracker = null;
                }
                // Returning false lets the up or cancel reach the child that owns the gesture.
                return false;
            }

            // Nothing more to do here if we have decided whether or not we
            // are dragging.
            if (action != MotionEvent.ACTION_DOWN) {
                // Once a decision is made for this gesture, later events reuse it and do not
                // measure again.
                if (mScrollerIsBeingDragged) {
                    return true;
                }
                if (mScrollerIsUnableToDrag) {
                    return false;
                }
                // Only allow drag if content is currently scrolling
                if (!mScrollerIsVertical) {
                    // If the content fits inside the view there is nothing to scroll, so moves are
                    // left to the children. The down event skips this check, so its state is still
                    // recorded.
                    if (scrollerGetClientWidth() >= mScrollerContentWidth) {
                        return false;
                    }
                } else {
                    if (scrollerGetClientHeight() >= mScrollerContentHeight) {
                        return false;
                    }
                }
            }

            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    /*
                     * mIsBeingDragged == false, otherwise the shortcut would have
                     * caught it. Check
                     * whether the user has moved far enough from his original down
                     * touch.
                     */

                    /*
                     * Locally do absolute value. mLastMotionY is set to the y
                     * value of the down
                     * event.
                     */
                    final int activePointerId = mScrollerActivePointerId;
                    if (activePointerId == INVALID_POINTER) {
                        // If we don't have a valid id, the touch down wasn't on
                        // content.
                        break;
                    }

                    final int pointerIndex = MotionEventCompat.findPointerIndex(
                            ev, activePointerId);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    // The scroll axis is measured from the last motion position and the cross axis
                    // from the down point. Horizontally this gives dx = x - last, xDiff = |dx| and
                    // yDiff = |y - initialY|.
                    final float dx = mScrollerIsVertical ? 0 : x - mScrollerLastMotionX;
                    final float xDiff = Math.abs(mScrollerIsVertical ? x - mScrollerInitialMotionX : dx);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    final float dy = mScrollerIsVertical ? y - mScrollerLastMotionY : 0;
                    final float yDiff = Math.abs(mScrollerIsVertical ? dy : y - mScrollerInitialMotionY);

                    // If the touch did not start in an edge gutter heading inward, and a child
                    // under the point can scroll this way, the view gives up on the gesture so
                    // that the child scrolls instead.
                    if (dx != 0 && !scrollerIsGutterDrag(mScrollerLastMotionX, dx, mScrollerLastMotionY, dy)
                            && scrollerCanScroll(this, false, (int) dx, (int) dy, (int) x, (int) y)) {
                        // Nested view has scrollable area under this point. Let
                        // it be handled there.
                        mScrollerLastMotionX = x;
                        mScrollerLastMotionY = y;
                        mScrollerIsUnableToDrag = true;
                        return false;
                    }
                    if (!mScrollerIsVertical) {
                        // A drag starts only after the slop is passed and with at least twice as
                        // much movement on the scroll axis as across it. With slop 16 and xDiff
                        // 20, yDiff 9 qualifies (10 > 9) but yDiff 11 does not.
                        if (xDiff > mScrollerTouchSlop && 0.5f * xDiff > yDiff) {
                            mScrollerIsBeingDragged = true;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                            // The last position is set to the down point plus or minus the slop,
                            // so the first drag step moves only by the distance beyond the slop.
                            // With down at 300 and x at 320, last becomes 316 and the scroll moves
                            // 4 px.
                            mScrollerLastMotionX = dx > 0 ? mScrollerInitialMotionX + mScrollerTouchSlop
                                    : mScrollerInitialMotionX - mScrollerTouchSlop;
                            mScrollerLastMotionY = y;
                            scrollerSetScrollingCacheEnabled(true);
                        } else if (yDiff > mScrollerTouchSlop) {
                            // The finger has moved enough in the vertical
                            // direction to be counted as a drag... abort
                            // any attempt to drag horizontally, to work correctly
                            // with children that have scrolling containers.
                            mScrollerIsUnableToDrag = true;
                        }
                    } else {
                        // Vertical version of the same test, with the axes swapped: yDiff must
                        // exceed the slop and be more than twice xDiff.
                        if (yDiff > mScrollerTouchSlop && 0.5f * yDiff > xDiff) {
                            mScrollerIsBeingDragged = true;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                            mScrollerLastMotionY = dy > 0 ? mScrollerInitialMotionY + mScrollerTouchSlop
                                    : mScrollerInitialMotionY - mScrollerTouchSlop;
                            mScrollerLastMotionX = x;
                            scrollerSetScrollingCacheEnabled(true);
                        } else if (xDiff > mScrollerTouchSlop) {
                            // The finger has moved enough in the horizontal
                            // direction to be counted as a drag... abort
                            // any attempt to drag vertically, to work correctly
                            // with children that have scrolling containers.
                            mScrollerIsUnableToDrag = true;
                        }
                    }

                    // Moves the content on this same event so that it follows the finger from the
                    // moment interception starts.
                    if (mScrollerIsBeingDragged) {
                        // Scroll to follow the motion event
                        if (scrollerPerformDrag(x, y)) {
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_DOWN: {
                    /*
                     * Remember location of down touch. ACTION_DOWN always refers to
                     * pointer index
                     * 0.
                     */
                    mScrollerLastMotionX = mScrollerInitialMotionX = ev.getX();
                    mScrollerLastMotionY = mScrollerInitialMotionY = ev.getY();
                    mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                    mScrollerIsUnableToDrag = false;

                    // Brings the scroller's current position up to date before it is compared with
                    // the final position below.
                    mScrollerScroller.computeScrollOffset();

                    // Records the page at the down event; snap-mode flings move one page away from
                    // it.
                    scrollerUpdateCurrentPageAndItem();
                    mScrollerInitialPage = mScrollerCurrentPageForSnap;

                    if (!mScrollerIsVertical) {
                        // A settle with more than close-enough distance left is stopped where it
                        // is, and dragging starts at once. Otherwise any settle is completed
                        // immediately and the gesture still has to pass the slop.
                        if (mScrollerScrollState == SCROLL_STATE_SETTLING
                                && Math.abs(mScrollerScroller.getFinalX() - mScrollerScroller.getCurrX()) > mScrollerCloseEnough) {
                            // Let the user 'catch' the pager as it animates.
                            mScrollerScroller.abortAnimation();
                            mScrollerPopulatePending = false;
                            scrollerPopulate();
                            mScrollerIsBeingDragged = true;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                        } else {
                            scrollerCompleteScroll(false);
                            mScrollerIsBeingDragged = false;
                        }
                    } else {
                        if (mScrollerScrollState == SCROLL_STATE_SETTLING
                                && Math.abs(mScrollerScroller.getFinalY() - mScrollerScroller.getCurrY()) > mScrollerCloseEnough) {
                            // Let the user 'catch' the pager as it animates.
                            mScrollerScroller.abortAnimation();
                            mScrollerPopulatePending = false;
                            scrollerPopulate();
                            mScrollerIsBeingDragged = true;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                        } else {
                            scrollerCompleteScroll(false);
                            mScrollerIsBeingDragged = false;
                        }
                    }
                    break;
                }

                case MotionEventCompat.ACTION_POINTER_UP:
                    scrollerOnSecondaryPointerUp(ev);
                    break;
            }

            // The tracker is fed here as well, so the release velocity includes moves made before
            // interception.
            if (mScrollerVelocityTracker == null) {
                mScrollerVelocityTracker = VelocityTracker.obtain();
            }
            mScrollerVelocityTracker.addMovement(ev);

            /*
             * The only time we want to intercept motion events is if we are in
             * the
             * drag mode.
             */
            return mScrollerIsBeingDragged;
        }
    }

    /**
     * Handles the gesture once it is intercepted, or when no child consumed the down event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mInit) {
            return false;
        } else if (mScrollerFakeDragging) {
            // A fake drag is in progress already, ignore this real one
            // but still eat the touch events.
            // (It is likely that the user is multi-touching the screen.)
            return true;
        }

        // A down event with edge flags is not handled here, so a descendant can claim it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false; // Don't handle edge touches immediately -- they may
            // actually belong to one of our descendants.
        }

        // With no adapter, or an empty one, the view does not scroll.
        if (mScrollerAdapter == null || mScrollerAdapter.getCount() == 0) {
            return false;
        }

        if (!mScrollerIsVertical) {
            // Only allow drag if content is currently scrolling
            if (scrollerGetClientWidth() >= mScrollerContentWidth) {
                return false;
            }
        } else {
            // Only allow drag if content is currently scrolling
            if (scrollerGetClientHeight() >= mScrollerContentHeight) {
                return false;
            }
        }

        if (mScrollerVelocityTracker == null) {
            mScrollerVelocityTracker = VelocityTracker.obtain();
        }
        mScrollerVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        boolean needsInvalidate = false;

        switch (action & MotionEventCompat.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Stops any animation and treats the down event as the start of a drag at once,
                // because the view only gets here when it is meant to own the gesture.
                mScrollerScroller.abortAnimation();
                mScrollerPopulatePending = false;
                scrollerPopulate();

                // Remember where the motion event started
                mScrollerIsBeingDragged = true;
                scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                mScrollerInitialMotionX = mScrollerLastMotionX = ev.getX();
                mScrollerInitialMotionY = mScrollerLastMotionY = ev.getY();
                mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // Moves that arrive before a drag has started use a looser test than the intercept
                // pass: the scroll-axis movement only has to exceed the slop and the cross-axis
                // movement.
                if (!mScrollerIsBeingDragged) {
                    if (!mScrollerIsVertical) {
                        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float xDiff = Math.abs(x - mScrollerLastMotionX);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);
                        final float yDiff = Math.abs(y - mScrollerLastMotionY);
                        if (xDiff > mScrollerTouchSlop && xDiff > yDiff) {
                            mScrollerIsBeingDragged = true;
                            mScrollerLastMotionX = x - mScrollerInitialMotionX > 0 ? mScrollerInitialMotionX
                                    + mScrollerTouchSlop : mScrollerInitialMotionX - mScrollerTouchSlop;
                            mScrollerLastMotionY = y;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                            scrollerSetScrollingCacheEnabled(true);
                        }
                    } else {
                        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);
                        final float yDiff = Math.abs(y - mScrollerLastMotionY);
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float xDiff = Math.abs(x - mScrollerLastMotionX);
                        if (yDiff > mScrollerTouchSlop && yDiff > xDiff) {
                            mScrollerIsBeingDragged = true;
                            mScrollerLastMotionY = y - mScrollerInitialMotionY > 0 ? mScrollerInitialMotionY
                                    + mScrollerTouchSlop : mScrollerInitialMotionY - mScrollerTouchSlop;
                            mScrollerLastMotionX = x;
                            scrollerSetScrollState(SCROLL_STATE_DRAGGING);
                            scrollerSetScrollingCacheEnabled(true);
                        }
                    }

                }
                // Updates page and item, and may notify the listener, before applying this move.
                if (mScrollerIsBeingDragged) {
                    // Scroll to follow the motion event
                    scrollerUpdateCurrentPageAndItem();
                    final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                    if (!mScrollerIsVertical) {
                        final float x = MotionEventCompat.getX(ev, activePointerIndex);
                        // Passes 0 for the cross axis; scrollerPerformDrag reads only the
                        // coordinate on the scroll axis.
                        needsInvalidate |= scrollerPerformDrag(x, 0);
                    } else {
                        final float y = MotionEventCompat.getY(ev, activePointerIndex);
                        needsInvalidate |= scrollerPerformDrag(0, y);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mScrollerIsBeingDragged) {
                    final VelocityTracker velocityTracker = mScrollerVelocityTracker;
                    // Velocity in pixels per second, capped at the platform maximum. A negative
                    // value means the finger moved left or up, which heads toward later pages.
                    velocityTracker.computeCurrentVelocity(1000, mScrollerMaximumVelocity);
                    int initialVelocity;
                    if (mScrollerIsVertical) {
                        initialVelocity = (int) VelocityTrackerCompat.getYVelocity(velocityTracker,
                                mScrollerActivePointerId);
                    } else {
                        initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker,
                                mScrollerActivePointerId);
                    }
                    // No code in this file reads this flag.
                    mScrollerPopulatePending = true;

                    // Snap: if the speed is above 500 px/s and the finger moved farther than the
                    // gutter, go one page from the starting page; otherwise settle on the rounded
                    // current page. For example, starting page 2 of 5, velocity -900 and 120 px of
                    // travel give page 3.
                    if (mScrollerSnap) {
                        if (!mScrollerIsVertical) {
                            final int _currentItem = mScrollerInitialPage;
                            final int _currentPage = mScrollerCurrentPageForSnap;
                            final int _numberMaxOfPages = mScrollerNumberOfPages;

                            final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float x = MotionEventCompat.getX(ev, activePointerIndex);
                            final int totalDelta = (int) Math.abs(x - mScrollerInitialMotionX);
                            if (initialVelocity < -500 && _currentItem < _numberMaxOfPages - 1 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(_currentItem + 1, true, true, initialVelocity);
                            } else if (initialVelocity > 500 && _currentItem > 0 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(_currentItem - 1, true, true, initialVelocity);
                            } else {
                                scrollerSetCurrentPageInternal(_currentPage, true, true, initialVelocity);
                            }
                        } else {
                            final int _currentItem = mScrollerInitialPage;
                            final int _currentPage = mScrollerCurrentPageForSnap;
                            final int _numberMaxOfPages = mScrollerNumberOfPages;

                            final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float y = MotionEventCompat.getY(ev, activePointerIndex);
                            final int totalDelta = (int) Math.abs(y - mScrollerInitialMotionY);
                            if (initialVelocity < -500 && _currentItem < _numberMaxOfPages - 1 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(_currentItem + 1, true, true, initialVelocity);
                            } else if (initialVelocity > 500 && _currentItem > 0 && totalDelta > mScrollerGutterSize) {
                                scrollerSetCurrentPageInternal(_currentItem - 1, true, true, initialVelocity);
                            } else {
                                scrollerSetCurrentPageInternal(_currentPage, true, true, initialVelocity);
                            }
                        }
                    } else {
                        // Free mode: the fling target is the scroll minus velocity/7, so -1400
                        // px/s moves 200 px forward. Releases slower than 200 px/s, or shorter
                        // than the gutter, stop where they are and go idle.
                        if (!mScrollerIsVertical) {
                            final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float x = MotionEventCompat.getX(ev, activePointerIndex);
                            final int totalDelta = (int) Math.abs(x - mScrollerInitialMotionX);

                            if (initialVelocity < -200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX() - initialVelocity / 7, getScrollY(), 0.05f);
                            } else if (initialVelocity > 200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX() - initialVelocity / 7, getScrollY(), 0.05f);
                            } else {
                                scrollerCompleteScroll(false);
                                scrollerPopulate();
                                scrollerSetScrollState(SCROLL_STATE_IDLE);
                            }
                        } else {
                            final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId);
                            final float y = MotionEventCompat.getY(ev, activePointerIndex);
                            final int totalDelta = (int) Math.abs(y - mScrollerInitialMotionY);

                            if (initialVelocity < -200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX(), getScrollY() - initialVelocity / 7, 0.05f);
                            } else if (initialVelocity > 200 && totalDelta > mScrollerGutterSize) {
                                smoothScrollTo(getScrollX(), getScrollY() - initialVelocity / 7, 0.05f);
                            } else {
                                scrollerCompleteScroll(false);
                                scrollerPopulate();
                                scrollerSetScrollState(SCROLL_STATE_IDLE);
                            }
                        }
                    }

                    // scrollerEndDrag runs after the fling target is set. If that target lies past
                    // an end, it starts a new settle to the edge instead.
                    mScrollerActivePointerId = INVALID_POINTER;
                    scrollerEndDrag();
                }
                break;

            // Cancel: snap mode settles on the nearest page. In both modes, ending the drag pulls
            // overscrolled content back within bounds.
            case MotionEvent.ACTION_CANCEL:
                if (mScrollerIsBeingDragged) {
                    final VelocityTracker velocityTracker = mScrollerVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, mScrollerMaximumVelocity);
                    int initialVelocity;
                    if (mScrollerIsVertical) {
                        initialVelocity = (int) VelocityTrackerCompat.getYVelocity(velocityTracker,
                                mScrollerActivePointerId);
                    } else {
                        initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker,
                                mScrollerActivePointerId);
                    }
                    if (mScrollerSnap) {
                        final int currentPage = mScrollerCurrentPageForSnap;
                        scrollerSetCurrentPageInternal(currentPage, true, true, initialVelocity);
                    }
                    mScrollerActivePointerId = INVALID_POINTER;
                    scrollerEndDrag();
                }
                break;
            // A new finger becomes the active pointer, and its position becomes the reference, so
            // the content keeps moving without a jump.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, index);
                mScrollerLastMotionX = x;
                mScrollerLastMotionY = MotionEventCompat.getY(ev, index);
                mScrollerActivePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP:
                scrollerOnSecondaryPointerUp(ev);
                // After the pointer change, the last X is read again from whichever pointer is now
                // active.
                mScrollerLastMotionX = MotionEventCompat.getX(
                        ev,
                        MotionEventCompat.findPointerIndex(ev, mScrollerActivePointerId));
                break;
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        // Every event that gets this far is consumed, so the gesture stays with this view.
        return true;
    }

    /**
     * Velocity 0 makes smoothScrollTo base the duration on page distance instead of speed.
     */
    void scrollerSetCurrenPageInternal(int item, boolean smoothScroll, boolean always) {
        scrollerSetCurrentPageInternal(item, smoothScroll, always, 0);
    }

    /**
     * Does nothing if the adapter has no items. Unless always is set, a request for the current
     * page also returns early. Other values are clamped to the valid pages; for example, item 7
     * with 4 pages becomes 3.
     */
    void scrollerSetCurrentPageInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mScrollerAdapter == null || mScrollerAdapter.getCount() <= 0) {
            scrollerSetScrollingCacheEnabled(false);
            return;
        }
        if (!always && mScrollerCurrentPage == item && mScrollerNumberOfPages != 0) {
            scrollerSetScrollingCacheEnabled(false);
            return;
        } else {
            if (item < 0) {
                item = 0;
            } else if (item >= mScrollerNumberOfPages) {
                item = mScrollerNumberOfPages - 1;
            }
        }

        if (mScrollerCurrentPage != item) {
            scrollerScrollToPage(item, smoothScroll, velocity, true);
        } else {
            scrollerScrollToPage(item, smoothScroll, velocity, false);
        }
    }

    /**
     * The target offset is page × (container size + spacing); width 1000, spacing 20 and page 3
     * give 3060. The cross-axis offset is set to 0. The non-animated path completes any settle
     * first, so an animation does not keep moving the content afterwards.
     */
    private void scrollerScrollToPage(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        if (!mScrollerIsVertical) {
            int destX = (int) ((extended().getComputedWidth() + mScrollerSpacing) * item);
            if (smoothScroll) {
                smoothScrollTo(destX, 0, velocity);
            } else {
                scrollerCompleteScroll(false);
                scrollTo(destX, 0);
            }
        } else {
            int destY = (int) ((extended().getComputedHeight() + mScrollerSpacing) * item);
            if (smoothScroll) {
                smoothScrollTo(0, destY, velocity);
            } else {
                scrollerCompleteScroll(false);
                scrollTo(0, destY);
            }
        }
    }

    /**
     * Ends a drag and settles back into the content bounds when the content
     * was pulled past one of its ends.
     */
    private void scrollerEndDrag() {
        // Resets the drag flags and the tracker, then checks the undamped position against the
        // bounds. If content was pulled past either end, it settles back to that edge using
        // velocity 1, which leads to the 600 ms cap.
        mScrollerIsBeingDragged = false;
        mScrollerIsUnableToDrag = false;

        if (mScrollerVelocityTracker != null) {
            mScrollerVelocityTracker.recycle();
            mScrollerVelocityTracker = null;
        }
        if (!mScrollerIsVertical) {
            if (scrollerGetVirtualScrollX() < 0) {
                smoothScrollTo(0, getScrollY(), 1);
            } else if (scrollerGetVirtualScrollX() > mScrollerContentWidth - scrollerGetClientWidth()) {
                smoothScrollTo(mScrollerContentWidth - scrollerGetClientWidth(), getScrollY(), 1);
            }
        } else {
            if (scrollerGetVirtualScrollY() < 0) {
                smoothScrollTo(getScrollX(), 0, 1);
            } else if (scrollerGetVirtualScrollY() > mScrollerContentHeight - scrollerGetClientHeight()) {
                smoothScrollTo(getScrollX(), mScrollerContentHeight - scrollerGetClientHeight(), 1);
            }
        }
    }

    /**
     * Reports room to scroll only in horizontal mode, with an adapter and rects, and with content
     * wider than the view. Nested scrollCanScroll checks in an outer instance of this class depend
     * on this answer.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!mScrollerIsVertical) {
            final Rect[] rects = mScrollerRects;
            if (mScrollerAdapter == null || rects == null || rects.length == 0) {
                return false;
            } else {
                final int scrollX = getScrollX();
                if (scrollerGetClientWidth() < mScrollerContentWidth) {
                    if (direction < 0) {
                        return scrollX > 0;
                    } else if (direction > 0) {
                        return scrollX < mScrollerContentWidth - scrollerGetClientWidth();
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Vertical counterpart: there is room upward while the scroll is above 0, and downward while
     * it is below content height minus client height.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (mScrollerIsVertical) {
            final Rect[] rects = mScrollerRects;
            if (mScrollerAdapter == null || rects == null || rects.length == 0) {
                return false;
            } else {
                final int scrollY = getScrollY();
                if (scrollerGetClientHeight() < mScrollerContentHeight) {
                    if (direction < 0) {
                        return scrollY > 0;
                    } else if (direction > 0) {
                        return scrollY < mScrollerContentHeight - scrollerGetClientHeight();
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * Call scrollerSetBounces(true) to allow bouncing of the ListView at ends.
     * If used, make sure that your ExtendedScrollViewAdapter is responsible for
     * taking into account the the "virtual" content size in getRects(Rect
     * bounds);
     */
    public void scrollerSetBounces(boolean flag) {
        // Read by scrollTo each time it constrains a position, so a change applies from the next
        // scroll on.
        mScrollerBounces = flag;
    }

    /**
     * Set a specific page to move to, works both before and after the layout.
     *
     * @param index Index of the page
     */

    public void scrollerMoveToPageIndex(int index) {
        // Jumps to the page without animation.
        scrollerMoveToPageIndex(index, false);
    }

    /**
     * Before the first ready layout, only the page is stored; onLayout moves there later. After
     * layout, an animated move uses smoothScrollTo. A move without animation also refreshes the
     * visible items immediately instead of waiting for the timer.
     */
    public void scrollerMoveToPageIndex(int index, boolean pAnimated) {
        // Layout to be done?
        if (!mScrollerIsLayoutReady) {
            mScrollerStartPage = index;
        } else {
            // Animated scroll?
            if (pAnimated) {
                if (!mScrollerIsVertical) {
                    smoothScrollTo((int) ((extended().getComputedWidth() + mScrollerSpacing) * index), 0, 1.0f);
                } else {
                    smoothScrollTo(0, (int) ((extended().getComputedHeight() + mScrollerSpacing) * index), 1.0f);
                }
            } else {
                if (!mScrollerIsVertical) {
                    scrollTo((int) ((extended().getComputedWidth() + mScrollerSpacing) * index), 0);
                } else {
                    scrollTo(0, (int) ((extended().getComputedHeight() + mScrollerSpacing) * index));
                }
                scrollerUpdateFromScroll();
            }
        }
    }

    /**
     * Find visible subviews that intersect the specified point.
     *
     * @param rawX The X coordinate of the check, in super coordinates.
     * @param rawY The Y coordinate of the check, in super coordinates.
     * @return a List of found subviews.
     */
    @Override
    public List<View> findSubviewsAtLocation(int rawX, int rawY) {
        // Checks only items that currently hold views, using each item's raw position and computed
        // size. The results come in hash-set order, not in index order.
        final float x = rawX;
        final float y = rawY;
        final List<View> result = new ArrayList<View>();

        for (Integer index : mScrollerVisibleItems) {
            ExtendedView item = mScrollerItems[index];
            if (item != null) {
                Rect rect = new Rect();
                rect.left = (int) (item.getRawX());
                rect.top = (int) (item.getRawY());
                rect.right = rect.left + (int) (item.extended().getComputedWidth());
                rect.bottom = rect.top + (int) (item.extended().getComputedHeight());
                if (rect.contains((int) x, (int) y)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public void scrollerSetPreloadAmplitude(float pAmplitude) {
        mScrollerPreloadAmplitude = pAmplitude;
    }

    /**
     * The offset is clamped to between 0 and content - container - spacing before it is compared,
     * so overscroll past either end does not cause an extra refresh. For example, with content
     * 5000 and width 1000, a scroll of -50 clamps to 0, the same as the resting value.
     */
    protected void scrollerUpdateFromScroll() {
        if (!isReleased()) {
            scrollerUpdateCurrentPageAndItem();
            final int guardedScroll;
            if (!mScrollerIsVertical) {
                guardedScroll = (int) Math.min(Math.max(0, getScrollX()), scrollerGetContentWidth()
                        - extended().getComputedWidth() - mScrollerSpacing);
            } else {
                guardedScroll = (int) Math.min(Math.max(0, getScrollY()), scrollerGetContentHeight()
                        - extended().getComputedHeight() - mScrollerSpacing);
            }
            if (guardedScroll != mScrollerLastScrollValue) {
                mScrollerLastScrollValue = guardedScroll;
                scrollerUpdateVisibleItems();
            }
        }
    }

    protected void scrollerUpdateCurrentPageAndItem() {
        scrollerUpdateCurrentPageAndItem(true);
    }

    /**
     * Example: content 3500, container 1000, spacing 0. That gives ceil(3.5) = 4 pages and a
     * normalized length of 4000, so progression is scroll/3000. A scroll of 1500 gives progression
     * 0.5, page floor(1.5) = 1 and snap page round(1.5) = 2. The listener hears only of actual
     * changes, and only once no start page is pending.
     */
    protected void scrollerUpdateCurrentPageAndItem(boolean notifyListener) {
        if (!mScrollerIsVertical) {
            // Number of pages is ceil(width / (containerWidth + spacing))
            final float contentWidth = scrollerGetContentWidth();
            final float rootWidth = extended().getComputedWidth();
            mScrollerNumberOfPages = (int) Math.ceil(Math.max(1, contentWidth / (rootWidth + mScrollerSpacing)));
            float normalizedContentWidth = mScrollerNumberOfPages * (rootWidth + mScrollerSpacing);
            mScrollerProgression =
                    Math.max(0, Math.min(1, getScrollX() * 1.0f / (normalizedContentWidth - rootWidth - mScrollerSpacing)));
        } else {
            final float contentHeight = scrollerGetContentHeight();
            final float rootHeight = extended().getComputedHeight();
            mScrollerNumberOfPages = (int) Math.ceil(Math.max(1, contentHeight / (rootHeight + mScrollerSpacing)));
            float normalizedContentHeight = mScrollerNumberOfPages * (rootHeight + mScrollerSpacing);
            mScrollerProgression =
                    Math.max(0, Math.min(1, getScrollY() * 1.0f / (normalizedContentHeight - rootHeight - mScrollerSpacing)));
        }

        mScrollerCurrentItem = scrollerRetrieveCurrentItemNumber();
        mScrollerCurrentPage = (int) (Math.floor((mScrollerNumberOfPages - 1) * mScrollerProgression));
        mScrollerCurrentPageForSnap = Math.round((mScrollerNumberOfPages - 1) * mScrollerProgression);

        if (notifyListener && mScrollerStartPage < 0
                && (mScrollerLastCurrentPage != mScrollerCurrentPage
                || mScrollerLastCurrentItem != mScrollerCurrentItem
                || mScrollerLastNumberOfPages != mScrollerNumberOfPages)) {
            mScrollerLastCurrentItem = mScrollerCurrentItem;
            mScrollerLastCurrentPage = mScrollerCurrentPage;
            mScrollerLastNumberOfPages = mScrollerNumberOfPages;
            if (mScrollerListener != null) {
                mScrollerListener.onPositionChange(mScrollerCurrentPage, mScrollerCurrentItem, mScrollerNumberOfPages);
            }
        }
    }

    /**
     * Walks the visible indices in ascending order and returns the first one whose midpoint,
     * position + (size + spacing)/2, is at or past the scroll offset. It returns 0 if none
     * matches. For example, an item at 1000 with width 1000 has its midpoint at 1500, so it
     * matches a scroll of 1400. The result is the first item in position order only if indices
     * increase along the axis.
     */
    protected int scrollerRetrieveCurrentItemNumber() {
        int n = 0;
        if (mScrollerVisibleItemsSorted != null) {
            if (!mScrollerIsVertical) {
                int scrollX = getScrollX();
                for (Integer index : mScrollerVisibleItemsSorted) {
                    ExtendedView item = mScrollerItems[index];
                    if (item != null) {
                        int xx = Math.round(item.extended().getComputedX()
                                + (item.extended().getComputedWidth() + mScrollerSpacing) / 2.0f);
                        if (xx >= scrollX) {
                            n = index;
                            break;
                        }
                    }
                }
            } else {
                int scrollY = getScrollY();
                for (Integer index : mScrollerVisibleItemsSorted) {
                    ExtendedView item = mScrollerItems[index];
                    if (item != null) {
                        int xx = Math.round(item.extended().getComputedY()
                                + (item.extended().getComputedHeight() + mScrollerSpacing) / 2.0f);
                        if (xx >= scrollY) {
                            n = index;
                            break;
                        }
                    }
                }
            }
        }
        return n;
    }

    public int scrollerGetContentWidth() {
        return mScrollerContentWidth;
    }

    public int scrollerGetContentHeight() {
        return mScrollerContentHeight;
    }

    /**
     * True when the scroll is before the start, or when the visible end reaches or passes the
     * content end.
     */
    protected boolean scrollerIsCurrentlyBouncing() {
        if (!mScrollerIsVertical) {
            return getScrollX() < 0 || getScrollX() + extended().getComputedWidth() >= scrollerGetContentWidth();
        } else {
            return getScrollY() < 0 || getScrollY() + extended().getComputedHeight() >= scrollerGetContentHeight();
        }
    }

    /**
     * Maps a fraction to an offset: content 5000, container 1000, spacing 0 and progression 0.25
     * give 1000. setScrollX passes through this class's scrollTo, so the offset is constrained and
     * the virtual scroll is updated.
     */
    public void scrollerSetProgression(float pProgression) {
        mScrollerProgression = pProgression;
        if (!mScrollerIsVertical) {
            int x = Math.round((mScrollerContentWidth - extended().getComputedWidth() - mScrollerSpacing)
                    * mScrollerProgression);
            setScrollX(x);
        } else {
            int y = Math.round((mScrollerContentHeight - extended().getComputedHeight() - mScrollerSpacing)
                    * mScrollerProgression);
            setScrollY(y);
        }
    }

    /**
     * Runs only after scrollerInit. A size change rebuilds the rects and the visible set. Then
     * each existing child is given its rect's size and position. A final scroll update refreshes
     * page, item and the preload window.
     */
    @Override
    public void layoutSubviews(int pWidth, int pHeight) {
        if (mInit) {
            // Compute visible rects if size changed
            if (mScrollerLastWidth != pWidth || mScrollerLastHeight != pHeight) {
                mScrollerLastWidth = pWidth;
                mScrollerLastHeight = pHeight;

                float progressionSaved = mScrollerProgression;
                scrollerUpdateRects();
                scrollerUpdateVisibleItems();
            }

            // i follows the array index, so child i always takes rect i; scrollerUpdateRects keeps
            // both arrays the same length when the size is positive.
            int i = 0;
            for (ExtendedView view : mScrollerItems) {
                if (view != null) {
                    Rect rect = mScrollerRects[i];
                    if (rect != null) {
                        view.extended().setWidth(rect.width())
                                .setHeight(rect.height())
                                .setX(rect.left)
                                .setY(rect.top);
                    }
                }
                i++;
            }
            scrollerUpdateFromScroll();
        }
    }

    /**
     * Computes the rects at once, which needs a positive size to produce items, and requests
     * layout so that layoutSubviews places them.
     */
    public void scrollerSetAdapter(ExtendedScrollViewAdapter pAdapter) {
        mScrollerAdapter = pAdapter;
        scrollerUpdateRects();
        requestLayout();
    }

    public void scrollerSetListener(ExtendedScrollViewListener pListener) {
        mScrollerListener = pListener;
    }

    public ExtendedScrollViewAdapter scrollerGetAdapter() {
        return mScrollerAdapter;
    }

    /**
     * With a positive size, all children are detached and the item array is reallocated only if
     * the count changed; otherwise the existing children stay and are moved to the new rects. A
     * zero size detaches everything and leaves no rects. The content size and zone index are
     * rebuilt from the result in both cases.
     */
    public void scrollerUpdateRects() {
        final int len = mScrollerAdapter.getCount();
        final int width = extended().getWidth();
        final int height = extended().getHeight();

        if (width > 0 && height > 0) {
            if (mScrollerItems == null || mScrollerItems.length != len) {
                scrollerDetachItems();
                mScrollerItems = new ExtendedView[len];
            }
            mScrollerRects = mScrollerAdapter.getRects(new Rect(0, 0, width, height));
        } else {
            if (mScrollerItems == null || mScrollerItems.length != 0) {
                scrollerDetachItems();
                mScrollerItems = new ExtendedView[0];
            }
            mScrollerRects = new Rect[0];
        }

        scrollerComputeContentWidthAndHeight();
        scrollerComputeRectsByZone();
    }

    /**
     * Removes every held child and releases those the adapter allows. It then clears the visible
     * set, the sorted list and the zone range, so the next visibility pass rebuilds everything
     * from the start.
     */
    private void scrollerDetachItems() {
        if (mScrollerItems != null) {
            for (int i = 0; i < mScrollerItems.length; i++) {
                ExtendedView item = mScrollerItems[i];
                if (item != null) {
                    removeView(item);
                    if (mScrollerAdapter.shouldReleaseItem(i, item)) {
                        item.release();
                    }
                }
            }
        }
        if (mScrollerVisibleItems != null) {
            mScrollerVisibleItems.clear();
        }
        mScrollerVisibleItemsSorted = null;
        mScrollerFirstVisibleZone = -1;
        mScrollerLastVisibleZone = -1;
    }

    /**
     * Takes the largest right and bottom edges, so content is measured from 0; a rect starting at
     * a positive offset still counts toward its far edge.
     */
    protected void scrollerComputeContentWidthAndHeight() {
        mScrollerContentWidth = 0;
        mScrollerContentHeight = 0;
        for (Rect rect : mScrollerRects) {
            if (rect.right > mScrollerContentWidth) {
                mScrollerContentWidth = rect.right;
            }
            if (rect.bottom > mScrollerContentHeight) {
                mScrollerContentHeight = rect.bottom;
            }
        }
    }

    /**
     * Zone count is the content length divided by 200, rounded up. Each rect goes into zones from
     * its start/200 up to floor(end/200), capped at the last zone. With content 1000 (5 zones), a
     * rect from 400 to 600 goes into zones 2 and 3, because an end on a zone boundary also counts
     * the next zone.
     */
    protected void scrollerComputeRectsByZone() {
        int nbOfZones;
        if (!mScrollerIsVertical) {
            nbOfZones = (int) Math.ceil(mScrollerContentWidth * 1.0f / ZONE_SIZE);
        } else {
            nbOfZones = (int) Math.ceil(mScrollerContentHeight * 1.0f / ZONE_SIZE);
        }
        mScrollerRectsByZone = new ArrayList<Set<Integer>>(nbOfZones);
        for (int i = 0; i < nbOfZones; i++) {
            mScrollerRectsByZone.add(new HashSet<Integer>());
        }

        int nbOfRects = mScrollerRects.length;

        int start, end;
        if (!mScrollerIsVertical) {
            for (int i = 0; i < nbOfRects; i++) {
                Rect rect = mScrollerRects[i];
                start = rect.left / ZONE_SIZE;
                end = (int) Math.min(nbOfZones - 1, Math.floor(rect.right * 1.0f / ZONE_SIZE));
                for (int z = start; z <= end; z++) {
                    Set<Integer> zone = mScrollerRectsByZone.get(z);
                    zone.add(i);
                }

            }
        } else {
            for (int i = 0; i < nbOfRects; i++) {
                Rect rect = mScrollerRects[i];
                start = rect.top / ZONE_SIZE;
                end = (int) Math.min(nbOfZones - 1, Math.floor(rect.bottom * 1.0f / ZONE_SIZE));
                for (int z = start; z <= end; z++) {
                    Set<Integer> zone = mScrollerRectsByZone.get(z);
                    zone.add(i);
                }

            }
        }
    }

    /**
     * The first time a layout runs with a built zone index, the view becomes ready. A stored start
     * page is then applied without animation, and the cached sizes are reset.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!mScrollerIsLayoutReady && mScrollerRectsByZone != null && mScrollerRectsByZone.size() > 0) {
            mScrollerIsLayoutReady = true;

            final int start = mScrollerStartPage;
            if (start >= 0) {
                mScrollerStartPage = -1;
                scrollerMoveToPageIndex(start);
                scrollerReset();

                // Reset repeatedly so that item positions get recomputed
                Runnable r1 = new Runnable() {
                    @Override
                    public void run() {
                        scrollerReset();
                    }
                };
                // Posts the same reset at each whole-millisecond delay from 100 to 1000, 901 posts
                // in all. Each run clears the cached size, so the next layoutSubviews pass
                // rebuilds the rects and visible items while the layout settles.
                for (int i = 100; i <= 1000; i++) {
                    mScrollerHandler.postDelayed(r1, i);
                }
            }
        }
    }

    /**
     * Finds the zone range around the scroll, widened by the preload amount, and ends early if it
     * is unchanged. Otherwise it collects the item indices in that range, removes children that
     * left, optionally reloads those that stayed, creates new ones through the adapter, then
     * stores the set and requests layout.
     */
    protected void scrollerUpdateVisibleItems() {
        if (!mScrollerIsUpdatingVisibleItems) {
            mScrollerIsUpdatingVisibleItems = true;

            HashSet<Integer> visible = new HashSet<Integer>();

            if (!mScrollerIsVertical) {
                final float pW = extended().getComputedWidth();

                // Example: width 1000, amplitude 1, scroll 300. first = max(0, (300 - 1000)/200),
                // and Java's truncating division gives 0. last = floor(2300/200) = 11, capped at
                // the final zone.
                int first = Math.max(0, (getScrollX() - Math.round(mScrollerPreloadAmplitude * pW)) / ZONE_SIZE);
                int last =
                        (int) Math.min(mScrollerRectsByZone.size() - 1, Math.floor((getScrollX() * 1.0f + pW + Math.round(mScrollerPreloadAmplitude
                                * pW)) / ZONE_SIZE));

                // The guard is cleared on this early return as well, so later calls can still run.
                if (first == mScrollerFirstVisibleZone && last == mScrollerLastVisibleZone) {
                    mScrollerIsUpdatingVisibleItems = false;
                    return;
                }
                mScrollerFirstVisibleZone = first;
                mScrollerLastVisibleZone = last;

                for (int i = mScrollerFirstVisibleZone; i <= mScrollerLastVisibleZone; i++) {
                    for (Integer n : mScrollerRectsByZone.get(i)) {
                        visible.add(n);
                    }
                }
            } else {
                final float pH = extended().getComputedHeight();

                int first = Math.max(0, (getScrollY() - Math.round(mScrollerPreloadAmplitude * pH)) / ZONE_SIZE);
                int last =
                        (int) Math.min(mScrollerRectsByZone.size() - 1, Math.floor((getScrollY() * 1.0f + pH + Math.round(mScrollerPreloadAmplitude
                                * pH)) / ZONE_SIZE));

                if (first == mScrollerFirstVisibleZone && last == mScrollerLastVisibleZone) {
                    mScrollerIsUpdatingVisibleItems = false;
                    return;
                }
                mScrollerFirstVisibleZone = first;
                mScrollerLastVisibleZone = last;

                for (int i = mScrollerFirstVisibleZone; i <= mScrollerLastVisibleZone; i++) {
                    for (Integer n : mScrollerRectsByZone.get(i)) {
                        visible.add(n);
                    }
                }
            }
            // Items to remove
            for (Integer i : mScrollerVisibleItems) {
                // Children that leave the window are removed from their actual parent and their
                // slot is set to null. The adapter decides whether each one is released.
                if (!visible.contains(i)) {
                    ExtendedView item = mScrollerItems[i];

                    ((ViewGroup) item.getParent()).removeView(item);
                    mScrollerItems[i] = null;
                    if (mScrollerAdapter.shouldReleaseItem(i, item)) {
                        item.release();
                    }
                } else {
                    // need to reload from adapter
                    if (mScrollerShouldReloadVisibleItemsFromAdapter) {
                        // The current view is passed back as the convert view. If the adapter
                        // returns a different instance, the old one is removed and the new one
                        // takes its slot.
                        ExtendedView view = mScrollerItems[i];
                        Rect rect = mScrollerRects[i];
                        if (rect != null && view != null) {
                            ExtendedView newView = mScrollerAdapter.getExtendedView(i, view, this,
                                    new FrameLayout.LayoutParams(rect.width(), rect.height()));
                            if (newView != view) {
                                // remove old view and replace by the new one
                                ((ViewGroup) view.getParent()).removeView(view);
                                mScrollerItems[i] = newView;
                                addView(newView);
                            }
                        }
                    }
                }
            }
            // Cleared after the pass, so a reload request applies to a single pass.
            mScrollerShouldReloadVisibleItemsFromAdapter = false;
            // Move newly visible items to local cache
            for (int i : visible) {
                // Each new item is built with layout params matching its rect. A null rect leaves
                // the slot empty, but the index still counts as visible.
                if (!mScrollerVisibleItems.contains(i)) {
                    Rect rect = mScrollerRects[i];
                    if (rect != null) {
                        ExtendedView view = mScrollerAdapter.getExtendedView(i, null, this, new FrameLayout.LayoutParams(rect.width(),
                                rect.height()));
                        mScrollerItems[i] = view;
                        addView(view);
                    }
                }
            }

            mScrollerVisibleItems = visible;
            // Sorted copy for scrollerRetrieveCurrentItemNumber, which needs the indices in
            // ascending order.
            mScrollerVisibleItemsSorted = new ArrayList<Integer>(mScrollerVisibleItems);
            Collections.sort(mScrollerVisibleItemsSorted);
            // New children have no position until layoutSubviews places them, so a layout pass is
            // requested.
            requestLayout();

            mScrollerIsUpdatingVisibleItems = false;
        }
    }

    /**
     * Takes effect on the next visibility pass that gets past the zone-range check. That needs a
     * scroll into different zones, or a scrollerReset or scrollerReloadData first.
     */
    public void scrollerReloadVisibleItemsFromAdapterOnNextLayout() {
        mScrollerShouldReloadVisibleItemsFromAdapter = true;
    }

    /**
     * After the reset the cached size is 0, so the next layoutSubviews rebuilds the rects from the
     * adapter and recomputes the visible items.
     */
    public void scrollerReloadData() {
        scrollerReset();
        requestLayout();
    }

    /**
     * Sets the cached size to 0 and the scroll and zone values to -1, so the next layout and
     * update cannot skip work.
     */
    protected void scrollerReset() {
        mScrollerLastWidth = 0;
        mScrollerLastHeight = 0;
        mScrollerLastScrollValue = -1;
        mScrollerFirstVisibleZone = -1;
        mScrollerLastVisibleZone = -1;
    }

    /**
     * Turns on or off only the scrollbar for the scroll axis.
     */
    public void scrollerSetScrollbarEnabled(boolean value) {
        if (!mScrollerIsVertical) {
            setHorizontalScrollBarEnabled(value);
        } else {
            setVerticalScrollBarEnabled(value);
        }
    }

    /**
     * Cancels the timer so no new updates are posted; updates already posted check isReleased
     * before acting. Every held item is released, whatever shouldReleaseItem returns. The
     * collections, adapter and listener are then set to null.
     */
    @Override
    public boolean release() {
        boolean result = super.release();
        if (mScrollerTimer != null) {
            mScrollerTimer.cancel();
            mScrollerTimer = null;
        }

        if (mScrollerItems != null) {
            for (ExtendedView view : mScrollerItems) {
                if (view != null) {
                    view.release();
                }
            }
        }

        mScrollerItems = null;

        mScrollerAdapter = null;
        mScrollerListener = null;
        mScrollerVisibleItems = null;
        mScrollerVisibleItemsSorted = null;
        mScrollerRectsByZone = null;

        return result;
    }

    /**
     * Supplies item layout and views. getRects must return one rect per item, in content
     * coordinates, for the bounds it is given. getExtendedView builds a view, or updates the
     * convert view passed in, for one index. getView forwards to getExtendedView with no layout
     * params.
     */
    public abstract static class ExtendedScrollViewAdapter extends BaseAdapter {
        public abstract Object getItem(int position);

        public abstract long getItemId(int position);

        public abstract ExtendedView getExtendedView(int position, View convertView, ViewGroup parent,
                                                     FrameLayout.LayoutParams lParams);

        public abstract Rect[] getRects(Rect withinRect);

        public abstract int getCount();

        /**
         * Returning false keeps the view from being released when it leaves the window or is
         * detached; removal from its parent still happens.
         */
        public boolean shouldReleaseItem(int position, ExtendedView view) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getExtendedView(position, convertView, parent, null);
        }

    }

    /**
     * Receives page, item and page count each time one of them changes, once no start page is
     * pending.
     */
    public abstract static class ExtendedScrollViewListener {
        public abstract void onPositionChange(int currentPage, int currentItem, int numberOfPages);
    }
}
