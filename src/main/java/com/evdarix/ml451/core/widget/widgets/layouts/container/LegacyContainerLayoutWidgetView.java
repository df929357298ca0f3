/*
 * Shows at most one child widget inside its frame, picked from the "source" param, and swaps it
 * with an optional slide or fade when that param changes. loadParams reads the mode, parent target
 * and subroot flag, parks the shown child in mPreviousWidget when the source changes, and zeroes
 * the cached size so the next layoutSubviews pass redoes layout. layoutSubviews derives the
 * child's frame from padding and the width, height, ratio, left and top params, then attaches the
 * child to the container chosen by getWidgetContainer. It then animates away or releases the
 * previous child. getRealFrame moves that frame into the coordinates of whichever container
 * actually holds the child.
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
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LegacyContainerLayoutWidgetView extends SubwidgetLayoutWidgetView {

    /**
     * Transition kinds that layoutSubviews uses to choose between a slide, a fade and an immediate
     * swap.
     */
    private static final int TRANSITION_NONE = 0;
    private static final int TRANSITION_FLIP = 1;
    private static final int TRANSITION_FADE = 2;
    private static final int TRANSITION_CURL = 3;
    private static final int TRANSITION_SLIDE = 4;

    /**
     * Layout modes read from "mode". The field starts at 0, which matches none of these, so it
     * behaves like fit: scaled to fit and centered on both axes.
     */
    private static final int MODE_FIT = 15;
    private static final int MODE_ZOOM = 2;
    private static final int MODE_FIT_TOP = 16;
    private static final int MODE_FIT_RIGHT = 17;
    private static final int MODE_FIT_BOTTOM = 18;
    private static final int MODE_FIT_LEFT = 19;

    /**
     * Assigned only when "mode" matches a known value, so a missing or unknown mode keeps the
     * previous setting.
     */
    private int mContainerMode;
    private List<WidgetView> mStackedWidgets;
    /**
     * mCurrentWidget is the child on screen. mPreviousWidget holds the outgoing child after a
     * source change until the next layout pass animates or releases it.
     */
    private WidgetView mCurrentWidget, mPreviousWidget;
    /**
     * Set from the "parent" param and read by getWidgetContainer to pick where children are
     * attached.
     */
    private boolean mIsUsingRootAsParent = false, mIsUsingUpperAsParent = false;
    /**
     * Size handled by the last layout pass that did work. Zero forces the next pass to run even if
     * the size is unchanged.
     */
    private int mLastWidth = 0, mLastHeight = 0;

    public LegacyContainerLayoutWidgetView(InstructionsEngineEnvironment environment,
                                           RunnableInstruction preInstruction,
                                           RunnableInstruction mainInstruction,
                                           String widgetType,
                                           String signature,
                                           Integer clickMapId) {

        super(environment, preInstruction, mainInstruction, widgetType, signature, clickMapId);
    }

    @Override
    protected void prepareWidgetParams(Map<String, Object> params) {
        // A lone source value is wrapped in a one-element list, so "a" becomes ["a"]. Null and
        // lists pass through unchanged, which lets the base class read "source" as a list.
        Object sourceParam = params.get("source");

        if (sourceParam != null && !(sourceParam instanceof List)) {
            ArrayList<Object> nSource = new ArrayList<>();
            nSource.add(params.get("source"));
            params.put("source", nSource);
        }

        super.prepareWidgetParams(params);
    }

    public void loadParams(Map<String, Object> newParams, Map<String, Object> oldParams) {
        super.loadParams(newParams, oldParams);

        // mode (fit, zoom, fit top, fit right, fit bottom, fit left)

        Object mode = mParams.get("mode");

        if (mode instanceof String) {
            String sMode = (String)mode;

            // Only the exact "fit" gives MODE_FIT. Other "fit" values pick a side by suffix, so
            // "fit top" and "fittop" both give MODE_FIT_TOP. A "fit" value with no known suffix
            // leaves the mode unchanged.
            if (sMode.equals("fit")) {
                mContainerMode = MODE_FIT;

            } else if (sMode.startsWith("fit")) {

                if (sMode.endsWith("top")) {
                    mContainerMode = MODE_FIT_TOP;
                } else if (sMode.endsWith("right")) {
                    mContainerMode = MODE_FIT_RIGHT;
                } else if (sMode.endsWith("bottom")) {
                    mContainerMode = MODE_FIT_BOTTOM;
                } else if (sMode.endsWith("left")) {
                    mContainerMode = MODE_FIT_LEFT;
                }

            } else if (sMode.equals("zoom")) {
                mContainerMode = MODE_ZOOM;
            }
        }

        // On a new source the shown child is parked as previous and the current slot is cleared,
        // so layoutSubviews fetches the new child and can transition from the old one.
        if (hasChangedOnKey("source", oldParams, newParams)) {
            if (mCurrentWidget != null) {
                mPreviousWidget = mCurrentWidget;
                mCurrentWidget = null;
            }
        }

        // Zeroing the cached size makes the next layoutSubviews pass pass its size check even if
        // the size is unchanged.
        mLastWidth = 0;
        mLastHeight = 0;

        // Only a nonzero number enables sub children. A missing, zero or non-numeric "subroot"
        // disables them.
        if ((newParams.get("subroot") instanceof Number) && ((Number)newParams.get("subroot")).intValue() != 0) {
            setAllowSubChildren(true);
        } else {
            setAllowSubChildren(false);
        }

        // Only "root" and "upper" are recognised. Any other value leaves both flags false, and
        // children attach to this view itself.
        Object parentSettings = newParams.get("parent");
        boolean isUsingRootAsParent = false, isUsingUpperAsParent = false;

        if (parentSettings != null) {
            if (
                "root".equals(parentSettings)) {
                isUsingRootAsParent = true;
            } else if (
                "upper".equals(parentSettings)) {
                isUsingUpperAsParent = true;
            }
        }

        mIsUsingRootAsParent = isUsingRootAsParent;
        mIsUsingUpperAsParent = isUsingUpperAsParent;

        requestLayout();
    }

    /**
     * A missing key reads as false. A present value must be a Boolean for the cast to succeed.
     */
    public boolean antialias() {
        Object v = mParams.get("antialias");
        return (v == null) ? false : ((Boolean)mParams.get("antialias")).booleanValue();
    }

    public boolean rasterize() {
        Object v = mParams.get("rasterize");
        return (v == null) ? false : ((Boolean)mParams.get("rasterize")).booleanValue();
    }

    public void addWidgetView(WidgetView widgetView) {
        ExtendedView parent = getWidgetContainer();
        // The tag is a weak reference back to this container, so it does not keep the container
        // reachable. If no container is found the child is tagged but not attached.
        widgetView.setTag(new WeakReference<WidgetView>(this));
        if (parent != null) parent.addView(widgetView);
    }

    public void addViewFlipper(ViewFlipper view) {
        ExtendedView parent = getWidgetContainer();
        view.setTag(new WeakReference<WidgetView>(this));
        if (parent != null) parent.addView(view);
    }

    protected ExtendedView getWidgetContainer() {
        ExtendedView targetView = this;

        // Root wins over upper. The lookups for either may return null, and callers check for that
        // before adding views.
        if (mIsUsingRootAsParent) {
            targetView = getRootWidgetLayoutView();
        } else if (mIsUsingUpperAsParent) {
            targetView = getFirstParentAllowingSubChildren();
        }

        return targetView;
    }

    public void layoutSubviews(int newWidth, int newHeight) {
        super.layoutSubviews(newWidth, newHeight);

        // Work is skipped unless params are loaded and the size differs from the last handled
        // size, or loadParams has reset it.
        if (mParams != null && (newWidth != mLastWidth || newHeight != mLastHeight)) {
            mLastWidth = newWidth; mLastHeight = newHeight;

            // Layout happens only with exactly one subwidget and a positive size. Otherwise the
            // else branch releases both children.
            if (size() == 1 && newWidth > 0 && newHeight > 0) {
                // Padding is scaled and subtracted from the full bounds first, and the sizing and
                // positioning params then apply inside that padded box.
                Object padding = Margins.scaledMargins(mParams.get("padding"));
                Rect initialFrame = Margins.sizeAfterApplyingMargin(padding, new Rect(0, 0, newWidth, newHeight));
                Rect containerFrame = getFrameAfterApplyingAdditionalParamsToFrame(initialFrame);

                // The current child is passed in. If the call returns a different widget, the old
                // current one is released below, unless it was already moved to previous.
                WidgetView widget = getWidgetAtIndex(0, mCurrentWidget, getLayoutParams(), null);

                // If a widget already is present and it's not the new desired widget, it is released

                if ((mCurrentWidget != null) && (mCurrentWidget != widget)) {
                    mCurrentWidget.release();
                }

                mCurrentWidget = widget;

                // The outgoing child is captured in a final local for the delayed runnables.
                // Clearing the field means the transition runs only once.
                final WidgetView previousWidget = mPreviousWidget;

                if (previousWidget != null) {
                    mPreviousWidget = null;

                    final Object transition = mParams.get("transition");

                    if (transition instanceof String && mCurrentWidget != null) { // If a transition is to be applied
                        final WidgetView currentWidget = mCurrentWidget;

                        // The new child is attached before getRealFrame runs, so the offset is
                        // computed against the container that actually holds it.
                        if (mCurrentWidget.getParent() == null) {
                            addWidgetView(mCurrentWidget);
                        }

                        final Rect finalFrame = containerFrame;
                        final Rect realFrame = getRealFrame(finalFrame, mCurrentWidget);
                        // An unrecognised transition word leaves the type at NONE, which swaps at
                        // once and releases the old child.
                        int type = TRANSITION_NONE, tmpTransitionSlideDiffX = 0;
                        int tmpTransitionSlideDiffY = 0;
                        String sTransition = (String)transition;

                        if (sTransition.startsWith("flip")) { // Flip transition, rendered as a fade

                            type = TRANSITION_FADE;

                            if (sTransition.startsWith("flip from left")) {

                            } else if (sTransition.startsWith("flip from right")) {

                            } else if (sTransition.startsWith("flip from top")) {

                            } else if (sTransition.startsWith("flip from bottom")) {

                            }

                        } else if (sTransition.startsWith("slide")) { // Slide transition

                            type = TRANSITION_SLIDE;

                            // The offset is where the new child starts, relative to its final
                            // frame. With width 320, "slide from left" gives diffX -320. A bare
                            // "slide" gives zero offsets, so nothing moves.
                            if (sTransition.startsWith("slide from left")) {
                                tmpTransitionSlideDiffX = -mLastWidth;
                            } else if (sTransition.startsWith("slide from right")) {
                                tmpTransitionSlideDiffX = mLastWidth;
                            } else if (sTransition.startsWith("slide from top")) {
                                tmpTransitionSlideDiffY = -mLastHeight;
                            } else if (sTransition.startsWith("slide from bottom")) {
                                tmpTransitionSlideDiffY = mLastHeight;
                            }

                        } else if (sTransition.startsWith("curl")) { // Curl transition, rendered as a fade

                            type = TRANSITION_FADE;

                            if (sTransition.startsWith("curl from left")) {

                            } else if (sTransition.startsWith("curl from right")) {

                            } else if (sTransition.startsWith("curl from top")) {

                            } else if (sTransition.startsWith("curl from bottom")) {

                            }

                        } else if (sTransition.startsWith("fade")) { // Fade transition
                            type = TRANSITION_FADE;
                        }

                        String[] cs = Strings.split(sTransition, " ");
                        // The last space-separated word is the duration in seconds, so "slide from
                        // left 0.5" runs 500 ms. If that word is not a number, such as a bare
                        // "fade", the duration stays at 1 s.
                        float parsedDuration;
                        try {
                            parsedDuration = Float.valueOf(cs[cs.length - 1]);
                        } catch (NumberFormatException e) {
                            parsedDuration = 1.0f;
                        }
                        final float transitionDuration = parsedDuration;
                        final int finalTransitionSlideDiffX = tmpTransitionSlideDiffX;
                        final int finalTransitionSlideDiffY = tmpTransitionSlideDiffY;

                        if (type == TRANSITION_SLIDE) {
                            final int transitionSlideDiffX2 = tmpTransitionSlideDiffX, transitionSlideDiffY2 = tmpTransitionSlideDiffY;
                            final WidgetView newView = mCurrentWidget;

                            // The new child starts shifted by the offset. With realFrame.left 10
                            // and diffX -320, it starts at left -310.
                            newView.extended().setRect(new Rect(realFrame.left + transitionSlideDiffX2, realFrame.top + transitionSlideDiffY2, realFrame.right + transitionSlideDiffX2, realFrame.bottom + transitionSlideDiffY2));

                            // After 250 ms the old child moves by the negated offset (+320 for
                            // "slide from left") while the new one slides to realFrame. Seconds
                            // are turned into milliseconds, so 0.5 gives 500.
                            getActivityHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    previousWidget.extended().animate().setDuration(Math.round(transitionDuration * 1000.0f)).x(previousWidget.extended().getComputedX() - finalTransitionSlideDiffX).y(previousWidget.extended().getComputedY() - finalTransitionSlideDiffY).release().start();

                                    // If another source change replaced the current child during
                                    // the 250 ms delay, the stale child is not slid in.
                                    if (mCurrentWidget == currentWidget) {
                                        currentWidget.extended().animate().setDuration(Math.round(transitionDuration * 1000.0f)).x(realFrame.left).y(realFrame.top).start();
                                    }
                                }
                            }, 250l);
                        } else if (type == TRANSITION_FADE) {
                            // For a fade, the new child sits in its final frame at once. The old
                            // child is raised above it and faded to alpha 0 after 250 ms,
                            // revealing the new one.
                            mCurrentWidget.extended().setRect(realFrame);
                            previousWidget.bringAboveView(mCurrentWidget);

                            getActivityHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    previousWidget.extended().animate().setDuration(Math.round(transitionDuration * 1000.0f)).alpha(0.0f).release().start();
                                }
                            }, 250l);
                        } else {
                            // This is the immediate swap for a NONE type.
                            mCurrentWidget.extended().setRect(realFrame);
                            previousWidget.release();
                        }

                    } else { // No transition

                        // With no transition the old child is released right after the new one is
                        // attached and positioned. A non-String transition also takes this path.
                        if (mCurrentWidget != null) {
                            if (mCurrentWidget.getParent() == null) {
                                addWidgetView(mCurrentWidget);
                            }

                            mCurrentWidget.extended().setRect(getRealFrame(containerFrame, mCurrentWidget));
                        }

                        previousWidget.release();
                    }
                } else if (mCurrentWidget != null) {

                    // A plain resize with the same child only re-attaches it if needed and
                    // recomputes its frame.
                    if (mCurrentWidget.getParent() == null) {
                        addWidgetView(mCurrentWidget);
                    }

                    mCurrentWidget.extended().setRect(getRealFrame(containerFrame, mCurrentWidget));
                }
            } else {
                // With zero size or a subwidget count other than one, both children are released
                // and cleared.
                if (mCurrentWidget != null) {
                    mCurrentWidget.release();
                    mCurrentWidget = null;
                }

                if (mPreviousWidget != null) {
                    mPreviousWidget.release();
                    mPreviousWidget = null;
                }
            }
        }
    }

    public Rect getRealFrame(Rect containerFrame, WidgetView childView) {
        // The child may be attached to another container than this view (root or upper parent)

        ExtendedView originalContainer = null;
        ViewParent vp = childView.getParent();

        // If the child is not attached yet, the container it would be attached to is used instead.
        if (vp instanceof ExtendedView) {
            originalContainer = (ExtendedView)vp;
        } else {
            originalContainer = getWidgetContainer();
        }

        // If the real container and the start container have diff origins

        if (originalContainer != null && originalContainer != this) {
            // Frames are computed in this view's coordinates. With this view at raw x 100 and its
            // container at 40, diffX is 60, so a frame at left 0 moves to 60.
            int diffX = (int)(this.getRawX() - originalContainer.getRawX());
            int diffY = (int)(this.getRawY() - originalContainer.getRawY());

            return new Rect(containerFrame.left + diffX, containerFrame.top + diffY, containerFrame.right + diffX, containerFrame.bottom + diffY);
        }

        return containerFrame;
    }

    public Rect getFrameAfterApplyingAdditionalParamsToFrame(Rect containerFrame) {
        // Width and height default to the padded box, and -1 marks left and top as unset.
        float width = containerFrame.width(), height = containerFrame.height(), left = -1, top = -1;

        // A "%" string takes an integer share of the box, using integer division, so "33%" of 100
        // gives 33. A number is multiplied by the scale factor. A non-integer percentage such as
        // "12.5%" makes Integer.valueOf throw NumberFormatException.
        if ((mParams.get("width") instanceof String) && (((String)mParams.get("width")).endsWith("%"))) {
            int awidth = Integer.valueOf(((String)mParams.get("width")).substring(0, ((String)mParams.get("width")).length() - 1));
            width = (containerFrame.width() * awidth / 100);
        } else if (mParams.get("width") instanceof Number) {
            width = (((Number)mParams.get("width")).floatValue() * Units.scaleFactor());
        }

        if ((mParams.get("height") instanceof String) && (((String)mParams.get("height")).endsWith("%"))) {
            int aheight = Integer.valueOf(((String)mParams.get("height")).substring(0, ((String)mParams.get("height")).length() - 1));
            height = (containerFrame.height() * aheight / 100);
        } else if (mParams.get("height") instanceof Number) {
            height = (((Number)mParams.get("height")).floatValue() * Units.scaleFactor());
        }

        // The ratio is height over width. A ratio of 1 or more sets height from width, and a
        // smaller ratio sets width from height. The result is then scaled back into the original
        // box. For a 200x100 box with ratio 1 the shape is 200x200; fit scales by min(1, 0.5) to
        // give 100x100, while zoom scales by max to give 200x200 and cover the box.
        if ((mParams.get("ratio") instanceof Number) && width > 0 && height > 0) {
            float width0 = width, height0 = height;
            float ratio = ((Number)mParams.get("ratio")).floatValue();

            // A ratio of zero or less is ignored, and the width and height stay as computed.
            if (ratio > 0) { // Ratio exists and is positive
                if (ratio >= 1) { // Height is longer or equal to width
                    height = (width * ratio);
                } else { // ratio < 1 - Width is longer than height
                    width = (height / ratio);
                }

                float scale;

                if (mContainerMode == MODE_ZOOM) {
                    scale = Math.max(width0 / width, height0 / height);
                } else {
                    scale = Math.min(width0 / width, height0 / height);
                }

                width *= scale;
                height *= scale;
            }
        }

        // Left and top are parsed like width and height. A computed value of exactly -1 is treated
        // as unset, like a missing param.
        if ((mParams.get("left") instanceof String) && (((String)mParams.get("left")).endsWith("%"))) {
            int aleft = Integer.valueOf(((String)mParams.get("left")).substring(0, ((String)mParams.get("left")).length() - 1));
            left = (containerFrame.width() * aleft / 100);
        } else if (mParams.get("left") instanceof Number) {
            left = (((Number) mParams.get("left")).floatValue() * Units.scaleFactor());
        }

        if ((mParams.get("top") instanceof String) && (((String)mParams.get("top")).endsWith("%"))) {
            int aleft = Integer.valueOf(((String)mParams.get("top")).substring(0, ((String)mParams.get("top")).length() - 1));
            top = (containerFrame.height() * aleft / 100);
        } else if (mParams.get("top") instanceof Number) {
            top = (((Number) mParams.get("top")).floatValue() * Units.scaleFactor());
        }

        // Unset left is 0 for fit left and flush right for fit right, and centered otherwise. A
        // box of 300 with width 100 centers at 100. In zoom mode an oversized child gets a
        // negative left and overflows both sides equally.
        if (left == -1) {
            if (mContainerMode == MODE_FIT_LEFT) {
                left = 0;
            } else if (mContainerMode == MODE_FIT_RIGHT) {
                left = Math.round(containerFrame.width() - width);
            } else { // Centered
                left = Math.round((containerFrame.width() - width) / 2.0f);
            }
        }

        if (top == -1) {
            if (mContainerMode == MODE_FIT_TOP) {
                top = 0;
            } else if (mContainerMode == MODE_FIT_BOTTOM) {
                top = Math.round(containerFrame.height() - height);
            } else { // Centered
                top = Math.round((containerFrame.height() - height) / 2.0f);
            }
        }

        // Positions are relative to the padded box's origin. Right and bottom add the rounded size
        // to the rounded position, so the rect's size equals the rounded width and height.
        Rect finalRect = new Rect(
            Math.round(left) + containerFrame.left,
            Math.round(top) + containerFrame.top,
            Math.round(width) + Math.round(left) + containerFrame.left,
            Math.round(height) + Math.round(top) + containerFrame.top
        );

        return finalRect;
    }

    /**
     * Stacked widgets, the current child and the previous child are released and nulled before the
     * base class releases this view, so a later layout pass finds nothing to reuse.
     */
    public boolean release() {
        if (mStackedWidgets != null) {
            for (WidgetView nestedView : mStackedWidgets) {
                nestedView.release();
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

    /**
     * A 500 ms translation that starts one parent width to the left and accelerates into place.
     */
    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }
    /**
     * A 500 ms translation that accelerates from place to one parent width to the right.
     */
    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outtoRight.setDuration(500);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
}
