/*
 * Lays out child widgets in a single row, or in a single column when "orientation" is "vertical",
 * one per index. loadParams keeps the slot list in step with "source": a length change detaches
 * and parks every widget, otherwise only items that differ by equals are parked and their slots
 * emptied. The list is then sized to the source and a layout is requested. layoutSubviews splits
 * the computed size into equal cells separated by mPadding and lets the last cell absorb the
 * rounding remainder. It places each widget returned by getWidgetAtIndex, releasing any widget it
 * replaces.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.linear;

import android.graphics.Rect;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinearLayoutWidgetView extends SubwidgetLayoutWidgetView {

    /**
     * One slot per source item. A null slot makes layoutSubviews pass null as the previous widget.
     */
    private List<WidgetView> mLinedWidgets = null;
    private float mPadding;
    /**
     * Widgets detached after a source change, collected in lists keyed by their index.
     */
    private HashMap<Integer, Object> mHidingWidgets = null;

    public LinearLayoutWidgetView(
            InstructionsEngineEnvironment env,
            RunnableInstruction variablesInstructions,
            RunnableInstruction instruction,
            String name,
            String computedName,
            Integer parentContextNumber) {
        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);

        if(mLinedWidgets == null) {
            mLinedWidgets = new ArrayList<WidgetView>();
        }

        if(mHidingWidgets == null) {
            mHidingWidgets = new HashMap<>();
        }

        // Spacing between neighbouring cells, scaled by Units.scaleFactor(). It is reset to 0 on
        // each load, so a dropped "padding" param removes it.
        mPadding = 0;
        if(params.get("padding") != null) {
            mPadding = Numbers.asFloat(params.get("padding")) * Units.scaleFactor();
        }
        boolean valueChanged = hasChangedOnKey("source", previousParams, params);

        if(valueChanged) {
            // With no previous params the old source counts as empty, so any non-empty source
            // takes the length-change path.
            List<Object> previousSource = new ArrayList<>();
            if(previousParams != null) {
                previousSource = ((List<Object>) previousParams.get("source"));
            }
            List<Object> source = (List<Object>) params.get("source");
            // On a length change every widget, null slots included, is parked under its index, and
            // the slot list is emptied.
            if(previousSource.size() != source.size()) {
                int i = 0;
                for(WidgetView widget : mLinedWidgets) {
                    if(widget != null) {
                        widget.removeFromParent();
                    }
                    int key = i;
                    if(!mHidingWidgets.containsKey(i) || mHidingWidgets.get(i) == null) {
                        mHidingWidgets.put(i, new ArrayList<>());
                    }

                    ((List)mHidingWidgets.get(key)).add(widget);
                    i++;
                }

                mLinedWidgets.clear();
            } else {
                int index = 0;

                // With the same length, items are compared pairwise with equals. Only a differing
                // item's widget is detached, parked and its slot nulled.
                for(Object previousItem : previousSource) {
                    Object item = source.get(index);

                    if(!item.equals(previousItem)) {
                        Object widget = mLinedWidgets.get(index);
                        if(widget != null) {
                            ((WidgetView) widget).removeFromParent();
                            int key = index;
                            if(!mHidingWidgets.containsKey(index) || mHidingWidgets.get(index) == null) {
                                mHidingWidgets.put(index, new ArrayList<>());
                            }

                            ((List)mHidingWidgets.get(key)).add((WidgetView)widget);
                            mLinedWidgets.set(index, null);
                        }
                    }

                    index++;
                }
            }

            // After a length change the list was just cleared, so this yields len null slots.
            // Otherwise the unchanged widgets keep their slots and the parked ones are null.
            int len = ((List<Object>) mParams.get("source")).size();
            for (int i = 0; i < len; i++) {
                if(mLinedWidgets.size() <= i) {
                    mLinedWidgets.add(null);
                }
            }

            while (mLinedWidgets.size() > len) {
                mLinedWidgets.remove(mLinedWidgets.size() - 1);
            }

            this.requestLayout();
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        // Needs loadParams to have run first, because that is where mHidingWidgets is created.
        if(mParams != null && mHidingWidgets != null) {
            int len = this.size();
            Rect size = new Rect();
            Boolean isVertical = false;


            if(mParams.get("orientation") != null && mParams.get("orientation").equals("vertical")) {
                isVertical = true;
            }

            int awidth;
            int aheight;
            // The spacing is taken out before dividing. For example, vertical with computed height
            // 310, padding 10 and 3 items gives round(290 / 3) = 97 per cell.
            if(isVertical) {
                awidth = (int) this.extended().getComputedWidth();
                aheight = Math.round((this.extended().getComputedHeight() - mPadding * Math.max(0, len - 1)) / (float) len);
            } else {
                awidth = Math.round((this.extended().getComputedWidth() - mPadding * Math.max(0, len - 1)) / (float) len);
                aheight = (int) this.extended().getComputedHeight();
            }

            size = new Rect(0, 0, awidth, aheight);

            for(int i = 0; i < len; i++) {
                int key = i;

                // Iterates a copy because detached parked widgets are removed from the original
                // list inside the loop. Attached ones are raised before the current widget, which
                // is raised last.
                if(mHidingWidgets.containsKey(i) && mHidingWidgets.get(i) != null) {
                    List<WidgetView> hiddens = new ArrayList<>();

                    if((List)mHidingWidgets.get(i) != null) {
                        hiddens = new ArrayList<>((List) mHidingWidgets.get(i));
                    }

                    for (WidgetView hiddingWidget : hiddens) {
                        if (hiddingWidget != null) {
                            if (hiddingWidget.getParent() != null) {
                                hiddingWidget.bringToFront();
                            } else {
                                ((List) mHidingWidgets.get(key)).remove(hiddingWidget);
                            }
                        }
                    }
                }

                Rect frame;

                int aleft;
                int atop;
                int lwidth;
                int lheight;

                // Each cell starts at (cell + padding) * i along the axis, giving 0, 107 and 214
                // in the example. The last cell runs to the height argument: 310 - 214 = 96, which
                // takes up the rounding difference.
                if(isVertical) {
                    aleft = 0;
                    atop = (int) ((size.height() + mPadding ) * i);
                    lwidth = size.width();
                    lheight = (int) ((i == len - 1) ? height - (size.height() + mPadding) * i : size.height());
                } else {
                    aleft = (int) ((size.width() + mPadding ) * i);
                    atop = 0;
                    lwidth = (int) ((i == len - 1) ? width - (size.width() + mPadding) * i : size.width());
                    lheight = size.height();
                }

                frame = new Rect(aleft, atop, aleft + lwidth, atop + lheight);

                Object previousWidget = mLinedWidgets.get(i);
                // The slot's widget is passed in. If a different one comes back, the old widget is
                // released.
                WidgetView widget = this.getWidgetAtIndex(i, (WidgetView) previousWidget, this.getLayoutParams(),  null);

                if(previousWidget != null && previousWidget != widget) {
                    ((WidgetView)previousWidget).release();
                }

                if(widget == null) {
                    mLinedWidgets.set(i, null);
                } else {
                    mLinedWidgets.set(i, (widget));
                }
                if(widget != null) {
                    widget.extended().setRect(frame);

                    // Adds the widget only when it has no parent, because adding a view that
                    // already has a parent throws IllegalStateException.
                    if(widget.getParent() == null) {
                        this.addView(widget);
                    }

                    widget.bringToFront();
                }
            }
        }
    }

    @Override
    public boolean release() {
        if(mLinedWidgets != null) {
            for(WidgetView widget : mLinedWidgets) {
                if(widget != null) {
                    widget.release();
                }
            }

            mLinedWidgets.clear();
        }
        return super.release();
    }
}
