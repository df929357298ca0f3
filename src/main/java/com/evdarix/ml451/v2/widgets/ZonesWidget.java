/*
 * Lays out child widgets in a FrameLayout by placing each one at an explicit zone stored for its
 * index, and swaps or removes the child at an index with in and out animations. Zones and
 * transition durations are stored by instruction. Each measure pass reaches onWidgetMeasure, which
 * walks the indexes from 0 to mBiggestWidgetIndex and resolves each zone to pixel bounds inside
 * the padding. It then either animates the child there or sets its params and position directly.
 * Animated replacement updates mWidgetsByIndex at once but keeps the outgoing view attached until
 * its out-animation ends or is cancelled. Animated commands that arrive before the view exists are
 * stored as pending runnables keyed by index.
 */
package com.evdarix.ml451.v2.widgets;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.animations.ViewAnimator;
import com.evdarix.ml451.v2.core.animations.WidgetAnimator;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZonesWidget extends WidgetGroup
{
    public static final String TAG = "451/ZonesWidget";


    public static final boolean DEBUG = true;

    /**
     * Each zone is a list of 4, 6 or 8 numbers: left, top, width and height, then optional left
     * and top offsets, then optional width and height offsets, each resolved through
     * getComputedSizeValueOf against the inner width or height.
     */
    private Map<Integer, List<Number>> mZonesByIndex;

    // WIDGET TRANSITIONS
    private int mTransitionDuration;
    /**
     * Per-index overrides in milliseconds, created on first use and taking precedence over the
     * default.
     */
    private Map<Integer,Integer> mTransitionDurationByIndex;

    // CONSTRUCTOR AND CREATION ..........................................................................................

    public ZonesWidget()
    {
        super();
        mZonesByIndex = new HashMap<Integer, List<Number>>();

        mTransitionDuration = 0;
        mTransitionDurationByIndex = null;
    }

    @Override
    public View createView()
    {
        return new FrameLayout(getContext())
        {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // Runs the zone layout before FrameLayout measures, so children are measured with
                // the layout params set in this same pass.
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            /**
             * Describes the view through its widget, for debugging
             */
            @Override
            public String toString()
            {
                return viewToString(this);
            }
        };
    }

    @Override
    protected void applyPadding(View view)
    {

    }

    @Override
    public void onCreate()
    {
        this.mPreferredWidth = -1;
        this.mPreferredHeight = -1;
    }

    // WIDGET RESIZE            ............................................................................................

    @Override
    public void onWidgetMeasure(boolean changed, int width, int height)
    {
        // Nothing is laid out when the size is unchanged. Transitions run only when this widget
        // was measured before and the root is not resizing, so first layouts and resizes place
        // children directly.
        if (changed)
        {
            // Zones are resolved against the inner size, e.g. a width of 400 with 10 padding on
            // each side gives 380.
            width = width - (mPaddingLeft + mPaddingRight);
            height = height - (mPaddingTop + mPaddingBottom);

            // We can perform animations if we are measured but not resizing
            boolean canPerformAnimations = isMeasured() && !isRootResizing();

            // Lay out each child in its zone
            for (int i = 0; i <= mBiggestWidgetIndex; ++i)
            {
                // Get the associated widget
                Widget widget = mWidgetsByIndex.get(i);

                // An index with no widget is logged at debug level and skipped, so gaps between
                // indexes are allowed.
                if (widget != null)
                {
                    // Manage the view
                    View childView = widget.getView();
                    // A child whose view is missing gets it created here and added to this
                    // FrameLayout.
                    if (childView == null)
                    {
                        widget.createViewIfNeeded();
                        childView = widget.getView();
                        ((FrameLayout) getView()).addView(childView);
                    }

                    // Each view is brought to the front in ascending index order, so the highest
                    // index ends up drawn on top.
                    if (childView != null)
                    {
                        // Report views without a parent
                        if (childView.getParent() == null)
                        {
                            Log.e(TAG, "View " + childView + " of widget " + widget + " has no parent.");
                        }

                        // Bring the view to the front
                        childView.bringToFront();

                        // Get the associated zone for the current index
                        List<Number> zone = mZonesByIndex.get(i);
                        if (zone != null)
                        {
                            // Compute the position and size
                            int zoneSize = zone.size();
                            // minX and minY include the left and top padding, while maxX and maxY
                            // hold sizes rather than edges until the rounding below.
                            float minX = mPaddingLeft + getComputedSizeValueOf(zone.get(0).intValue(), width);
                            float minY = mPaddingTop + getComputedSizeValueOf(zone.get(1).intValue(), height);
                            float maxX = getComputedSizeValueOf(zone.get(2).intValue(), width);
                            float maxY = getComputedSizeValueOf(zone.get(3).intValue(), height);

                            // Offsets add to the position when at least 6 values are given and to
                            // the size when 8 are given; a list shorter than 4 throws
                            // IndexOutOfBoundsException above.
                            if (zoneSize >= 6)
                            {
                                minX += getComputedSizeValueOf(zone.get(4).intValue(), width);
                                minY += getComputedSizeValueOf(zone.get(5).intValue(), height);
                            }

                            if (zoneSize >= 8)
                            {
                                maxX += getComputedSizeValueOf(zone.get(6).intValue(), width);
                                maxY += getComputedSizeValueOf(zone.get(7).intValue(), height);
                            }

                            // Get the corresponding transistion duration
                            int duration = 0;
                            // A child added at this index since the last layout is placed without
                            // a transition, so it appears directly at its zone while its
                            // in-animation plays.
                            if (canPerformAnimations && !isJustAddedChild(i))
                            {
                                duration = mTransitionDuration;
                                if (mTransitionDurationByIndex != null)
                                {
                                    // The per-index override replaces the default only for indexes
                                    // that have one.
                                    Integer durationByIndex = mTransitionDurationByIndex.get(i);
                                    if (durationByIndex != null)
                                    {
                                        duration = durationByIndex;
                                    }
                                }
                            }

                            // Round the left/top and right/bottom edges separately, then derive
                            // the size from the rounded edges.
                            maxX = Math.round(minX + maxX) - Math.round(minX);
                            // Rounding the edges separately keeps adjacent zones flush: minX 10.4
                            // with width 20.4 gives round(30.8) - round(10.4) = 21, so the child
                            // spans 10 to 31, the same edge a neighbour starting at 30.8 rounds
                            // to.
                            maxY = Math.round(minY + maxY) - Math.round(minY);
                            minX = Math.round(minX);
                            minY = Math.round(minY);

                            // ViewAnimator moves and resizes the view over the duration; otherwise
                            // new layout params fix the size and setX/setY the position at once.
                            if (duration > 0)
                            {
                                ViewAnimator animator = new ViewAnimator(childView)
                                        .x(minX)
                                        .y(minY)
                                        .width((int) maxX)
                                        .height((int) maxY)
                                        .setDuration(duration);
                                animator.start();
                            }
                            else
                            {
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) maxX, (int) maxY);
                                childView.setLayoutParams(layoutParams);

                                childView.setX(minX);
                                childView.setY(minY);
                            }
                        }
                        else
                        {
                            // Only report missing zones for base widgets without a custom layout
                            if (widget instanceof BaseWidget && !((BaseWidget) widget).hasCustomLayout())
                            {
                                // A missing zone leaves the child where it is; it is reported only
                                // for base widgets without a custom layout.
                                Log.e(TAG, "In widget " + this + ", zone at index " + i + " is null for child " + widget);
                            }
                        }
                    }
                    else
                    {
                         Log.e(TAG, "Widget at index " + i + " " + widget + " doesn't have view.");
                    }
                }
                else
                {
                    // No widget set at this index
                    Log.d(TAG, "Widget at index " + i + " is not defined in " + this);
                }
            }
        }
    }



    // COMMAND INTEPRETATION ..............................................................................................

    @Override
    public void runInstruction(Instruction instruction)
    {
        switch ((instruction.type))
        {
            // General instructions
            case WIDGET_SET_ZONE_AT_INDEX:
                // The zone list is stored as given and only used on the next layout pass.
                setZoneAtIndex(((Number) instruction.params[0]).intValue(),
                        (List<Number>) instruction.params[1]);
                break;

            case WIDGET_SET_TRANSITION_DURATION:
                // Durations arrive in seconds and are kept in milliseconds, e.g. 0.3 becomes 300.
                setTransitionDuration(((Number) instruction.params[0]).floatValue());
                break;

            case WIDGET_SET_TRANSITION_DURATION_AT_INDEX:
                setTransitionDurationAtIndex(((Number) instruction.params[0]).intValue(),
                        ((Number) instruction.params[1]).floatValue());
                break;

            // Widget child animated commands
            case WIDGET_SET_CHILD_AT_INDEX_ANIMATED:
                // With a view, the change is animated at once; without one it is stored as a
                // pending runnable for that index. The last two parameters are AnimationType
                // ordinals, so an out-of-range value throws.
                if (mView != null)
                {
                    setChildAtIndexAnimated(((Number) instruction.params[0]).intValue(),
                            ((Number) instruction.params[1]).intValue(),
                            AnimationType.values.VALUES[((Number) instruction.params[2]).intValue()],
                            AnimationType.values.VALUES[((Number) instruction.params[3]).intValue()]);
                }
                else
                {
                    setChildAtIndexAnimatedDelayed(((Number) instruction.params[0]).intValue(),
                            ((Number) instruction.params[1]).intValue(),
                            AnimationType.values.VALUES[((Number) instruction.params[2]).intValue()],
                            AnimationType.values.VALUES[((Number) instruction.params[3]).intValue()]);
                }
                break;

            case WIDGET_REMOVE_CHILD_AT_INDEX_ANIMATED:
                if (mView != null)
                {
                    removeChildAtIndexAnimated(((Number) instruction.params[0]).intValue(),
                            AnimationType.values.VALUES[((Number) instruction.params[1]).intValue()]);
                }
                else
                {
                    // Removing before the view exists only drops a pending set for that index.
                    removeChildAtIndexAnimatedDelayed(((Number) instruction.params[0]).intValue(),
                            AnimationType.values.VALUES[((Number) instruction.params[1]).intValue()]);
                }
                break;

            default:
                super.runInstruction(instruction);
                break;
        }
    }

    // GETTERS & SETTERS . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .

    public void setTransitionDuration(float duration)
    {
        // Rounded to whole milliseconds, e.g. 0.25 seconds gives 250.
        mTransitionDuration = Math.round(1000 * duration);
    }

    public void setTransitionDurationAtIndex(int index, float duration)
    {
        if (mTransitionDurationByIndex == null)
        {
            mTransitionDurationByIndex = new HashMap<Integer, Integer>(1);
        }
        // Overwrites any earlier override for the same index.
        mTransitionDurationByIndex.put(index, Math.round(1000 * duration));
    }


    public void setZoneAtIndex(int index, List<Number> area)
    {
        mZonesByIndex.put(index, area);
        // Stored zones are only read by onWidgetMeasure, so a new layout is requested.
        invalidateLayout();
    }

    @Override
    public void onAddChildAtIndex(int index, Widget widget)
    {
        // Ensure the view has been created
        widget.createViewIfNeeded();

        // Get the current widget's view
        View widgetView = widget.getView();
        FrameLayout zoneView = (FrameLayout) getView();

        // Detach the view from any other parent
        ViewParent parent = widgetView.getParent();
        // A view can have only one parent, and addView fails on a view that still has one, so the
        // view is first removed from any other parent.
        if ((parent != null) && (parent != zoneView))
        {
            ((ViewGroup) parent).removeView(widgetView);
        }

        // Add the view if it is not already in this layout
        if (widgetView.getParent() != zoneView)
        {
            // Skipped when the view is already attached here, so adding one widget twice attaches
            // its view once.
            zoneView.addView(widgetView);
        }
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget)
    {
        // The view is detached from this layout before destroyViewIfNeeded runs on the widget.
        View viewToRemove = widget.getView();
        if (viewToRemove != null)
        {
            FrameLayout topLevelView = (FrameLayout) getView();
            topLevelView.removeView(viewToRemove);
        }

        // Destroy the view if needed
        widget.destroyViewIfNeeded();
    }

    @Override
    public void onCreateView()
    {
        // Add the awaiting children
        addAwaitingChildren();
    }

    @Override
    public void onDestroyView()
    {

    }

    @Override
    public void onChildrenChanged()
    {

    }

    /**
     * Replaces the widget at index with the one the bridge holds for widgetId, animating the old
     * one out and the new one in; passing the widget already at the index does nothing.
     */
    public void setChildAtIndexAnimated(int index, int widgetId, AnimationType inAnimationType, AnimationType outAnimationType)
    {
        // Update biggest index if necessary
        if (index > mBiggestWidgetIndex)
        {
            // Raised so the layout loop reaches this index.
            mBiggestWidgetIndex = index;
        }

        Bridge bridge = Bridge.getInstance();
        // When this is null the index ends up holding a null entry, which
        // removeChildAtIndexAnimated later clears without animation.
        Widget widget = (Widget) bridge.get(widgetId);

        final int finalIndex = index;

        final Widget previousWidget = mWidgetsByIndex.get(index);
        if (previousWidget != widget)
        {
            // FADE OUT existing widget (if any)
            if (previousWidget != null)
            {
                // The cleanup runs on either end or cancel of the out-animation, detaching and
                // destroying the previous widget's view.
                final Runnable finish = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Remove and destroy the view of the previous widget
                        onRemoveChildAtIndex(finalIndex, previousWidget);
                    }
                };

                Animator.AnimatorListener cleaningListener = new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // Nothing
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        finish.run();
                        invalidateLayout();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        finish.run();
                        invalidateLayout();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                        // Nothing
                    }
                };

                // Started before the map is updated; the old view stays attached until the
                // listener removes it, while layouts in between see only the new widget.
                WidgetAnimator.performAnimation(outAnimationType, previousWidget, cleaningListener);
            }

            // Set new widget at index
            mWidgetsByIndex.put(index, widget);

            // FADE IN new widget if not null
            if (widget != null)
            {
                onAddChildAtIndex(index, widget);

                View view = widget.getView();
                if (view == null)
                {
                    Log.e(TAG, "View of widget " + widget + " should not be null when about to fade in.");
                }
                // A fade-in starts from alpha 0 so the view does not show fully before the
                // animation; other in-animations start opaque.
                view.setAlpha(inAnimationType == AnimationType.FADE_IN ? 0 : 1);

                WidgetAnimator.performAnimation(inAnimationType, widget);
                // Marks the index so the next layout places the child without a transition.
                mJustAddedChildIndexes.add(finalIndex);
            }
            // Requested whether the slot was filled or cleared, so the new child gets its zone.
            invalidateLayout();
        }
    }

    public void removeChildAtIndexAnimated(int index, AnimationType animationType)
    {
        final Widget widget = mWidgetsByIndex.get(index);
        final int finalIndex = index;
        if (widget != null)
        {
            // Removed by key via Integer.valueOf before the animation, so later layouts skip the
            // index and the biggest index can shrink.
            mWidgetsByIndex.remove(Integer.valueOf(index));
            // recompute the biggest index
            computeBiggestIndex();

            mJustAddedChildIndexes.remove(index);

            // Fade out and remove widget at index
            final Runnable finish = new Runnable()
            {
                @Override
                public void run()
                {
                    onRemoveChildAtIndex(finalIndex, widget);
                }
            };
            Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // Nothing
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    finish.run();
                    invalidateLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    finish.run();
                    invalidateLayout();
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                    // empty
                }
            };

            // The view stays attached during the out-animation and is removed and destroyed when
            // it ends or is cancelled.
            WidgetAnimator.performAnimation(animationType, widget, animatorListener);
        }
        else if (mWidgetsByIndex.containsKey(index))
        {
            // An index holding null, as left by setting a null widget, is cleared without any
            // animation.
            mWidgetsByIndex.remove(Integer.valueOf(index));
            computeBiggestIndex();
            mJustAddedChildIndexes.remove(index);
            invalidateLayout();
        }
        else
        {
            Log.e(TAG, "Unable to remove widget: no widget exist at index " + index);
        }
    }

    protected void setChildAtIndexAnimatedDelayed(final int index, final int widgetId, final AnimationType inAnimationType, final AnimationType outAnimationType)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                setChildAtIndexAnimated(index, widgetId, inAnimationType, outAnimationType);
            }
        };

        // Replaces any earlier pending set for the same index, so only the latest one is kept.
        mSetChildAtIndexRunnables.put(index, runnable);
    }

    protected void removeChildAtIndexAnimatedDelayed(int index, AnimationType animationType)
    {
        // Drops the pending set for this index, if any.
        mSetChildAtIndexRunnables.remove(Integer.valueOf(index));
    }
}
