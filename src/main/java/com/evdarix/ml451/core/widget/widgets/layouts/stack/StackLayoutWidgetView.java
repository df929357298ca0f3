/*
 * Lays out a list of child widgets as overlapping layers, each placed in its own rectangle inside
 * the padded bounds of this view. prepareWidgetParams turns each entry of the "source" param into
 * a child source and adds three parallel lists to the params: rectangles, percentages and offsets.
 * loadParams keeps mStackedWidgets the same length as the source list and releases children whose
 * source entry changed. layoutSubviews then computes every frame in doLayoutSubviews, which
 * creates or reuses children through getWidgetAtIndex. Index i in the source, in the three
 * geometry lists and in mStackedWidgets all describe one child.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.stack;

import android.graphics.Rect;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StackLayoutWidgetView extends SubwidgetLayoutWidgetView {

    /**
     * One slot per source entry, in the same order; a null slot means the child is not built yet
     * or was released, and it is created on the next layout.
     */
    private List<WidgetView> mStackedWidgets;
    /**
     * Size used by the last layout. loadParams resets both to 0 so the next layoutSubviews lays
     * out again even at an unchanged size, and that zero pair is also what lets the transition
     * animate.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;
    /**
     * Set when params are loaded with no previous params, so the first layout places children
     * without animation.
     */
    private boolean mFirstLayout;
    /**
     * Animation length in seconds, read from the transition param; 0 or less sets frames at once.
     * It keeps its old value when a reload has no transition param.
     */
    private float mTransition;

    public StackLayoutWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
    }

    @Override
    protected void prepareWidgetParams(Map<String, Object> params) {
        // With no source param an empty list is stored and the geometry lists are not built.
        if (params.get("source") == null) {
            params.put("source", new ArrayList<>());
        } else {
            // One Rect per entry in each list, built in step with preparedSource. The Rect fields
            // hold left, top, width and height, not corners.
            List<Object> rectangles = new ArrayList<>();
            List<Object> percentages = new ArrayList<>();
            List<Rect> offsets = new ArrayList<>();
            if (params.get("source") instanceof List) {
                List<Object> preparedSource = new ArrayList<>();
                for (Object item : (List<Object>) params.get("source")) {
                    int xOffset = 0, yOffset = 0, widthOffset = 0, heightOffset = 0;
                    if (item instanceof Map) {
                        // Explicit form: a map with a source and optional left, top, width and
                        // height keys, each missing one taken as 0.
                        if (((Map<String, Object>) item).containsKey("source") && !((Map<String, Object>) item).containsKey("type")) {
                            Object leftObj = ((Map<String, Object>) item).get("left");
                            Object topObj = ((Map<String, Object>) item).get("top");
                            Object widthObj = ((Map<String, Object>) item).get("width");
                            Object heightObj = ((Map<String, Object>) item).get("height");

                            if(leftObj == null)
                                leftObj = 0;
                            if(topObj == null)
                                topObj = 0;
                            if(widthObj == null)
                                widthObj = 0;
                            if(heightObj == null)
                                heightObj = 0;

                            // Values become strings so a trailing % can be detected whether the
                            // param was a number or text.
                            String left = leftObj + "";
                            String top = topObj + "";
                            String width = widthObj + "";
                            String height = heightObj + "";

                            // Each value is multiplied by 10000 and rounded so it fits an int Rect
                            // while keeping four decimal places; e.g. 12.5 becomes 125000, and
                            // doLayoutSubviews divides by 10000 again.
                            Rect rect = new Rect(
                                    Math.round(Numbers.asFloat(left)* 10000),
                                    Math.round(Numbers.asFloat(top) * 10000),
                                    Math.round(Numbers.asFloat(width) * 10000),
                                    Math.round(Numbers.asFloat(height) * 10000)
                            );
                            rectangles.add(rect);

                            // 1 marks a value taken as a fraction of the padded bounds, 0 a value
                            // multiplied by the unit scale factor.
                            Rect rectPourcent = new Rect(
                                    BooleanToInt(left.endsWith("%")),
                                    BooleanToInt(top.endsWith("%")),
                                    BooleanToInt(width.endsWith("%")),
                                    BooleanToInt(height.endsWith("%"))
                            );
                            percentages.add(rectPourcent);

                            // Optional offsets added to position and size; without an offset map
                            // all four stay 0.
                            if (((Map<String, Object>) item).get("offset") instanceof Map) {
                                Map<String, Object> offset = (Map) ((Map<String, Object>) item).get("offset");
                                xOffset = Numbers.asInt(offset.get("left"));
                                yOffset = Numbers.asInt(offset.get("top"));
                                widthOffset = Numbers.asInt(offset.get("width"));
                                heightOffset = Numbers.asInt(offset.get("height"));
                            }

                            offsets.add(new Rect(
                                    xOffset,
                                    yOffset,
                                    widthOffset,
                                    heightOffset
                            ));
                            preparedSource.add(((Map<String, Object>) item).get("source"));
                        } else if (!((Map<String, Object>) item).containsKey("type") && !((Map<String, Object>) item).containsKey("width")) {
                            // Only the first key is read, and it must split on spaces into at
                            // least four parts or indexing zone throws.
                            String key = (String) ((Map) item).keySet().toArray()[0];
                            String[] zone = key.split(" ");
                            Rect rect = new Rect(
                                    Math.round(Numbers.asFloat(zone[0]) * 10000),
                                    Math.round(Numbers.asFloat(zone[1]) * 10000),
                                    Math.round(Numbers.asFloat(zone[2]) * 10000),
                                    Math.round(Numbers.asFloat(zone[3]) * 10000)
                            );
                            rectangles.add(rect);
                            Rect rectPourcent = new Rect(
                                    BooleanToInt(zone[0].endsWith("%")),
                                    BooleanToInt(zone[1].endsWith("%")),
                                    BooleanToInt(zone[2].endsWith("%")),
                                    BooleanToInt(zone[3].endsWith("%"))
                            );
                            percentages.add(rectPourcent);
                            // Position offsets are read only when the key has at least six parts,
                            // size offsets only with at least eight; otherwise they stay 0.
                            if (zone.length >= 6) {
                                xOffset = Numbers.asInt(zone[4]);
                                yOffset = Numbers.asInt(zone[5]);
                            }
                            if (zone.length >= 8) {
                                widthOffset = Numbers.asInt(zone[6]);
                                heightOffset = Numbers.asInt(zone[7]);
                            }

                            offsets.add(new Rect(
                                    xOffset,
                                    yOffset,
                                    widthOffset,
                                    heightOffset
                            ));
                            preparedSource.add(((Map) item).get(key));
                        } else {
                            Rect rect = new Rect(0, 0, 10000, 10000);
                            rectangles.add(rect);
                            Rect rectPourcent = new Rect(1, 1, 1, 1);
                            percentages.add(rectPourcent);
                            offsets.add(new Rect(
                                    xOffset,
                                    yOffset,
                                    widthOffset,
                                    heightOffset
                            ));
                            preparedSource.add(item);
                        }
                    } else {
                        // Non-map entries also fill the whole bounds and are passed on unchanged
                        // as the source.
                        Rect rect = new Rect(0, 0, 10000, 10000);
                        rectangles.add(rect);
                        Rect rectPourcent = new Rect(1, 1, 1, 1);
                        percentages.add(rectPourcent);
                        offsets.add(new Rect(
                                xOffset,
                                yOffset,
                                widthOffset,
                                heightOffset
                        ));
                        preparedSource.add(item);
                    }
                }
                params.put("source", preparedSource);
            } else {
                // A source that is not a list is replaced by an empty list, leaving the geometry
                // lists empty.
                params.put("source", new ArrayList<>());
            }

            params.put("rectangles", rectangles);
            params.put("percentages", percentages);
            params.put("offsets", offsets);

            super.prepareWidgetParams(params);
        }
    }

    /**
     * Rect holds ints, so the percentage flags are stored as 0 or 1 and read back with
     * IntToBoolean.
     */
    private int BooleanToInt(Boolean value) {
        return value ? 1 : 0;
    }

    private boolean IntToBoolean(int value) {
        return value != 0;
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);
        // Kept across reloads so children whose entries did not change can be reused.
        if (mStackedWidgets == null) {
            mStackedWidgets = new ArrayList<>();
        }
        if (previousParams == null)
            mFirstLayout = true;

        // When the source list changed, children tied to changed entries are released so
        // doLayoutSubviews rebuilds them.
        if (hasChangedOnKey("source", previousParams, params)) {
            List<Object> previousSource = new ArrayList<>();
            if (previousParams != null)
                previousSource = (List<Object>) previousParams.get("source");
            List<Object> source = (List<Object>) params.get("source");
            // A different length drops every child, since indices no longer match the old entries.
            if (previousSource.size() != source.size()) {
                for (WidgetView widget : mStackedWidgets) {
                    if (widget != null) {
                        widget.release();
                    }
                }
                mStackedWidgets.clear();
            }
            else
            {
                // Same length: entries are compared one by one, and only children whose entry
                // differs by equals or by nullness are released, leaving their slot null.
                int i = 0;
                for (Object previousItem : previousSource)
                {
                    Object item = source.get(i);
                    if ((item != null && !item.equals(previousItem))
                            || (item == null && previousItem != null)
                            || (item != null && previousItem == null))
                    {
                        Object widget = mStackedWidgets.get(i);
                        if(widget != null)
                        {
                            ((WidgetView)widget).release();
                            mStackedWidgets.set(i, null);
                        }
                    }
                    ++i;
                }
            }
        }

        if (mParams.containsKey("transition")) {
            mTransition = Numbers.asFloat(mParams.get("transition"));
        }

        // Slots are padded with nulls or trimmed from the end so there is exactly one per source
        // entry.
        int len = ((List<Object>) mParams.get("source")).size();

        for (int i = 0; i < len; i++) {
            if (mStackedWidgets.size() <= i) {
                mStackedWidgets.add(null);
            }
        }
        while (mStackedWidgets.size() > len) {
            mStackedWidgets.remove(mStackedWidgets.size() - 1);
        }

        // Clearing the last size forces the next layoutSubviews to lay out again and is the
        // condition for animating to the new frames.
        mLastWidth = 0;
        mLastHeight = 0;

        requestLayout();
    }

    @Override
    public void layoutSubviews(int width, int height) {
        if (mStackedWidgets != null) {
            super.layoutSubviews(width, height);

            // Lays out only for a positive size that differs from the last one, so repeated passes
            // at the same size do nothing until loadParams resets it.
            if (mParams != null && width > 0 && height > 0 && (mLastWidth != width || mLastHeight != height)) {
                // Animates only after a reload (last size 0), never on the first layout and only
                // with a positive transition; a resize from one nonzero size to another jumps to
                // the new frames.
                if (!mFirstLayout && !(mTransition <= 0) && mLastWidth == 0 && mLastHeight == 0) {
                    mLastWidth = width;
                    mLastHeight = height;
                    doLayoutSubviews(width, height, mTransition);
                } else {
                    mLastWidth = width;
                    mLastHeight = height;
                    doLayoutSubviews(width, height, 0);
                }
                mFirstLayout = false;
            }
        }
    }

    /**
     * Computes each child's frame, then creates, reuses or animates the child; transition 0 places
     * every frame at once.
     */
    private void doLayoutSubviews(int width, int height, float transition) {
        int len = size();
        List<Object> rectangles = (List<Object>) mParams.get("rectangles");
        List<Object> percentages = (List<Object>) mParams.get("percentages");
        List<Object> offsets = (List<Object>) mParams.get("offsets");

        for (int i = 0; i < len; i++) {
            Rect rect = (Rect) rectangles.get(i);
            Rect percent = (Rect) percentages.get(i);
            Rect offset = (Rect) offsets.get(i);

            // Bounds are this view's size minus the scaled padding, and every frame is placed
            // inside them.
            Rect bounds = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, width, height));
            // A coordinate is the bounds origin plus the scaled offset plus either a fraction of
            // the bounds size (percentage flag) or the value times the scale factor. E.g. the
            // full-fill rect (0, 0, 10000, 10000) with all flags set, in 400x300 bounds at (0, 0),
            // gives left 0, top 0, width 400 * 10000 / 10000 = 400 and height 300.
            float left = bounds.left + (offset.left * Units.scaleFactor()) + (IntToBoolean(percent.left) ? 1.f * bounds.width() * rect.left / 10000.f : rect.left * Units.scaleFactor() / 10000.f);
            float top = bounds.top + (offset.top * Units.scaleFactor()) + (IntToBoolean(percent.top) ? 1.f * bounds.height() * rect.top / 10000.f : rect.top * Units.scaleFactor() / 10000.f);
            // Width and height are built the same way but without the bounds origin.
            float awidth = (offset.right * Units.scaleFactor()) + (IntToBoolean(percent.right) ? 1.f * bounds.width() * rect.right / 10000.f : rect.right * Units.scaleFactor() / 10000.f);
            float aheight = (offset.bottom * Units.scaleFactor()) + (IntToBoolean(percent.bottom) ? 1.f * bounds.height() * rect.bottom / 10000.f : rect.bottom * Units.scaleFactor() / 10000.f);

            Rect frame = new Rect(Math.round(left), Math.round(top), Math.round(left + awidth), Math.round(top + aheight));

            Object previousWidget = mStackedWidgets.get(i);
            // getWidgetAtIndex gets the existing child and may return it or a new one; a replaced
            // child is released below.
            WidgetView widget = getWidgetAtIndex(i, (WidgetView)previousWidget, new FrameLayout.LayoutParams(frame.width(), frame.height()), null);
            if (previousWidget != null && previousWidget != widget) {
                ((WidgetView)previousWidget).release();
            }
            if (widget == null) {
                mStackedWidgets.set(i, null);
            } else {
                mStackedWidgets.set(i, widget);
            }

            if (widget != null) {
                // A child is attached only when it has no parent yet.
                if (widget.getParent() == null) {
                    addView(widget);
                }

                // New or replaced children jump straight to their frame; only a kept child
                // animates, over transition seconds converted to milliseconds.
                if (transition <= 0 || previousWidget != widget) {
                    widget.extended().setRect(frame);
                } else {
                    widget.extended().animate()
                            .setDuration((long) (1000 * transition))
                            .x(frame.left)
                            .y(frame.top)
                            .width(frame.width())
                            .height(frame.height())
                            .start();
                }
                // Called in index order, so the last entry ends up drawn above the others.
                widget.bringToFront();
            }
        }
    }

    @Override
    public boolean release() {
        // Releases each child and empties the slots before the superclass releases this view.
        if (mStackedWidgets != null) {
            for (WidgetView widget : mStackedWidgets) {
                if (widget != null) {
                    widget.release();
                }
            }
            mStackedWidgets.clear();
        }
        return super.release();
    }
}
