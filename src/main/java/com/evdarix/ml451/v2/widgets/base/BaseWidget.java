/*
 * Base for widgets that a singleton Bridge drives through instructions. Settings for appearance,
 * layout and touch are kept in fields, replayed onto a new Android View in setupView, and applied
 * straight to the live view once it exists. handleInstruction diverts filter changes; while a
 * batch filter is set, it records other instructions per filter so invalidateFilters can run them
 * when the filter starts matching. The filter is rechecked after a measure, a selector-class
 * change or a filter change. createViewIfNeeded and destroyViewIfNeeded bracket the view's life,
 * and events and the key-path raw-param map go through the Bridge.
 */
package com.evdarix.ml451.v2.widgets.base;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.animations.WidgetAnimator;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseWidget implements Widget {

    public static final boolean DEBUG = false;
    /**
     * Log tag used when runInstruction reports an instruction that cannot run yet.
     */
    public static final String TAG = "451/BaseWidget";

    /**
     * Null until createViewIfNeeded runs and again after destroyViewIfNeeded; getWidth and
     * getHeight report 0 while it is null.
     */
    protected View mView;
    /**
     * Last settled opacity: setupView applies it only when it differs from 1, and the fade
     * callbacks update it so a recreated view starts at the value the last fade reached.
     */
    protected float mAlpha = 1;
    /**
     * Zero equals Color.TRANSPARENT, so setupView leaves the view's background alone until a color
     * instruction sets another value.
     */
    protected int mBackgroundColor = 0;
    private boolean mShouldKeepViewAlive = false;
    /**
     * True from the end of createViewIfNeeded until destroyViewIfNeeded; runInstruction checks it
     * to choose between changing the live view and only storing the value for setupView.
     */
    private boolean mViewReady = false;
    /**
     * Whether mCurrentFilter accepts this widget; true while there is no filter, so instructions
     * run as soon as they arrive.
     */
    private boolean mCurrentFilterMatches = true;
    /**
     * Stops destroyViewIfNeeded from starting a second teardown if it is reached again from
     * onDestroyView or from the view's removal.
     */
    private boolean mDestroyingView = false;
    private boolean mShouldHandleTouchEvents = false;
    private boolean mShouldInterceptTouch = false;
    private boolean mDidSetPadding = false;
    /**
     * Set at view creation and by invalidateLayoutInternal; the next measure then rechecks filters
     * even if the size is the same, and clears the flag.
     */
    private boolean mInvalidateLayout = false;
    private boolean mHasCustomLayout = false;
    private boolean mShouldFadeInWhenViewIsCreated = false;
    /**
     * Size from the last measure spec, compared with each new one to detect a resize; reset to 0
     * at view creation so the first non-zero measure counts as a change.
     */
    private int mLastLayoutWidth = 0;
    private int mLastLayoutHeight = 0;
    private int mMeasuredWidth = 0;
    private int mMeasuredHeight = 0;
    /**
     * Padding in pixels after scaling; applyPadding uses these values only after a padding
     * instruction has set mDidSetPadding.
     */
    protected int mPaddingTop = 0;
    protected int mPaddingRight = 0;
    protected int mPaddingBottom = 0;
    protected int mPaddingLeft = 0;
    /**
     * Last page sent by emitOnPageChangeEvent; -1 lets a first page of 0 through.
     */
    private int mLastPageChangeEventValue = -1;
    /**
     * Last item sent by emitOnItemChangeEvent; -1 lets a first item of 0 through.
     */
    private int mLastItemChangeEventValue = -1;
    private Map<String, Object> mRawParams = new HashMap<>();

    /**
     * Instructions already run under a matching filter. Set.add returns false for one already
     * here, so invalidateFilters does not run it twice; removing it when its filter stops matching
     * lets it run again on the next match.
     */
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();
    /**
     * Instructions recorded under each batch filter, kept in arrival order; invalidateFilters
     * replays each list in that order.
     */
    protected Map<Filter.BatchFilter, List<Instruction>> mInstructionsByFilter = new HashMap<>();
    protected Filter.BatchFilter mCurrentFilter = null;
    protected boolean mIsMeasured = false;
    /**
     * Resizes seen during the last second: each resize adds one and posts a decrement 1000 ms
     * later, so isResizing stays true for one second after the latest resize.
     */
    protected int mNumberOfResizes = 0;

    /**
     * Pixels after scaling, or MATCH_PARENT or WRAP_CONTENT; setupView turns these into the view's
     * layout params.
     */
    protected int mPreferredWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int mPreferredHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int mPreferredLeft = 0;
    protected int mPreferredTop = 0;

    /**
     * Item index requested before the view existed; -1 means no request is waiting.
     */
    protected int mCurrentItemToSet = -1;
    protected float mOffScreenPreload = 1;

    protected boolean mShouldForceViewToRemoveFromParentOnDestroy = false;

    /**
     * Set by the callback instructions and checked both in the gesture listener and in onClick,
     * onDoubleTap and onLongPress.
     */
    protected boolean mShouldEmitOnClickEvent = false;
    protected boolean mShouldEmitOnDoubleTapEvent = false;
    protected boolean mShouldEmitOnLongPressEvent = false;

    /**
     * Built lazily once touch callbacks are wanted; destroyViewIfNeeded clears it, so the touch
     * listener left on the old view stops forwarding events.
     */
    protected GestureDetector mGestureDetector = null;

    private int mObjectId = -1;

    /**
     * onCreate runs inside this constructor, before any subclass constructor body or subclass
     * field initializer, so an override must not depend on subclass fields.
     */
    public BaseWidget() {
        this.onCreate();
    }

    public abstract void onCreateView();

    public abstract void onDestroyView();

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void setObjectId(int id) {
        mObjectId = id;
    }

    public int getId() {
        // Falls back to the Bridge's id for this object when setObjectId has not been called.
        return mObjectId != -1 ? mObjectId : Bridge.getInstance().getObjectId(this);
    }

    public void forceDestroyedViewToRemoveFromParent() {
        mShouldForceViewToRemoveFromParentOnDestroy = true;
    }

    @Override
    public void createViewIfNeeded() {
        // Sizes are reset and the layout flag set so the first measure counts as a resize and
        // reruns the filters. The view is registered with the Bridge before setupView and
        // onCreateView so view-to-widget lookups work inside those steps.
        if (!mViewReady) {
            mMeasuredWidth = 0;
            mMeasuredHeight = 0;
            mLastLayoutWidth = 0;
            mLastLayoutHeight = 0;
            mInvalidateLayout = true;
            mView = createView();
            Bridge.getInstance().putWidgetForView(mView, this);
            setupView(mView);
            onCreateView();

            // Only a pending index above 0 is applied, without animation; a pending 0 or no
            // request takes the else branch and sends page 0. The field is cleared before the call
            // so the same index is not applied again on a later view creation.
            if (mCurrentItemToSet > 0) {
                int index = mCurrentItemToSet;
                mCurrentItemToSet = -1;
                setCurrentItem(index, false);
            } else {
                emitOnPageChangeEvent(0);
            }

            // Set last, so instructions arriving during onCreateView or setCurrentItem are stored
            // rather than applied to the view.
            mViewReady = true;
        }
    }

    @Override
    public void handleInstruction(Instruction instruction) {
        // Filter add and remove never reach runInstruction. Any other instruction is recorded
        // under the current non-empty filter. If that filter matches, the instruction is marked
        // active before it runs, so the next invalidateFilters skips it. If the filter does not
        // match, the instruction is only stored until invalidateFilters finds a match.
        switch (instruction.type) {
            case ADD_FILTER: {
                addFilter(Filter.fromInstruction(instruction));
                break;
            }
            case REMOVE_FILTER: {
                removeFilter(Filter.fromInstruction(instruction));
                break;
            }
            default: {
                if (mCurrentFilter != null && mCurrentFilter.size() > 0) {
                    keepInstructionForBatchFilter(mCurrentFilter, instruction);
                    if (mCurrentFilterMatches) {
                        mCurrentActiveFilteredInstructions.add(instruction);
                    }
                }
                if (mCurrentFilterMatches) {
                    runInstruction(instruction);
                }
                break;
            }
        }
    }

    public int getPreferredWidth() {
        return mPreferredWidth;
    }

    public int getPreferredHeight() {
        return mPreferredHeight;
    }

    @Override
    public int getWidth() {
        final View view = getView();
        // Reports the width from the last measure spec, not the view's current width.
        return view == null ? 0 : mMeasuredWidth;
    }

    @Override
    public int getHeight() {
        final View view = getView();
        return view == null ? 0 : mMeasuredHeight;
    }

    @Override
    public boolean isVertical() {
        // A square, including 0 by 0 with no view, counts as vertical.
        return getWidth() <= getHeight();
    }

    @Override
    public boolean isHorizontal() {
        return getWidth() > getHeight();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void destroyViewIfNeeded() {
        if (mViewReady) {
            // Does nothing while no view is ready, while the view is kept alive, or while a
            // teardown is already running.
            if (!mShouldKeepViewAlive && !mDestroyingView) {
                mDestroyingView = true;
                // The subclass hooks run first, while the view is still registered, and the same
                // captured instance is then unregistered and detached.
                final View view = mView;
                mGestureDetector = null;
                onDestroyView();
                onDestroyViewInternal();
                Bridge.getInstance().removeWidgetForView(view, this);
                final ViewParent parent = view.getParent();
                // AdapterView parents are skipped because AdapterView.removeView throws
                // UnsupportedOperationException; the catch covers other containers that throw the
                // same way.
                if (parent instanceof ViewGroup && !(parent instanceof AdapterView)) {
                    try {
                        ((ViewGroup) parent).removeView(view);
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                mView = null;
                mViewReady = false;
                mDestroyingView = false;
            }
        }
    }

    public void keepInstructionForBatchFilter(Filter.BatchFilter filter, Instruction instruction) {
        // Creates the list for a filter on first use; the same instruction added twice is kept
        // twice.
        List<Instruction> localInstructions = mInstructionsByFilter.get(filter);
        if (localInstructions == null) {
            localInstructions = new ArrayList<>();
            mInstructionsByFilter.put(filter, localInstructions);
        }
        localInstructions.add(instruction);
    }

    protected View createView() {
        // Default view whose onMeasure reports the spec sizes to the widget before normal
        // measuring. A subclass that builds its own view gets resize tracking and filter rechecks
        // only if it calls onWidgetMeasureInternal.
        return new View(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
    }

    protected void setupView(View view) {
        // New layout params are set so that later width and height instructions can change
        // getLayoutParams in place.
        view.setLayoutParams(new ViewGroup.LayoutParams(mPreferredWidth, mPreferredHeight));
        if (mAlpha != 1) {
            view.setAlpha(mAlpha);
        }
        if (mBackgroundColor != Color.TRANSPARENT) {
            view.setBackgroundColor(mBackgroundColor);
        }
        applyPadding(view);

        if (mShouldFadeInWhenViewIsCreated) {
            WidgetAnimator.fadeIn(this);
        }
        // Both branches set the view's touch listener, so when touch callbacks are wanted the
        // gesture detector wins and intercepting is not installed.
        if (mShouldHandleTouchEvents) {
            initGestureDetectorIfNeeded();
        } else if (mShouldInterceptTouch) {
            interceptTouch();
        }
    }

    protected void applyPadding(View view) {
        if (mDidSetPadding) {
            view.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }
    }

    protected void onWidgetMeasureInternal(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec.getSize drops the mode, so an unspecified spec is treated as its size, often
        // 0.
        final int _width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int _height = View.MeasureSpec.getSize(heightMeasureSpec);
        onWidgetMeasureInternalParsed(_width, _height);
    }

    protected void onWidgetMeasureInternalParsed(int width, int height) {
        boolean didChange = false;
        boolean invalidateFilters = false;
        boolean layoutInvalidated = mInvalidateLayout;

        // Example: a fresh view at 0 by 0 measured at 320 by 480 is a change, so the resize count
        // rises, filters rerun and onWidgetMeasure gets true. A later pass at 320 by 480 with no
        // layout request changes nothing and the hook gets false.
        if (width != mLastLayoutWidth || height != mLastLayoutHeight) {
            mLastLayoutWidth = width;
            mLastLayoutHeight = height;
            mMeasuredWidth = width;
            mMeasuredHeight = height;
            didChange = true;
            invalidateFilters = true;
        }

        if (layoutInvalidated) {
            invalidateFilters = true;
        }

        if (didChange) {
            mNumberOfResizes++;
        }

        if (invalidateFilters) {
            invalidateFilters();
        }

        onWidgetMeasure(didChange | layoutInvalidated, width, height);

        // Cleared only after the hook has run.
        mInvalidateLayout = false;

        // Only a real size change schedules the matching decrement of mNumberOfResizes.
        if (didChange) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNumberOfResizes--;
                }
            }, 1000);
        }

        mIsMeasured = true;
    }

    public boolean isRootResizing() {
        // Asks the widget of the root view the Bridge marks for this view; false when the view,
        // root or widget is missing.
        if (mView != null) {
            View rootView = Bridge.getInstance().getMarkedRootView(mView);
            if (rootView != null) {
                Widget widget = Bridge.getInstance().getWidgetForView(rootView);
                if (widget != null) {
                    return widget.isResizing();
                }
            }
        }
        return false;
    }

    @Override
    public boolean isResizing() {
        return mNumberOfResizes > 0;
    }

    public boolean isMeasured() {
        return mIsMeasured;
    }

    public void onWidgetMeasure(boolean isInvalidatingLayout, int width, int height) {
    }

    public void invalidateFilters() {
        // Rechecks the current filter, then walks every recorded filter. Instructions under a
        // matching filter run once each, in order; under a non-matching one they are marked
        // inactive. Leaving a filter does not undo the values its instructions set. Filters are
        // visited in HashMap order, so the order across different filters is not fixed.
        mCurrentFilterMatches = mCurrentFilter == null || mCurrentFilter.matchesWithObject(this);
        for (Filter.BatchFilter filter : mInstructionsByFilter.keySet()) {
            if (filter.matchesWithObject(this)) {
                List<Instruction> instructions = mInstructionsByFilter.get(filter);
                for (Instruction instruction : instructions) {
                    if (mCurrentActiveFilteredInstructions.add(instruction)) {
                        runInstruction(instruction);
                    }
                }
            } else {
                List<Instruction> instructions = mInstructionsByFilter.get(filter);
                for (Instruction instruction : instructions) {
                    mCurrentActiveFilteredInstructions.remove(instruction);
                }
            }
        }
    }

    public void addFilter(Filter filter) {
        // Each change builds a new BatchFilter rather than changing the old one, and filters are
        // rechecked at once.
        if (mCurrentFilter == null) {
            mCurrentFilter = new Filter.BatchFilter(filter);
        } else {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(filter);
        }
        invalidateFilters();
    }

    public void removeFilter(Filter filter) {
        // Expects a current filter from an earlier ADD_FILTER.
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(filter);
        invalidateFilters();
    }

    public void runInstruction(Instruction instruction) {
        // Each case stores the value for setupView and applies it to the view only when it is
        // ready. Types not listed have no effect here.
        switch (instruction.type) {
            case WIDGET_SET_BACKGROUND_COLOR: {
                mBackgroundColor = Colors.asColor(instruction.params[0]);
                if (mViewReady) {
                    getView().setBackgroundColor(mBackgroundColor);
                }
                break;
            }
            case WIDGET_SET_ALPHA: {
                mAlpha = ((Number) instruction.params[0]).floatValue();
                if (mViewReady) {
                    getView().setAlpha(mAlpha);
                }
                break;
            }
            case WIDGET_FADE_IN: {
                if (mViewReady) {
                    // mAlpha becomes 1 only when the animation ends; a cancelled fade leaves the
                    // stored value as it was.
                    WidgetAnimator.fadeIn(this, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAlpha = 1;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    // Without a view, opacity is stored as 1 and setupView runs the fade when the
                    // view is created.
                    mAlpha = 1;
                    mShouldFadeInWhenViewIsCreated = true;
                }
                break;
            }
            case WIDGET_FADE_OUT: {
                if (mViewReady) {
                    WidgetAnimator.fadeOut(this, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAlpha = 0;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    mAlpha = 0;
                }
                break;
            }
            case WIDGET_SET_LEFT: {
                mHasCustomLayout = true;
                // Scaled by the device factor and rounded: 33 with a factor of 1.5 gives 49.5,
                // which rounds to 50 pixels.
                mPreferredLeft = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    getView().setX(mPreferredLeft);
                    // Position and size changes request a layout and mark it invalidated, so the
                    // next measure reruns filters even if the size is the same.
                    invalidateLayout();
                }
                break;
            }
            case WIDGET_SET_TOP: {
                mHasCustomLayout = true;
                mPreferredTop = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    getView().setY(mPreferredTop);
                    invalidateLayout();
                }
                break;
            }
            case WIDGET_SET_WIDTH: {
                mHasCustomLayout = true;
                mPreferredWidth = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    // Changes the existing layout params in place; invalidateLayout then requests
                    // the layout that applies them.
                    getView().getLayoutParams().width = mPreferredWidth;
                    invalidateLayout();
                }
                break;
            }
            case WIDGET_SET_HEIGHT: {
                mHasCustomLayout = true;
                mPreferredHeight = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    getView().getLayoutParams().height = mPreferredHeight;
                    invalidateLayout();
                }
                break;
            }
            case WIDGET_FILL_PARENT_WIDTH: {
                mHasCustomLayout = true;
                mPreferredWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                if (mViewReady) {
                    getView().getLayoutParams().width = mPreferredWidth;
                    invalidateLayout();
                }
                break;
            }
            case WIDGET_FILL_PARENT_HEIGHT: {
                mHasCustomLayout = true;
                mPreferredHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                if (mViewReady) {
                    getView().getLayoutParams().height = mPreferredHeight;
                    invalidateLayout();
                }
                break;
            }
            case WIDGET_SET_PADDING: {
                // Values are cut to whole numbers before scaling: 10.7 with a factor of 1.5 gives
                // 10 times 1.5, which is 15. One value sets all sides, and two set top and bottom
                // then left and right. Otherwise four are read in top, right, bottom, left order.
                final int len = instruction.params.length;
                final float ratio = DeviceInfo.scaleFactor();
                if (len == 1) {
                    final int padding = Math.round(((Number) instruction.params[0]).intValue() * ratio);
                    mPaddingLeft = mPaddingBottom = mPaddingRight = mPaddingTop = padding;
                } else if (len == 2) {
                    mPaddingTop = mPaddingBottom = Math.round(((Number) instruction.params[0]).intValue() * ratio);
                    mPaddingRight = mPaddingLeft = Math.round(((Number) instruction.params[1]).intValue() * ratio);
                } else {
                    mPaddingTop = Math.round(((Number) instruction.params[0]).intValue() * ratio);
                    mPaddingRight = Math.round(((Number) instruction.params[1]).intValue() * ratio);
                    mPaddingBottom = Math.round(((Number) instruction.params[2]).intValue() * ratio);
                    mPaddingLeft = Math.round(((Number) instruction.params[3]).intValue() * ratio);
                }
                mDidSetPadding = true;
                if (mViewReady) {
                    getView().setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                }
                break;
            }
            case WIDGET_SET_CURRENT_ITEM: {
                final int index = ((Number) instruction.params[0]).intValue();
                // Animated when the view is live; otherwise the index waits for
                // createViewIfNeeded.
                if (mViewReady) {
                    setCurrentItem(index, true);
                } else {
                    mCurrentItemToSet = index;
                }
                break;
            }
            case WIDGET_MOVE_TO_NEXT_ITEM: {
                // A move to the next item before the view exists is dropped without a log entry,
                // unlike the previous-item case below.
                if (mViewReady) {
                    moveToNextItem(true);
                }
                break;
            }
            case WIDGET_MOVE_TO_PREVIOUS_ITEM: {
                if (mViewReady) {
                    moveToPreviousItem(true);
                } else {
                    Log.e(TAG, "Cannot move to previous item in " + this + " because view is not ready.");
                }
                break;
            }
            case WIDGET_SET_OFFSCREEN_PRELOAD: {
                // Stored for subclasses; this class does nothing else with it.
                mOffScreenPreload = ((Number) instruction.params[0]).floatValue();
                break;
            }
            case ADD_SELECTOR_CLASS: {
                Bridge.getInstance().addSelectorClass(this, (String) instruction.params[0]);
                break;
            }
            case REMOVE_SELECTOR_CLASS: {
                Bridge.getInstance().removeSelectorClass(this, (String) instruction.params[0]);
                break;
            }
            case ADD_ON_CLICK_CALLBACK: {
                // Each callback instruction turns on touch handling; the detector is built now if
                // the view exists, otherwise in setupView.
                mShouldHandleTouchEvents = true;
                mShouldEmitOnClickEvent = true;
                if (mViewReady) {
                    initGestureDetectorIfNeeded();
                }
                break;
            }
            case ADD_ON_DOUBLE_TAP_CALLBACK: {
                mShouldHandleTouchEvents = true;
                mShouldEmitOnDoubleTapEvent = true;
                if (mViewReady) {
                    initGestureDetectorIfNeeded();
                }
                break;
            }
            case ADD_ON_LONG_PRESS_CALLBACK: {
                mShouldHandleTouchEvents = true;
                mShouldEmitOnLongPressEvent = true;
                if (mViewReady) {
                    initGestureDetectorIfNeeded();
                }
                break;
            }
            case WIDGET_INTERCEPT_TOUCH: {
                mShouldInterceptTouch = true;
                if (mViewReady) {
                    interceptTouch();
                }
                break;
            }
            case SET_RAW_PARAM: {
                // The first param is a key path into the raw-param map and the second is the value
                // stored there.
                KeyPath.put(mRawParams, (String) instruction.params[0], instruction.params[1]);
                break;
            }
        }
    }

    public void onDestroyViewInternal() {
    }

    public boolean hasCustomLayout() {
        return mHasCustomLayout;
    }

    @Override
    public void onAddSelectorClass(String selectorClass) {
        // Filters are matched against this widget, so a change to its selector classes can change
        // which filters match.
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(String selectorClass) {
        invalidateFilters();
    }

    @Override
    public boolean shouldKeepViewAlive() {
        return mShouldKeepViewAlive;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public String toString() {
        // Output is the simple class name plus "#id" and ".class" parts, such as
        // "ImageWidget#logo.round". With neither, the Bridge object id is appended directly,
        // unless it is -1. Class order follows the set's iteration order.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        String id = Bridge.getInstance().getSelectorId(this);
        Set<String> classes = Bridge.getInstance().getSelectorClasses(this);
        if (id != null) {
            builder.append('#').append(id);
            if (classes.size() > 0) {
                for (String c : classes) {
                    builder.append('.');
                    builder.append(c);
                }
            }
        } else if (classes.size() > 0) {
            for (String c : classes) {
                builder.append('.');
                builder.append(c);
            }
        } else {
            int objectId = Bridge.getInstance().getObjectId(this);
            if (objectId != -1) {
                builder.append(objectId);
            }
        }
        return builder.toString();
    }

    protected void initGestureDetectorIfNeeded() {
        if (mGestureDetector == null) {
            final BaseWidget widget = this;
            mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // With click only, the click fires on tap-up at once. With double tap also
                    // wanted, this returns false and the click comes from onSingleTapConfirmed, so
                    // a double tap does not also fire a click.
                    if (mShouldEmitOnClickEvent && !mShouldEmitOnDoubleTapEvent && !Bridge.getInstance().isTouchLocked()) {
                        // A click locks touches on the shared Bridge for 500 ms. While locked,
                        // clicks, double taps and long presses are ignored for every widget that
                        // checks that lock.
                        Bridge.getInstance().addTouchLock();
                        Bridge.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Bridge.getInstance().removeTouchLock();
                            }
                        }, 500);
                        return widget.onClick(e);
                    }
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (mShouldEmitOnDoubleTapEvent && !Bridge.getInstance().isTouchLocked()) {
                        return widget.onDoubleTap(e);
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (mShouldEmitOnLongPressEvent && !Bridge.getInstance().isTouchLocked()) {
                        widget.onLongPress(e);
                    }
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Reached only after the double-tap timeout passes without a second tap.
                    if (mShouldEmitOnClickEvent && mShouldEmitOnDoubleTapEvent) {
                        if (!Bridge.getInstance().isTouchLocked()) {
                            Bridge.getInstance().addTouchLock();
                            Bridge.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Bridge.getInstance().removeTouchLock();
                                }
                            }, 500);
                            return widget.onClick(e);
                        }
                    }
                    return false;
                }
            });
            getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns true whenever a detector exists, consuming every event so the view's
                    // own touch handling does not run; after destroy it returns false.
                    boolean isEventHandled = false;
                    if (mGestureDetector != null) {
                        mGestureDetector.onTouchEvent(event);
                        isEventHandled = true;
                    }
                    return isEventHandled;
                }
            });
        }
    }

    protected boolean onClick(MotionEvent e) {
        if (mShouldEmitOnClickEvent) {
            emitOnClickEvent();
            return true;
        }
        return false;
    }

    protected boolean onDoubleTap(MotionEvent e) {
        if (mShouldEmitOnDoubleTapEvent) {
            emitOnDoubleTapEvent();
            return true;
        }
        return false;
    }

    protected boolean onLongPress(MotionEvent e) {
        if (mShouldEmitOnLongPressEvent) {
            emitOnLongPressEvent();
            return true;
        }
        return false;
    }

    protected void interceptTouch() {
        final View view = getView();
        // Consumes every touch so the view's own handling never runs. Either AdapterView class is
        // left alone, and any touch listener set earlier is replaced.
        if (!(view instanceof AdapterView || view instanceof it.sephiroth.android.library.widget.AdapterView)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
    }

    protected String viewToString(View view) {
        StringBuilder builder = new StringBuilder();
        // Like toString but with the view's class and identity hash. The anonymous view from
        // createView has an empty simple name, so "View" is used for it.
        builder.append(getClass().getSimpleName());
        builder.append('.');
        String name = view.getClass().getSimpleName();
        if (name != null && name.length() > 0) {
            builder.append(name);
        } else {
            builder.append("View");
        }

        String id = Bridge.getInstance().getSelectorId(this);
        Set<String> classes = Bridge.getInstance().getSelectorClasses(this);
        if (id != null) {
            builder.append('#').append(id);
            if (classes.size() > 0) {
                for (String c : classes) {
                    builder.append('.');
                    builder.append(c);
                }
            }
        } else if (classes.size() > 0) {
            for (String c : classes) {
                builder.append('.');
                builder.append(c);
            }
        } else {
            // Unlike toString, the object id is appended even when it is -1.
            builder.append(Bridge.getInstance().getObjectId(this));
        }
        
        builder.append('@');
        builder.append(Integer.toHexString(System.identityHashCode(view)));

        return builder.toString();
    }

    public void invalidateLayout() {
        invalidateLayoutInternal();
    }

    protected void invalidateLayoutInternal() {
        // The flag is set even without a view so it still affects the first measure after one is
        // created.
        mInvalidateLayout = true;
        if (mView != null) {
            mView.requestLayout();
        }
    }

    // Values offset by 2010000000 are raw pixels, values offset by 2000000000 are
    // fractions of refSize in 1/10000 units, anything else is scaled by the device factor.
    protected float getComputedSizeValueOf(int rawValue, int refSize) {
        // The 2010000000 tests come first because those values also pass the 2000000000 tests.
        // Examples: 2010000050 gives 50; 2000005000 with refSize 400 gives 5000 times 400 times
        // 0.0001, which is 200; -2000002500 with refSize 400 gives -100; 12 with factor 2 gives
        // 24.
        if (rawValue >= 2010000000) {
            return rawValue - 2010000000;
        } else if (rawValue <= -2010000000) {
            return rawValue + 2010000000;
        } else if (rawValue >= 2000000000) {
            return (rawValue - 2000000000) * refSize * 0.0001f;
        } else if (rawValue <= -2000000000) {
            return (rawValue + 2000000000) * refSize * 0.0001f;
        } else {
            return rawValue * DeviceInfo.scaleFactor();
        }
    }

    /**
     * No-op here; createViewIfNeeded and runInstruction call these item methods, so widgets with
     * items override them.
     */
    public void setCurrentItem(int position, boolean animated) {}

    public void moveToNextItem(boolean animated) {}

    public void moveToPreviousItem(boolean animated) {}

    public void fadeIn() {
        WidgetAnimator.fadeIn(this);
    }

    public void fadeIn(Animator.AnimatorListener listener) {
        WidgetAnimator.fadeIn(this, listener);
    }

    public void fadeIn(int duration, Animator.AnimatorListener listener) {
        WidgetAnimator.fadeIn(this, duration, listener);
    }

    public void fadeOut() {
        WidgetAnimator.fadeOut(this);
    }

    public void fadeOut(Animator.AnimatorListener listener) {
        WidgetAnimator.fadeOut(this, listener);
    }

    public void fadeOut(int duration, Animator.AnimatorListener listener) {
        WidgetAnimator.fadeOut(this, duration, listener);
    }

    public Context getContext() {
        // The context comes from the Bridge rather than the view, so it is available before any
        // view exists, as createView needs.
        return Bridge.getInstance().getContext();
    }

    public String getSelectorId() {
        return Bridge.getInstance().getSelectorId(this);
    }

    public Set<String> getSelectorClasses() {
        return Bridge.getInstance().getSelectorClasses(this);
    }

    public boolean hasSelectorClass(String selectorClass) {
        return Bridge.getInstance().hasSelectorClass(this, selectorClass);
    }

    public void addSelectorClass(String selectorClass) {
        Bridge.getInstance().addSelectorClass(this, selectorClass);
    }

    public void removeSelectorClass(String selectorClass) {
        Bridge.getInstance().removeSelectorClass(this, selectorClass);
    }

    public Handler getHandler() {
        // The Bridge's shared handler; the delayed resize decrements are posted on it.
        return Bridge.getInstance().getHandler();
    }

    public boolean isDestroyed() {
        // Depends only on whether the Bridge still holds this widget, not on whether its view
        // exists.
        return !Bridge.getInstance().contains(this);
    }

    public BaseWidget getSelf() {
        return this;
    }

    public void destroy() {
        Bridge.getInstance().destroyObject(this);
    }

    public void emitOnClickEvent() {
        // Each event is keyed by the instruction type that registered its callback and carries an
        // empty payload.
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_CLICK_CALLBACK, Collections.emptyMap());
    }

    public void emitOnDoubleTapEvent() {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_DOUBLE_TAP_CALLBACK, Collections.emptyMap());
    }

    public void emitOnLongPressEvent() {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_LONG_PRESS_CALLBACK, Collections.emptyMap());
    }

    public void emitOnLoadEvent() {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_LOAD_CALLBACK, Collections.emptyMap());
    }

    public void emitOnChangeEvent(Object... params) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_CHANGE_CALLBACK, params);
    }

    public void emitOnTextChangeEvent(Object... params) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_TEXT_CHANGE_CALLBACK, params);
    }

    public void emitOnPageChangeEvent(int page) {
        // Repeats of the same page are dropped: pages 2, 2, 3 send two events. Widget groups also
        // send their child count.
        if (mLastPageChangeEventValue != page) {
            mLastPageChangeEventValue = page;
            if (this instanceof WidgetGroup) {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_PAGE_CHANGE_CALLBACK, Maps.asMap("page", page, "count", ((WidgetGroup) this).getNumberOfChildren()));
            } else {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_PAGE_CHANGE_CALLBACK, Maps.asMap("page", page));
            }
        }
    }

    public void emitOnItemChangeEvent(int item) {
        // Same deduplication as page changes: items 1, 1, 4 send two events, and groups add their
        // child count.
        if (mLastItemChangeEventValue != item) {
            mLastItemChangeEventValue = item;
            if (this instanceof WidgetGroup) {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ITEM_CHANGE_CALLBACK, Maps.asMap("item", item, "count", ((WidgetGroup) this).getNumberOfChildren()));
            } else {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ITEM_CHANGE_CALLBACK, Maps.asMap("item", item));
            }
        }
    }

    @Override
    public void emitEvent(String event, Object... params) {
        Bridge.getInstance().emitEventForObject(this, event, params);
    }

    @Override
    public Map<String, Object> getRawParams() {
        return mRawParams;
    }

    @Override
    public void setRawParams(Map<String, Object> params) {
        // Stores the given map itself, so later set calls write into it.
        mRawParams = params;
    }

    @Override
    public void set(String key, Object value) {
        // The key is a key path, so nested maps are reached through the same string.
        KeyPath.put(mRawParams, key, value);
    }

    @Override
    public Object get(String key) {
        return KeyPath.get(mRawParams, key);
    }

    @Override
    public Map<String, Object> getMap(String key) {
        // The cast checks only for Map, so a value that is not a map throws ClassCastException
        // here.
        return (Map<String, Object>) KeyPath.get(mRawParams, key);
    }

    @Override
    public List<Object> getList(String key) {
        return (List<Object>) KeyPath.get(mRawParams, key);
    }

    @Override
    public int getInt(String key) {
        // Conversion of the stored value is left to Numbers; the typed getters below pass through
        // the matching helper in the same way.
        return Numbers.asInt(KeyPath.get(mRawParams, key));
    }

    @Override
    public float getFloat(String key) {
        return Numbers.asFloat(KeyPath.get(mRawParams, key));
    }

    @Override
    public long getLong(String key) {
        return Numbers.asLong(KeyPath.get(mRawParams, key));
    }

    @Override
    public boolean getBoolean(String key) {
        return Booleans.asBoolean(KeyPath.get(mRawParams, key));
    }

    @Override
    public String getString(String key) {
        return Strings.asString(KeyPath.get(mRawParams, key));
    }

    @Override
    public Object get(String key, Object defaultValue) {
        // The default is used only when the lookup gives null; a value of the wrong type is still
        // cast or converted.
        final Object value = get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public Map<String, Object> getMap(String key, Map<String, Object> defaultValue) {
        final Object value = get(key);
        return value != null ? (Map<String, Object>) value : defaultValue;
    }

    @Override
    public List<Object> getList(String key, List<Object> defaultValue) {
        final Object value = get(key);
        return value != null ? (List<Object>) value : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        final Object value = get(key);
        return value != null ? Numbers.asInt(value) : defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        final Object value = get(key);
        return value != null ? Numbers.asFloat(value) : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        final Object value = get(key);
        return value != null ? Numbers.asLong(value) : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        final Object value = get(key);
        return value != null ? Booleans.asBoolean(value) : defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        final Object value = get(key);
        return value != null ? Strings.asString(value) : defaultValue;
    }
}
