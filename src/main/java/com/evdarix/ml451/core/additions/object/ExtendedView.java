/*
 * A FrameLayout base view that keeps its own frame model: a logical position, an outer size and
 * four margins, applied to the real view through the lazily created ExtendedViewMethods helper.
 * When that helper or auto layout is on, onMeasure sizes the view from the model, calls the
 * layoutSubviews hook, and then runs runnables queued by performLayoutAndRunnable. Custom click
 * and long-press events go to the topmost child under a screen point, recursing until a listener
 * takes them. The view also owns repeating timers, notification observers and reactive session
 * contexts, all torn down by release(); after release, no new timer, observer or context is
 * registered.
 */
package com.evdarix.ml451.core.additions.object;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Releasable, interval, observer and reactive-context members here share the mReleased flag:
 * setInterval, observeNotification and addReactiveCallback check it before registering anything.
 */
public class ExtendedView extends FrameLayout implements IntervalHolder, NotificationCenterAware, Releasable, SessionContextOwner, RelatedObjectsHolder {
    /**
     * Null until extended() is first called; while null and auto layout is off, onMeasure defers
     * to FrameLayout's normal measuring.
     */
    private ExtendedViewMethods mExtendedMethods;

    /**
     * Margins are inset inside the frame: the real view is placed at mX + mMarginLeft and sized
     * mWidth minus left and right margins.
     */
    protected float mMarginTop = 0;
    protected float mMarginRight = 0;
    protected float mMarginBottom = 0;
    protected float mMarginLeft = 0;

    /**
     * Logical frame origin, without margins; the view's real x and y are these plus the left and
     * top margins.
     */
    protected float mX = 0;
    protected float mY = 0;

    /**
     * Sizes taken from the MeasureSpecs in onMeasure, used only while auto layout is on.
     */
    protected int mMeasuredWidth = 0;
    protected int mMeasuredHeight = 0;

    /**
     * Outer frame size including margins, clamped to zero at init since layout constants such as
     * MATCH_PARENT are negative.
     */
    protected int mWidth = 0;
    protected int mHeight = 0;

    // Auto layout
    //

    protected List<Runnable> mPostLayoutRunnables = null;

    /**
     * Read by getFirstParentAllowingSubChildren to pick which ancestor collects sub-children.
     */
    protected boolean mAllowSubChildren = false;

    /**
     * Tracked apart from the ViewGroup's own child list and created on the first addSubChild.
     */
    protected ArrayList<ExtendedView> mSubChildren = null;

    /**
     * When true, onMeasure takes size from the parent's MeasureSpecs and zeroes the margins, and
     * the ExtendedViewMethods setters stop writing to LayoutParams.
     */
    protected boolean mAutoLayout = false;

    // Notification center aware
    //

    private boolean mHasGotObservers = false;

    // Releasable
    //

    private AtomicBoolean mReleased = new AtomicBoolean(false);

    // SessionContextOwner
    //

    private HashSet<SessionContext> mContextList = null;

    // RelatedObjectsHolder
    //

    private ArrayList<Object> mRelatedObjectsList;
    /**
     * Both related-object containers are created lazily under a lock on this view.
     */
    private HashMap<String, Object> mRelatedObjectsMap;

    // IntervalHolder
    //

    private static int sLastInterval = 0;
    /**
     * Registry of every interval across all instances, keyed by an id from the shared counter
     * sLastInterval; its monitor also guards that counter and each instance's mIntervals.
     */
    private static HashMap<Integer, Timer> sIntervals = new HashMap<>();
    private HashMap<Integer, Timer> mIntervals;

    /**
     * extended() is called only when a layout dimension is positive, so the default MATCH_PARENT
     * constructors leave the frame model off until something calls extended().
     */
    public ExtendedView(Context context, LayoutParams layout, boolean autoLayout) {
        super(context);

        mAutoLayout = autoLayout;

        setLayoutParams(layout);

        // Pivot at the top-left corner, so scale and rotation act from the frame origin instead of
        // the centre.
        setPivotX(0.0f);
        setPivotY(0.0f);

        setSoundEffectsEnabled(false);

        // Enabling the helper here copies the layout width and height into mWidth and mHeight
        // right away.
        if (layout.width > 0 || layout.height > 0) {
            extended();
        }
    }

    public ExtendedView(Context context, LayoutParams layout) {
        this(context, layout, false);
    }

    public ExtendedView(Context context, int width, int height) {
        this(context, new FrameLayout.LayoutParams(width, height));
    }

    public ExtendedView(Context context) {
        this(context, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ExtendedView withColor(String color) {
        // The string is turned into a color int by Colors.asColor and passed to the int overload.
        return withColor(Colors.asColor(color));
    }

    public ExtendedView withColor(int color) {
        setBackgroundColor(color);
        return this;
    }

    // Auto-layout
    //

    public void setAutoLayout(boolean value) {
        mAutoLayout = value;
    }

    public boolean allowSubChildren() {
        return mAllowSubChildren;
    }

    public void setAllowSubChildren(boolean value) {
        mAllowSubChildren = value;
    }

    public List<ExtendedView> getSubChildren() {
        return mSubChildren != null ? mSubChildren : Collections.<ExtendedView>emptyList();
    }

    /**
     * addView runs first, so a view that already has a parent makes ViewGroup throw before the
     * list is touched; the list is kept free of duplicates.
     */
    public void addSubChild(ExtendedView view) {
        addView(view);

        if (mSubChildren == null) {
            mSubChildren = new ArrayList<>(1);
            mSubChildren.add(view);
        } else if (!mSubChildren.contains(view)) {
            mSubChildren.add(view);
        }
    }

    /**
     * Removing a view that was never a sub-child is harmless here; only the list entry is
     * conditional.
     */
    public void removeSubChild(ExtendedView view) {
        removeView(view);

        if (mSubChildren != null) {
            mSubChildren.remove(view);
        }
    }

    /**
     * Counts every ancestor, including the final parent that is not a View, so a view attached
     * directly under a window root gets 1.
     */
    public int getNumberOfParents() {
        int depth = 0;

        ViewParent p;

        p = getParent();

        while (p != null) {
            depth++;
            if (p instanceof View) {
                p = ((View)p).getParent();
            } else {
                p = null;
            }
        }

        return depth;
    }

    public List<Integer> getChildIndexList() {
        return getChildIndexList(null);
    }

    /**
     * Builds the index path from the top down to this view by inserting each index at the front.
     * Example: this is child 2 of G, and G is child 0 of rootView R: the first pass gives [2], the
     * next gives [0, 2], then p == R stops. With a null rootView the walk goes on until a parent
     * is not a ViewGroup.
     */
    public List<Integer> getChildIndexList(ViewGroup rootView) {
        List<Integer> list = new ArrayList<>();

        ViewParent p;
        View v = this;

        p = getParent();

        while (p != null) {
            if (p instanceof ViewGroup) {
                list.add(0, ((ViewGroup)p).indexOfChild(v));
            } else {
                v = null;
                p = null;

                continue;
            }

            if (p == rootView) { break; }

            if (p instanceof View) {
                v = (View) p;
            } else {
                v = null;
            }

            p = ((View)p).getParent();
        }

        return list;
    }

    /**
     * Returns the nearest ExtendedView ancestor with sub-children allowed, or null once the walk
     * runs past the last View parent.
     */
    public ExtendedView getFirstParentAllowingSubChildren() {
        ViewParent p;

        p = getParent();

        while (p != null) {
            if (p instanceof View) {
                if (p instanceof ExtendedView && ((ExtendedView) p).allowSubChildren()) {
                    return (ExtendedView) p;
                } else {
                    p = ((View) p).getParent();
                }
            } else {
                p = null;
            }
        }

        return (ExtendedView) p;
    }

    // Custom click events
    //

    public static List<View> findSubviewsAtLocation(ViewGroup superview, int x, int y) {
        List<View> subviews = new ArrayList<>();

        int count = superview.getChildCount();
        int startIndex = count - 1;
        int endIndex = 0;

        for (int i = startIndex ; i >= endIndex; --i) {
            View view = superview.getChildAt(i);

            int vx = (int)getRawX(view);
            int vy = (int)getRawY(view);
            int vw = view.getWidth();
            int vh = view.getHeight();

            Rect f = new Rect(vx, vy, vx + vw, vy + vh);

            if (f.left <= x
                    && f.right > x
                    && f.top <= y
                    && f.bottom > y) {
                subviews.add(view);
            }
        }

        return subviews;
    }


    public List<View> findSubviewsAtLocation(int x, int y) {
        return findSubviewsAtLocation(this, x, y);
    }

    /**
     * Only the topmost hit child is tried; views under it are never offered the event. If nothing
     * below takes it, this view's own listener does, and any listener that is set counts as
     * handled.
     */
    public boolean dispatchCustomClickEvent(int x, int y) {
        boolean found = false;

        List<View> subviews = findSubviewsAtLocation(x, y);

        if (subviews.size() > 0) {
            View topmostView = subviews.get(0);

            if (topmostView instanceof ExtendedView) {
                found = ((ExtendedView) topmostView).dispatchCustomClickEvent(x, y);
            } else {
                found = dispatchCustomClickEvent(topmostView, x, y);
            }
        }

        if (found == false) {
            if (mCustomClickEventListener != null) {
                mCustomClickEventListener.onClick(x, y);

                found = true;
            }
        }

        return found;
    }

    /**
     * A plain ViewGroup has no listener of its own, so it can only forward to its topmost hit
     * child; leaves and empty hits return false.
     */
    public static boolean dispatchCustomClickEvent(View target, int x, int y) {
        boolean found = false;

        if (target instanceof ViewGroup) {
            List<View> subviews = findSubviewsAtLocation((ViewGroup) target, x, y);

            if (subviews.size() > 0) {
                View topmostView = subviews.get(0);

                if (topmostView instanceof ExtendedView) {
                    found = ((ExtendedView) topmostView).dispatchCustomClickEvent(x, y);
                } else {
                    found = dispatchCustomClickEvent(topmostView, x, y);
                }
            }
        }

        return found;
    }

    public abstract static class CustomClickEventListener {
        public abstract void onClick(int x, int y);
    }

    protected CustomClickEventListener mCustomClickEventListener;

    /**
     * Same routing as dispatchCustomClickEvent, using the long-press listener at each level.
     */
    public boolean dispatchCustomLongPressEvent(int x, int y) {
        boolean found = false;

        List<View> subviews = findSubviewsAtLocation(x, y);

        if (subviews.size() > 0) {
            View topmostView = subviews.get(0);

            if (topmostView instanceof ExtendedView) {
                found = ((ExtendedView) topmostView).dispatchCustomLongPressEvent(x, y);
            } else {
                found = dispatchCustomLongPressEvent(topmostView, x, y);
            }
        }

        if (found == false) {
            if (mCustomLongPressEventListener != null) {
                mCustomLongPressEventListener.onLongPress(x, y);

                found = true;
            }
        }

        return found;
    }

    /**
     * True only when the view is shown and its screen rectangle overlaps the display area;
     * Rect.intersect returns false for an empty overlap, so a view just touching an edge counts as
     * off screen.
     */
    public boolean isVisibleOnScreen() {
        boolean result = false;

        if (isShown()) {
            int vx = (int) getRawX();
            int vy = (int) getRawY();
            int vw = getWidth();
            int vh = getHeight();

            Rect r1 = new Rect(0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

            result = r1.intersect(new Rect(vx, vy, vx + vw, vy + vh));
        }

        return result;
    }


    public static boolean dispatchCustomLongPressEvent(View target, int x, int y) {
        boolean found = false;

        if (target instanceof ViewGroup) {
            List<View> subviews = findSubviewsAtLocation((ViewGroup) target, x, y);

            if (subviews.size() > 0) {
                View topmostView = subviews.get(0);

                if (topmostView instanceof ExtendedView) {
                    found = ((ExtendedView) topmostView).dispatchCustomLongPressEvent(x, y);
                } else {
                    found = dispatchCustomLongPressEvent(topmostView, x, y);
                }
            }
        }

        return found;
    }

    public abstract static class CustomLongPressEventListener {
        public abstract void onLongPress(int x, int y);
    }

    protected CustomLongPressEventListener mCustomLongPressEventListener;

    // Resize
    //


    public interface ExtendedSizeListener {
        void onExtendedSizeUpdate(int width, int height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In auto layout the frame follows the spec size and margins are dropped, so later
        // ExtendedViewMethods getters report the measured size.
        if (mAutoLayout) {
            mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            mWidth = mMeasuredWidth;
            mHeight = mMeasuredHeight;

            mMarginLeft = 0.0f;
            mMarginTop = 0.0f;
            mMarginRight = 0.0f;
            mMarginBottom = 0.0f;
        }

        if (mExtendedMethods != null) {
            // Content size is the outer frame minus margins, e.g. mWidth 200 with margins 10 and
            // 15 gives 175.
            int width = (int) (mWidth - mMarginLeft - mMarginRight);
            int height = (int) (mHeight - mMarginTop - mMarginBottom);

            if (this instanceof ExtendedSizeListener) {
                ((ExtendedSizeListener) this).onExtendedSizeUpdate(width, height);
            }

            // layoutSubviews runs before children are measured, so children resized there are
            // measured with their new sizes in this same pass.
            layoutSubviews(width, height);

            if (width > 0 && height > 0) {
                try {
                    // Children still get the parent's original specs; only this view's own
                    // measured size uses the frame model.
                    measureChildren(widthMeasureSpec, heightMeasureSpec);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e("451", "null pointer when layouting " + this);
                }

                setMeasuredDimension(width, height);
            } else {
                // A content size of zero or less in either axis collapses the view to 0 x 0 and
                // skips child measuring.
                setMeasuredDimension(0, 0);
            }
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (this instanceof ExtendedSizeListener) {
                ((ExtendedSizeListener) this).onExtendedSizeUpdate(width, height);
            }

            layoutSubviews(width, height);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // The list is swapped to null before the runnables run, so any runnable queued during the
        // run waits for the next measure pass instead of changing the list being iterated.
        if (mPostLayoutRunnables != null) {
            synchronized (this) {
                List<Runnable> runnables = mPostLayoutRunnables;
                mPostLayoutRunnables = null;

                for (Runnable r : runnables) {
                    r.run();
                }
            }
        }
    }

    /**
     * Offset of this view from parent in screen coordinates, sized with this view's computed width
     * and height; calling extended() here creates the helper if it was absent.
     */
    public Rect getFrameRelativeTo(ExtendedView parent) {
        float x1 = getRawX();
        float y1 = getRawY();
        float x2 = parent.getRawX();
        float y2 = parent.getRawY();

        return new Rect(
                (int) (x1 - x2),
                (int) (y1 - y2),
                (int) (x1 - x2 + extended().getComputedWidth()),
                (int) (y1 - y2 + extended().getComputedHeight())
        );
    }

    /**
     * Lets callers reach FrameLayout's touch dispatch even when a subclass overrides
     * dispatchTouchEvent.
     */
    public boolean superDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hook for subclasses; it gets the content size (margins removed) on every measure pass,
     * whichever branch onMeasure takes.
     */
    public void layoutSubviews(int width, int height) {
    }

    // Point
    //


    public Point getRelativePointForEvent(MotionEvent event) {
        // Event raw coordinates are screen based, so subtracting this view's screen location gives
        // a point local to the view, rounded to whole pixels.
        Point point = new Point();

        int[] location = new int[2];
        getLocationOnScreen(location);

        point.x = Math.round(event.getRawX() - location[0]);
        point.y = Math.round(event.getRawY() - location[1]);

        return point;
    }

    // Raw
    //

    public float getRawX() {
        int[] location = new int[2];
        getLocationOnScreen(location);

        return location[0];
    }

    public float getRawY() {
        int[] location = new int[2];
        getLocationOnScreen(location);

        return location[1];
    }

    public static float getRawX(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        return location[0];
    }

    public static float getRawY(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        return location[1];
    }

    // View utils
    //

    public void removeFromParent() {
        // Assumes any parent is a ViewGroup; an unattached view is left alone.
        ViewGroup parent = (ViewGroup) getParent();

        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Reorders the shared parent so this view sits just above view. Example with [A, this, V, B,
     * C]: bringChildToFront(this) gives [A, V, B, C, this], V is at 1, and the loop runs twice,
     * each time moving the child at index 2 to the front: [A, V, C, this, B], then [A, V, this, B,
     * C]. Nothing changes when the views have different parents.
     */
    public void bringAboveView(View view) {
        ViewParent myParent = view.getParent();
        ViewParent itsParent = getParent();

        if (myParent == itsParent && myParent != null && myParent instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) myParent;

            int lastIndex = parent.getChildCount();
            parent.bringChildToFront(this);

            int ourIndex = parent.indexOfChild(view);

            for (int i = ourIndex; i + 2 < lastIndex; i++) {
                View child = parent.getChildAt(ourIndex + 1);

                if (child != null) {
                    parent.bringChildToFront(child);
                }
            }
        }
    }

    public boolean areExtendedViewMethodsEnabled() {
        return mExtendedMethods != null;
    }

    /**
     * The next extended() call builds a new helper, which reloads width, height, x and y from the
     * current LayoutParams and view position.
     */
    public void resetExtendedViewMethods() {
        mExtendedMethods = null;
    }

    public ExtendedViewMethods extended() {
        if (mExtendedMethods == null)
            mExtendedMethods = new ExtendedViewMethods(this);

        return mExtendedMethods;
    }

    /**
     * Setters write the frame fields of the outer view, then, unless auto layout is on, push
     * margin-adjusted values to the real view. LayoutParams fields are set directly and no
     * requestLayout is made here, so size changes show on the next layout pass.
     */
    public class ExtendedViewMethods {
        private ExtendedView mView;

        /**
         * Layout constants such as MATCH_PARENT (-1) become 0 through Math.max; x and y are taken
         * from the view's current position as is.
         */
        private ExtendedViewMethods(ExtendedView view) {
            mView = view;

            // Init width and height
            //

            ExtendedView.this.mWidth = Math.max(0, view.getLayoutParams().width);
            ExtendedView.this.mHeight = Math.max(0, view.getLayoutParams().height);

            // Init x and y
            //

            ExtendedView.this.mX = view.getX();
            ExtendedView.this.mY = view.getY();
        }

        /**
         * Each call makes a new animator bound to this view.
         */
        public ExtendedViewPropertyAnimator animate() {
            return new ExtendedViewPropertyAnimator(this.mView);
        }

        /**
         * Unlike the size setters, setX and setY move the real view even in auto layout.
         */
        public ExtendedViewMethods setX(float x) {
            ExtendedView.this.mX = x;

            mView.setX(ExtendedView.this.mX + ExtendedView.this.mMarginLeft);

            return this;
        }

        public ExtendedViewMethods setY(float y) {
            ExtendedView.this.mY = y;

            mView.setY(ExtendedView.this.mY + ExtendedView.this.mMarginTop);

            return this;
        }

        /**
         * Example: width 200 with left and right margins 10 and 15 sets the layout width to 175;
         * margins larger than the width clamp it to 0.
         */
        public ExtendedViewMethods setWidth(int width) {
            ExtendedView.this.mWidth = width;

            if (ExtendedView.this.mAutoLayout == false) {
                mView.getLayoutParams().width = Math.round(Math.max(0.0f, ExtendedView.this.mWidth - ExtendedView.this.mMarginLeft - ExtendedView.this.mMarginRight));
            }

            return this;
        }

        public ExtendedViewMethods setHeight(int height) {
            ExtendedView.this.mHeight = height;

            if (ExtendedView.this.mAutoLayout == false) {
                mView.getLayoutParams().height = Math.round(Math.max(0.0f, ExtendedView.this.mHeight - ExtendedView.this.mMarginTop - ExtendedView.this.mMarginBottom));
            }

            return this;
        }

        /**
         * Sets all four frame values first, so the margin-adjusted position and size come from the
         * new rectangle together.
         */
        public ExtendedViewMethods setRect(Rect rect) {
            ExtendedView.this.mX = rect.left;
            ExtendedView.this.mY = rect.top;
            ExtendedView.this.mWidth = rect.width();
            ExtendedView.this.mHeight = rect.height();

            if (ExtendedView.this.mAutoLayout == false) {
                mView.setX(ExtendedView.this.mX + ExtendedView.this.mMarginLeft);
                mView.setY(ExtendedView.this.mY + ExtendedView.this.mMarginTop);

                mView.getLayoutParams().width = Math.round(Math.max(0.0f, ExtendedView.this.mWidth - ExtendedView.this.mMarginLeft - ExtendedView.this.mMarginRight));
                mView.getLayoutParams().height = Math.round(Math.max(0.0f, ExtendedView.this.mHeight - ExtendedView.this.mMarginTop - ExtendedView.this.mMarginBottom));
            }

            return this;
        }

        /**
         * In auto layout the rectangle starts at 0, 0 with the measured size; otherwise it is the
         * outer frame, margins included.
         */
        public Rect getRect() {
            return ExtendedView.this.mAutoLayout ?
                    new Rect(0, 0, ExtendedView.this.mMeasuredWidth, ExtendedView.this.mMeasuredHeight) :
                    new Rect((int) ExtendedView.this.mX, (int) ExtendedView.this.mY, (int) ExtendedView.this.mX + ExtendedView.this.mWidth, (int) ExtendedView.this.mY + ExtendedView.this.mHeight);
        }

        /**
         * Margins.asMargins gets the current width and height and its four values are used in
         * left, top, right, bottom order, so set the size before calling this.
         */
        public ExtendedViewMethods setMargins(Object margins) {
            float[] values = Margins.asMargins(margins, ExtendedView.this.mWidth, ExtendedView.this.mHeight);

            return setMargins(values[0], values[1], values[2], values[3]);
        }

        public ExtendedViewMethods setMargins(float margins) {
            return setMargins(margins, margins, margins, margins);
        }

        /**
         * Margins are stored even in auto layout, but onMeasure zeroes them there on each pass.
         */
        public ExtendedViewMethods setMargins(float marginLeft, float marginTop, float marginRight, float marginBottom) {
            ExtendedView.this.mMarginLeft = marginLeft;
            ExtendedView.this.mMarginTop = marginTop;
            ExtendedView.this.mMarginRight = marginRight;
            ExtendedView.this.mMarginBottom = marginBottom;

            if (ExtendedView.this.mAutoLayout == false) {
                mView.setX(ExtendedView.this.mX + ExtendedView.this.mMarginLeft);
                mView.setY(ExtendedView.this.mY + ExtendedView.this.mMarginTop);

                mView.getLayoutParams().width = Math.round(Math.max(0.0f, ExtendedView.this.mWidth - ExtendedView.this.mMarginLeft - ExtendedView.this.mMarginRight));
                mView.getLayoutParams().height = Math.round(Math.max(0.0f, ExtendedView.this.mHeight - ExtendedView.this.mMarginTop - ExtendedView.this.mMarginBottom));
            }

            return this;
        }

        /**
         * Plain getters return the outer frame; the Computed variants return the inset content
         * box. In auto layout x and y are always 0 and both widths equal the measured width.
         */
        public float getX() {
            return ExtendedView.this.mAutoLayout ? 0.0f : ExtendedView.this.mX;
        }

        public float getComputedX() {
            return ExtendedView.this.mAutoLayout ? 0.0f : ExtendedView.this.mX + ExtendedView.this.mMarginLeft;
        }

        public float getY() {
            return ExtendedView.this.mAutoLayout ? 0.0f : ExtendedView.this.mY;
        }

        public float getComputedY() {
            return ExtendedView.this.mAutoLayout ? 0.0f : ExtendedView.this.mY + ExtendedView.this.mMarginTop;
        }

        public int getWidth() {
            return ExtendedView.this.mAutoLayout ? ExtendedView.this.mMeasuredWidth : ExtendedView.this.mWidth;
        }

        public float getComputedWidth() {
            return ExtendedView.this.mAutoLayout ? ExtendedView.this.mMeasuredWidth : ExtendedView.this.mWidth - ExtendedView.this.mMarginLeft - ExtendedView.this.mMarginRight;
        }

        public int getHeight() {
            return ExtendedView.this.mAutoLayout ? ExtendedView.this.mMeasuredHeight : ExtendedView.this.mHeight;
        }

        public float getComputedHeight() {
            return ExtendedView.this.mAutoLayout ? ExtendedView.this.mMeasuredHeight : ExtendedView.this.mHeight - ExtendedView.this.mMarginTop - ExtendedView.this.mMarginBottom;
        }
    }

    // RelatedObjectsHolder
    //

    @Override
    public List<Object> getRelatedObjectsList() {
        // Double-checked creation under the view's lock, so concurrent first callers share one
        // list.
        if (mRelatedObjectsList == null) {
            synchronized (this) {
                if (mRelatedObjectsList == null) {
                    mRelatedObjectsList = new ArrayList<>();
                }
            }
        }

        return mRelatedObjectsList;
    }

    @Override
    public Map<String, Object> getRelatedObjectsMap() {
        if (mRelatedObjectsMap == null) {
            synchronized (this) {
                if (mRelatedObjectsMap == null) {
                    mRelatedObjectsMap = new HashMap<>();
                }
            }
        }

        return mRelatedObjectsMap;
    }

    // NotificationCenterAware
    //


    @Override
    public void observeNotification(String name, NotificationCenter.NotificationObserver observer) {
        // After release, new observers are dropped without any error.
        if (!isReleased()) {
            mHasGotObservers = true;

            NotificationCenter.defaultCenter().addObserver(name, observer);
        }
    }


    @Override
    public void removeObserversForNotification(String name) {
        // Removal is skipped unless this view has registered an observer at least once, which
        // saves a lookup for views that never observed anything.
        if (mHasGotObservers) {
            NotificationCenter.defaultCenter().removeObserverForNameAndOwner(name, this);
        }
    }


    @Override
    public void removeAllNotificationObservers() {
        if (mHasGotObservers) {
            NotificationCenter.defaultCenter().removeObserversOfOwner(this);
        }
    }

    // IntervalHolder
    //


    public static void clearAllObjectIntervals() {
        synchronized (sIntervals) {
            List<Integer> intervals = new ArrayList<>();
            intervals.addAll(sIntervals.keySet());

            for (int interval : intervals) {
                sIntervals.get(interval).cancel();
                sIntervals.remove(interval);
            }
        }
    }

    /**
     * Returns the live per-instance map, not a copy, or an empty immutable map if none was ever
     * set.
     */
    public Map<Integer, Timer> getIntervals() {
        synchronized (sIntervals) {
            return mIntervals != null ? mIntervals : Collections.<Integer, Timer>emptyMap();
        }
    }

    /**
     * Ids come from a counter shared by all instances, start at 1 and never repeat in the process;
     * -1 means the view was released. Each interval gets its own Timer, so its own thread, with
     * the first run after millis and then every millis. Timer rejects a millis of zero or less,
     * and a TimerTask can be scheduled only once.
     */
    @Override
    public int setInterval(TimerTask callback, long millis) {
        int index = -1;

        if (!isReleased()) {
            synchronized (sIntervals) {
                if (mIntervals == null) {
                    mIntervals = new HashMap<>();
                }

                Timer timer = new Timer();
                int interval = sLastInterval + 1;

                sLastInterval = interval;

                timer.schedule(callback, millis, millis);

                mIntervals.put(interval, timer);

                sIntervals.put(interval, timer);

                index = interval;
            }
        }

        return index;
    }


    @Override
    public void clearInterval(int interval) {
        if (mIntervals != null) {
            synchronized (sIntervals) {
                if (mIntervals.containsKey(interval)) {
                    mIntervals.get(interval).cancel();
                    mIntervals.remove(interval);
                    sIntervals.remove(interval);
                }
            }
        }
    }


    @Override
    public void clearAllIntervals() {
        if (mIntervals != null) {
            synchronized (sIntervals) {
                // Iterate over a copy since entries are removed while looping
                for (int interval : new ArrayList<>(mIntervals.keySet())) {
                    mIntervals.get(interval).cancel();
                    mIntervals.remove(interval);
                    sIntervals.remove(interval);
                }
            }
        }
    }

    // SessionContextOwner
    //

    @Override
    public HashSet<SessionContext> getContextList() {
        // Lazily created; the second null check under the lock makes racing first callers get the
        // same set.
        if (mContextList != null) {
            return mContextList;
        } else {
            synchronized (this) {
                if (mContextList != null) {
                    return mContextList;
                }

                mContextList = new HashSet<>();
                return mContextList;
            }
        }
    }

    /**
     * Returns null and registers nothing once released. The new context is bound to the calling
     * thread's TaskManager, this owner and the callback, then run at once.
     */
    @Override
    public SessionContext addReactiveCallback(final SessionContext.SessionContextRunCallback callback, final Session session) {
        SessionContext context = null;

        if (!isReleased()) {
            context = session.getNewContextForSession();

            context.setTaskManager(TaskManager.current());
            context.setOwner(this);
            context.setOnRun(callback);
            // On invalidation the old context is released and a fresh one is created with the same
            // callback and session, so the callback keeps firing for as long as the view is not
            // released.
            context.setOnInvalidate(new SessionContext.SessionContextInvalidateCallback() {
                @Override
                public void invalidate(Object owner, SessionContext context) {
                    context.release();

                    // Re-add callback for a new context
                    //

                    addReactiveCallback(callback, session);
                }
            });

            final SessionContext newContext = context;

            // The new context is added to the owner's list through the session's TaskManager
            // instead of directly.
            context.getSession().getTaskManager().add(new Runnable() {
                public void run() {
                    getContextList().add(newContext);
                }
            }, true);

            context.run();
        }

        return context;
    }

    /**
     * Queues r to run at the end of the next onMeasure and requests layout. On the main thread the
     * queueing is done at once; from other threads it is posted to the main TaskManager, since
     * requestLayout is a UI-thread call.
     */
    public void performLayoutAndRunnable(final Runnable r) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {

                    if (mPostLayoutRunnables == null) {
                        mPostLayoutRunnables = new ArrayList<>(1);
                    }

                    mPostLayoutRunnables.add(new Runnable() {
                        @Override
                        public void run() {
                            r.run();
                        }
                    });

                    requestLayout();
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            TaskManager.main().add(task, false);
        }
    }


    /**
     * Callbacks, owner and task manager are detached before release, so nothing that
     * addReactiveCallback attached is still in place when the context is released.
     */
    @Override
    public void removeReactiveContext(SessionContext context) {
        context.setOnInvalidate(null);
        context.setOnRun(null);

        context.setOwner(null);
        context.setTaskManager(null);

        context.release();
    }


    @Override
    public void removeAllReactiveContextes() {
        if (mContextList != null) {
            // Walks a snapshot of the set, then drops the whole set; a later getContextList call
            // makes a new empty one.
            for (SessionContext context : new HashSet<>(getContextList())) {
                removeReactiveContext(context);
            }

            synchronized (this) {
                mContextList = null;
            }
        }
    }

    // Release
    //

    @Override
    public boolean release() {
        boolean result = mReleased.compareAndSet(false, true);

        if (TaskManager.current() != TaskManager.main()) {
            TaskManager.main().add(new Runnable() {
                @Override
                public void run() {
                    clearAllIntervals();
                    removeAllNotificationObservers();
                    removeAllReactiveContextes();
                    removeFromParent();
                    removeAllViews();
                }
            }, false);
        } else {
            clearAllIntervals();
            removeAllNotificationObservers();
            removeAllReactiveContextes();
            removeFromParent();
            removeAllViews();
        }

        return result;
    }


    public boolean isReleased() {
        return mReleased.get();
    }
}
