/*
 * Hosts one child widget, built from the "source" param, inside a frame derived from padding,
 * size, ratio, position and a fit/zoom mode. loadParams parses the mode, the parent target and the
 * subroot flag. When the source changes, it moves the shown widget to mPreviousWidget, then queues
 * a layout pass. layoutSubviews runs computeChildren inside a widget task, which resolves the
 * child and places it in its container: this view, the root layout, or the first upper view
 * allowing sub children. If a previous widget exists, computeChildren slides it out, fades it, or
 * releases it. mLastWidth/mLastHeight cache the last laid-out size so a repeated pass at the same
 * size does nothing.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.container;

import android.graphics.Rect;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most two children in play: mCurrentWidget, which is shown, and mPreviousWidget, which
 * waits to be animated out or released.
 */
public class ContainerLayoutWidgetView extends SubwidgetLayoutWidgetView {
    /**
     * Values held in mContainerMode. MODE_ZOOM makes ratio scaling cover the box instead of
     * fitting inside it. The FIT_ side modes pin the frame to one edge when no left/top is given.
     * The default 0 behaves like MODE_FIT: centred, with fit-inside scaling.
     */
    private static final int MODE_ZOOM = 2;
    private static final int MODE_FIT = 15;
    private static final int MODE_FIT_TOP = 16;
    private static final int MODE_FIT_RIGHT = 17;
    private static final int MODE_FIT_BOTTOM = 18;
    private static final int MODE_FIT_LEFT = 19;

    /**
     * computeChildren picks one of these from the prefix of the "transition" param. SLIDE and FADE
     * each have their own animation branch, and any other value places the new widget at once.
     */
    private static final int TRANSITION_NONE = 0;
    private static final int TRANSITION_FLIP = 1;
    private static final int TRANSITION_FADE = 2;
    private static final int TRANSITION_CURL = 3;
    private static final int TRANSITION_SLIDE = 4;

    /**
     * Set from the "parent" param in loadParams, and at most one is true; getWidgetContainer reads
     * them to choose which view receives the child.
     */
    private boolean mIsUsingRootAsParent = false;
    private boolean mIsUsingUpperAsParent = false;

    /**
     * mCurrentWidget is the child shown now. mPreviousWidget holds the one displaced by a source
     * change until computeChildren animates it out or releases it.
     */
    private WidgetView mCurrentWidget, mPreviousWidget;
    private List<WidgetView> mStackedWidgets;
    /**
     * Parsed from the "mode" param; it keeps its old value when the param is missing, not a
     * string, or not recognised.
     */
    private int mContainerMode;
    /**
     * Size used by the last computeChildren pass. A call with the same size returns early, so
     * setting both to 0 forces a fresh pass. The slide transition also uses them as its travel
     * distance.
     */
    private int mLastWidth = 0, mLastHeight = 0;

    public ContainerLayoutWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
    }

    @Override
    protected boolean shouldLoadParamsInBackground() {
        return true;
    }

    @Override
    protected void prepareWidgetParams(Map<String, Object> params) {
        // A single non-list "source" is wrapped in a one-element list before the base class sees
        // it, so sources can be handled as a list; null and existing lists pass through unchanged.
        Object source = params.get("source");
        if (source != null && !(source instanceof List)) {
            ArrayList<Object> sources = new ArrayList<>();
            sources.add(params.get("source"));
            params.put("source", sources);
        }
        super.prepareWidgetParams(params);
    }

    @Override
    public void loadParams(final Map<String, Object> params, final Map<String, Object> previousParams, final Runnable callback) {
        // The base class fills mParams first. Mode is read from mParams below, while source,
        // subroot and parent are read from the raw params map.
        super.loadParams(params, previousParams, callback);

        // Mode
        Object mode = mParams.get("mode");
        // Exact "fit" and "zoom" select their modes. Any other value starting with "fit" picks an
        // edge by its ending, so "fit-top" or "fit top" both give MODE_FIT_TOP. A "fit" prefix
        // with no known ending leaves the previous mode in place.
        if (mode instanceof String) {
            String strMode = (String) mode;
            if (strMode.equals("fit")) {
                mContainerMode = MODE_FIT;
            } else if (strMode.startsWith("fit")) {
                if (strMode.endsWith("top"))
                    mContainerMode = MODE_FIT_TOP;
                else if (strMode.endsWith("right"))
                    mContainerMode = MODE_FIT_RIGHT;
                else if (strMode.endsWith("bottom"))
                    mContainerMode = MODE_FIT_BOTTOM;
                else if (strMode.endsWith("left"))
                    mContainerMode = MODE_FIT_LEFT;
            } else if (strMode.equals("zoom")) {
                mContainerMode = MODE_ZOOM;
            }
        }

        // If the source has changed, remove the previous one
        if (hasChangedOnKey("source", previousParams, params)) {
            if (mCurrentWidget != null) {
                mPreviousWidget = mCurrentWidget;
                mCurrentWidget = null;
            }
        }
        // Clearing the cached size makes the next layout redo the frame and the child, even when
        // the view size has not changed.
        mLastWidth = 0;
        mLastHeight = 0;
        // Sub children are allowed only when "subroot" is a non-zero number. 1.0 qualifies, but
        // 0.4 does not, because intValue truncates it to 0.
        if (params.get("subroot") instanceof Number && ((Number)params.get("subroot")).intValue() != 0)
            setAllowSubChildren(true);
        else
            setAllowSubChildren(false);

        // Both flags are reset on every load, so dropping the "parent" param returns the child to
        // this view. Values other than "root" and "upper" are ignored.
        mIsUsingRootAsParent = mIsUsingUpperAsParent = false;
        Object parent = params.get("parent");
        if (parent != null) {
            if ("root".equals(parent)) {
                mIsUsingRootAsParent = true;
            } else if ("upper".equals(parent)) {
                mIsUsingUpperAsParent = true;
            }
        }

        // On the TaskManager.main() queue, a widget task is opened that lays out and then closes
        // itself with finishCurrentWidgetTask. The load callback is invoked as soon as
        // performWidgetTask returns.
        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                performWidgetTask(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting again covers a layoutSubviews pass that ran between loadParams
                        // and this task and cached the current size, which would otherwise make
                        // computeChildren skip the work.
                        mLastWidth = mLastHeight = 0;
                        performLayoutAndRunnable(new Runnable() {
                            @Override
                            public void run() {
                                finishCurrentWidgetTask();
                            }
                        });
                    }
                });
                callback.run();
            }
        }, false);
    }

    /**
     * Returns false when "antialias" is absent; otherwise the value is cast directly, so it must
     * be a Boolean.
     */
    public boolean antialias() {
        Object value = mParams.get("antialias");
        return value == null ? false : Boolean.valueOf(((Boolean)mParams.get("antialias")).booleanValue());
    }

    /**
     * Same rule as antialias: false when absent, and a Boolean cast otherwise.
     */
    public boolean rasterize() {
        Object value = mParams.get("rasterize");
        return value == null ? false : Boolean.valueOf(((Boolean)mParams.get("rasterize")).booleanValue());
    }

    /**
     * Adds the child to the view chosen by getWidgetContainer. The tag is a WeakReference back to
     * this container, so the child can reach its owner without the tag keeping it alive. When no
     * container is found, the child is tagged but not added.
     */
    public void addWidgetView(WidgetView widget) {
        ExtendedView container = getWidgetContainer();
        widget.setTag(new WeakReference<>(this));
        if (container != null)
            container.addView(widget);
    }

    /**
     * Uses the same container choice and back-reference tag as addWidgetView, for a ViewFlipper.
     */
    public void addViewFlipper(ViewFlipper flipper) {
        ExtendedView container = getWidgetContainer();
        flipper.setTag(new WeakReference<>(this));
        if (container != null)
            container.addView(flipper);
    }


    /**
     * Returns this view by default, the root layout view when parent is "root", or the first
     * ancestor allowing sub children when it is "upper". Callers treat a null result as having no
     * container.
     */
    protected ExtendedView getWidgetContainer() {
        ExtendedView view = this;
        if (mIsUsingRootAsParent)
            view = WidgetLayoutView.getRootLayoutView();
        else if (mIsUsingUpperAsParent)
            view = getFirstParentAllowingSubChildren();
        return view;
    }

    @Override
    public void layoutSubviews(final int width, final int height) {
        // Runs computeChildren inside a widget task. The widgets, params and mode are read from
        // the fields when the task runs and passed as arguments, so later field changes do not
        // alter a pass already in progress.
        super.layoutSubviews(width, height);

        performWidgetTask(new Runnable() {
            @Override
            public void run() {
                computeChildren(width, height, mCurrentWidget, mPreviousWidget, mParams, mContainerMode);
            }
        });
    }

    /**
     * Each branch ends by calling finishCurrentWidgetTask, directly or in a queued runnable, which
     * closes the task opened in loadParams or layoutSubviews. In the one-source branch, this
     * happens once getWidgetAtIndex delivers its result.
     */
    protected void computeChildren(final int width, final int height, final WidgetView _currentWidget, final WidgetView _previousWidget, final Map<String, Object> _params, final int _containerMode) {
        if (_params == null) {
            finishCurrentWidgetTask();
        } else if (width == mLastWidth && height == mLastHeight) {
            finishCurrentWidgetTask();
        } else {
            mLastWidth = width;
            mLastHeight = height;

            // A child is built only for exactly one source and a positive size; otherwise both
            // current and previous widgets are released.
            if (size() == 1 && width > 0 && height > 0) {
                // Padding from the params is removed from the full bounds first;
                // getFrameAfterApplyingAdditionalParamsToFrame then sizes and positions the child
                // within the remaining area.
                Rect frameTmp = Margins.sizeAfterApplyingMargin(
                        Margins.scaledMargins(_params.get("padding")),
                        new Rect(0, 0, width, height));

                final Rect frame = getFrameAfterApplyingAdditionalParamsToFrame(frameTmp, _params, _containerMode);

                // Resolves the widget for the first source and passes the current one along. The
                // result is compared by identity with the current widget to decide whether the old
                // one must be released.
                getWidgetAtIndex(0, _currentWidget, getLayoutParams(), new GetWidgetCallback() {
                    @Override
                    public void result(final WidgetView widget) {
                        // Remove the previous widget if the new widget is not the same
                        if (_currentWidget != null && _currentWidget != widget) {
                            TaskManager.main().add(new Runnable() {
                                @Override
                                public void run() {
                                    _currentWidget.release();
                                }
                            }, false);
                        }

                        // Update the current / previous widgets
                        mCurrentWidget = widget;
                        // Only the field is cleared here; the captured _previousWidget is still
                        // animated or released below.
                        mPreviousWidget = null;

                        // Animate previous
                        if (_previousWidget != null) {
                            TaskManager.main().add(new Runnable() {
                                @Override
                                public void run() {
                                    Object transition = _params.get("transition");
                                    // A transition runs only for a string param and a non-null new
                                    // widget. Without a transition, the new widget is placed and
                                    // the previous released at once; with no new widget, the
                                    // previous is only released.
                                    if (transition instanceof String && widget != null) {
                                        int transitionType = TRANSITION_NONE;
                                        int transitionSlideDiffX = 0;
                                        int transitionSlideDiffY = 0;

                                        // Add widget to container if it doesn't exists yet
                                        if (widget.getParent() == null) {
                                            addWidgetView(widget);
                                        }

                                        // Get the real frame
                                        final Rect currentFrame = frame;
                                        final Rect realFrame = getRealFrame(currentFrame, widget);

                                        // Extract options
                                        String transitionTmp = (String)transition;
                                        if (transitionTmp.startsWith("flip")) {
                                            transitionType = TRANSITION_FADE;
                                            if (transitionTmp.startsWith("flip from left")) {

                                            } else if (transitionTmp.startsWith("flip from right")) {

                                            } else if (transitionTmp.startsWith("flip from top")) {

                                            } else if (transitionTmp.startsWith("flip from bottom")) {

                                            }
                                        } else if (transitionTmp.startsWith("slide")) {
                                            transitionType = TRANSITION_SLIDE;
                                            // The new widget starts one cached width or height
                                            // away on the named side, and both widgets move by
                                            // that distance. With "slide from left" and mLastWidth
                                            // 300, the new one starts 300 px left of its frame
                                            // while the previous moves 300 px right. A bare
                                            // "slide" leaves both offsets at 0.
                                            if (transitionTmp.startsWith("slide from left")) {
                                                transitionSlideDiffX = -mLastWidth;
                                            } else if (transitionTmp.startsWith("slide from right")) {
                                                transitionSlideDiffX = mLastWidth;
                                            } else if (transitionTmp.startsWith("slide from top")) {
                                                transitionSlideDiffY = -mLastHeight;
                                            } else if (transitionTmp.startsWith("slide from bottom")) {
                                                transitionSlideDiffY = mLastHeight;
                                            }
                                        } else if (transitionTmp.startsWith("curl")) {
                                            transitionType = TRANSITION_FADE;
                                            if (transitionTmp.startsWith("flip from left")) {

                                            } else if (transitionTmp.startsWith("flip from right")) {

                                            } else if (transitionTmp.startsWith("flip from top")) {

                                            } else if (transitionTmp.startsWith("flip from bottom")) {

                                            }
                                        } else if (transitionTmp.startsWith("fade")) {
                                            transitionType = TRANSITION_FADE;
                                        }

                                        // The duration in seconds is the last space-separated
                                        // token when it parses as a float. "fade 0.5" gives 0.5,
                                        // which becomes 500 ms below; "fade" alone fails to parse
                                        // and keeps 1.0.
                                        String[] comps = Strings.split(transitionTmp, " ");
                                        float transitionDurationTmp = 1.0f;
                                        try {
                                            transitionDurationTmp = Float.valueOf(comps[comps.length - 1]);
                                        } catch (NumberFormatException ignored) {

                                        }
                                        final float transitionDuration = transitionDurationTmp;

                                        if (transitionType == TRANSITION_SLIDE) {
                                            final int finalTransitionSlideDiffX = transitionSlideDiffX;
                                            final int finalTransitionSlideDiffY = transitionSlideDiffY;

                                            // Init position for current view
                                            widget.extended().setRect(new Rect(realFrame.left + transitionSlideDiffX, realFrame.top + transitionSlideDiffY, realFrame.right + transitionSlideDiffX, realFrame.bottom + transitionSlideDiffY));

                                            // Animate to final
                                            getActivityHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The previous widget moves by the opposite offset
                                                    // from its computed position, so it leaves on the
                                                    // far side as the new one arrives. Seconds are
                                                    // multiplied by 1000 and rounded to milliseconds.
                                                    _previousWidget.extended().animate().setDuration(Math.round(transitionDuration * 1000)).x(_previousWidget.extended().getComputedX() - finalTransitionSlideDiffX).y(_previousWidget.extended().getComputedY() - finalTransitionSlideDiffY).release().start();

                                                    // Animate only if still the current widget
                                                    if (mCurrentWidget == widget) {
                                                        widget.extended().animate().setDuration(Math.round(transitionDuration * 1000)).x(realFrame.left).y(realFrame.top).start();
                                                    }

                                                    // The task closes once the animations have been
                                                    // started, 250 ms after the new widget was first
                                                    // positioned.
                                                    finishCurrentWidgetTask();
                                                    requestLayout();
                                                }
                                            }, 250);
                                        } else if (transitionType == TRANSITION_FADE) {
                                            // The new widget is placed at its final frame, and the
                                            // previous is ordered against it with bringAboveView.
                                            // After 250 ms, the previous fades to alpha 0 over the
                                            // parsed duration.
                                            widget.extended().setRect(realFrame);
                                            _previousWidget.bringAboveView(widget);
                                            getActivityHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    _previousWidget.extended().animate().setDuration(Math.round(transitionDuration * 1000)).alpha(0).release().start();
                                                    finishCurrentWidgetTask();
                                                    requestLayout();
                                                }
                                            }, 250);
                                        } else {
                                            // A transition string that set no type places the new
                                            // widget and releases the previous one with no
                                            // animation.
                                            widget.extended().setRect(realFrame);
                                            _previousWidget.release();
                                            finishCurrentWidgetTask();
                                            requestLayout();
                                        }
                                    } else if (widget != null) {
                                        TaskManager.main().add(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The child is added only when it has no parent yet,
                                                // so a reused widget is not added a second time.
                                                if (widget.getParent() == null) {
                                                    addWidgetView(widget);
                                                }
                                                // The real frame is computed after adding, so
                                                // getRealFrame measures against the widget's actual
                                                // parent.
                                                widget.extended().setRect(getRealFrame(frame, widget));
                                                _previousWidget.release();

                                                finishCurrentWidgetTask();
                                                requestLayout();
                                            }
                                        }, false);
                                    } else {
                                        // The source resolved to no widget, so only the previous
                                        // one is released.
                                        TaskManager.main().add(new Runnable() {
                                            @Override
                                            public void run() {
                                                _previousWidget.release();
                                                finishCurrentWidgetTask();
                                                requestLayout();
                                            }
                                        }, false);
                                    }
                                }
                            }, false);
                        } else if (widget != null) {
                            // With no previous widget, the new one is added if needed and framed.
                            TaskManager.main().add(new Runnable() {
                                @Override
                                public void run() {
                                    if (widget.getParent() == null) {
                                        addWidgetView(widget);
                                    }
                                    widget.extended().setRect(getRealFrame(frame, widget));
                                    finishCurrentWidgetTask();
                                    requestLayout();
                                }
                            }, false);
                        } else {
                            // With no widget and nothing to animate out, the task is closed before
                            // the layout request is queued.
                            finishCurrentWidgetTask();
                            TaskManager.main().add(new Runnable() {
                                @Override
                                public void run() {
                                    requestLayout();
                                }
                            }, false);
                        }
                    }
                });
            } else {
                // With zero or several sources, or a zero size, nothing is shown and both widgets
                // are dropped. A later pass with a positive size differs from the cached one and
                // rebuilds the child.
                if (mCurrentWidget != null) {
                    mCurrentWidget.release();
                    mCurrentWidget = null;
                }
                if (mPreviousWidget != null) {
                    mPreviousWidget.release();
                    mPreviousWidget = null;
                }

                finishCurrentWidgetTask();
                requestLayout();
            }
        }
    }

    /**
     * Frames are computed in this view's coordinates. When the child sits in another container,
     * the frame is shifted by the difference in raw positions: this view at (40,120) and its
     * container at (0,20) move a frame at (10,10) to (50,110). The widget's actual parent is
     * preferred over getWidgetContainer.
     */
    public Rect getRealFrame(Rect frame, WidgetView widget) {
        ViewParent parent = widget.getParent();
        ExtendedView container = parent instanceof ExtendedView ? (ExtendedView) parent : getWidgetContainer();
        if (container != null && container != this) {
            int diffX = (int) (getRawX() - container.getRawX());
            int diffY = (int) (getRawY() - container.getRawY());
            frame = new Rect(frame.left + diffX, frame.top + diffY, frame.right + diffX, frame.bottom + diffY);
        }
        return frame;
    }

    /**
     * Size starts as the padded frame's size and may be replaced by "width"/"height". A string
     * ending in % takes that share of the frame, and a number is scaled by Units.scaleFactor().
     * Left and top stay at -1, meaning unset, until the fallback below.
     */
    public Rect getFrameAfterApplyingAdditionalParamsToFrame(Rect frame, Map<String, Object> params, int containerMode) {
        float width = frame.width();
        float height = frame.height();
        float x = -1, y = -1;

        // Percent math is integer: a frame width of 201 with "50%" gives 201*50/100 = 100. The
        // text before % must parse as an integer, so "12.5%" throws NumberFormatException.
        if (params.get("width") instanceof String && ((String)params.get("width")).endsWith("%")) {
            int last = ((String) params.get("width")).length() - 1;
            int awidth = Integer.valueOf(((String)params.get("width")).substring(0, last));
            width =  frame.width() * awidth / 100;
        } else if (params.get("width") instanceof Number) {
            width = ((Number)params.get("width")).floatValue() * Units.scaleFactor();
        }

        if (params.get("height") instanceof String && ((String)params.get("height")).endsWith("%")) {
            int last = ((String) params.get("height")).length() - 1;
            int aheight = Integer.valueOf(((String)params.get("height")).substring(0, last));
            height = frame.height() * aheight / 100;
        } else if (params.get("height") instanceof Number) {
            height = ((Number)params.get("height")).floatValue() * Units.scaleFactor();
        }

        // The box is reshaped so that height/width equals ratio, then scaled to fit inside, or
        // with zoom to cover, the requested size. For 200x100 with ratio 2, height becomes 400;
        // fit scale 0.25 gives 50x100, while zoom scale 1 keeps 200x400. A ratio of 0 or less is
        // ignored.
        if (params.get("ratio") instanceof Number && width > 0 && height > 0) {
            final float width0 = width;
            final float height0 = height;

            float ratio = ((Number)params.get("ratio")).floatValue();
            if (ratio > 0) {
                if (ratio >= 1)
                    height = width * ratio;
                else
                    width = height / ratio;

                float scale;
                if (containerMode == MODE_ZOOM)
                    scale = Math.max(width0 / width, height0 / height);
                else
                    scale = Math.min(width0 / width, height0 / height);

                width *= scale;
                height *= scale;
            }
        }

        // Left
        if (params.get("left") instanceof String && ((String)params.get("left")).endsWith("%")) {
            int last = ((String) params.get("left")).length() - 1;
            int aleft = Integer.valueOf(((String)params.get("left")).substring(0, last));
            x = frame.width() * aleft / 100;
        } else if (params.get("left") instanceof Number) {
            x = ((Number)params.get("left")).floatValue() * Units.scaleFactor();
        }

        // Top
        if (params.get("top") instanceof String && ((String)params.get("top")).endsWith("%")) {
            int last = ((String) params.get("top")).length() - 1;
            int atop = Integer.valueOf(((String)params.get("top")).substring(0, last));
            y = frame.height() * atop / 100;
        } else if (params.get("top") instanceof Number) {
            y = ((Number)params.get("top")).floatValue() * Units.scaleFactor();
        }

        // Fallback
        if (x == -1) {
            if (containerMode == MODE_FIT_LEFT)
                x = 0;
            else if (containerMode == MODE_FIT_RIGHT)
                x = Math.round(frame.width() - width);
            else
                x = Math.round((frame.width() - width) / 2);
        }
        if (y == -1) {
            if (containerMode == MODE_FIT_TOP)
                y = 0;
            else if (containerMode == MODE_FIT_BOTTOM)
                y = Math.round(frame.height() - height);
            else
                y = Math.round((frame.height() - height) / 2);
        }

        // x and y are relative to the padded frame, so its origin is added. Width and height are
        // rounded separately, so right equals left plus round(width).
        int left = Math.round(x) + frame.left;
        int top = Math.round(y) + frame.top;
        return new Rect(left, top, left + Math.round(width), top + Math.round(height));
    }

    @Override
    public boolean release() {
        // Stacked widgets, then the current and previous ones, are released before the base class
        // release, whose result is returned.
        if (mStackedWidgets != null) {
            for (WidgetView widget : mStackedWidgets) {
                widget.release();
            }
            mStackedWidgets.clear();
        }
        if (mCurrentWidget != null) {
            mCurrentWidget.release();
            mCurrentWidget = null;
        }
        if (mPreviousWidget != null) {
            mPreviousWidget.release();
            mPreviousWidget = null;
        }

        return super.release();
    }

    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(500);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
}
