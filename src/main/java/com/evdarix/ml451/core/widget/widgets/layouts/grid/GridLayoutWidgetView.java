/*
 * Lays out child widgets in a grid of equal cells, one per index. loadParams tracks the "source"
 * list: a length change detaches and parks every current widget, while items that only differ by
 * equals park just their own slots. It then pads or trims the slot list to the source length and
 * requests a layout. layoutSubviews computes columns and rows, raises parked widgets that are
 * still attached and forgets detached ones. It then takes each cell's widget from
 * getWidgetAtIndex, releases any widget it replaces, and positions and attaches the result.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.grid;

import android.graphics.Rect;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridLayoutWidgetView extends SubwidgetLayoutWidgetView {

    /**
     * One slot per source item. A null slot makes layoutSubviews pass null as the previous widget
     * for that cell.
     */
    private List<WidgetView> mVisibleWidgets = null;
    /**
     * Padding scaled by Units.scaleFactor(). It is 0 when the param is absent.
     */
    private float mPadding;
    /**
     * Widgets detached after a source change, collected in lists keyed by their index.
     */
    private HashMap<Integer, Object> mHidingWidgets = null;

    public GridLayoutWidgetView(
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

        if(mVisibleWidgets == null) {
            mVisibleWidgets = new ArrayList<WidgetView>();
        }

        if(mHidingWidgets == null) {
            mHidingWidgets = new HashMap<>();
        }

        // Reset on every load, so removing "padding" from the params also removes the spacing.
        mPadding = 0;
        if(params.get("padding") != null) {
            mPadding = ((Number)params.get("padding")).floatValue() * Units.scaleFactor();
        }
        boolean valueChanged = hasChangedOnKey("source", previousParams, params);

        if(valueChanged) {
            // With no previous params the old source counts as empty, so any non-empty source
            // takes the length-change path.
            List<Object> previousSource = new ArrayList<>();
            if(previousParams != null) {
                previousSource = (List) previousParams.get("source");
            }
            List<Object> source = (List) params.get("source");

            // On a length change every slot is parked under its index; for example, three widgets
            // go into the lists at keys 0, 1 and 2. The slot list is then emptied.
            if(previousSource.size() != source.size()) {
                int i = 0;
                for(WidgetView widget : mVisibleWidgets) {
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

                mVisibleWidgets.clear();
            } else {
                int index = 0;

                // With the same length, items are compared pairwise with equals. Only differing
                // ones are detached, parked and nulled, while equal items keep their widget.
                for(Object previousItem : previousSource) {
                    Object item = source.get(index);

                    if(!item.equals(previousItem)) {
                        Object widget = mVisibleWidgets.get(index);
                        if(widget != null) {
                            ((WidgetView) widget).removeFromParent();
                            int key = index;
                            if (!mHidingWidgets.containsKey(index) || mHidingWidgets.get(index) == null) {
                                mHidingWidgets.put(index, new ArrayList<>());
                            }

                            ((List) mHidingWidgets.get(key)).add((WidgetView) widget);
                            mVisibleWidgets.set(index, null);
                        }
                    }

                    index++;
                }
            }

            // After a length change the list was just cleared, so this yields len null slots.
            // Otherwise the unchanged widgets keep their slots and the parked ones are null.
            int len = ((List) mParams.get("source")).size();
            for (int i = 0; i < len; i++) {
                if(mVisibleWidgets.size() <= i) {
                    mVisibleWidgets.add(null);
                }
            }
            while (mVisibleWidgets.size() > len) {
                mVisibleWidgets.remove(mVisibleWidgets.size() - 1);
            }

            this.requestLayout();
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        if(mParams != null) {
            int len = this.size();
            int cols = -1;
            int rows = -1;

            // An "items" value such as "3 2" gives 3 columns and 2 rows. Otherwise the grid is
            // square with ceil(sqrt(len)) per side, so len 5 gives a 3x3 grid with four empty
            // cells.
            if(mParams.get("items") instanceof String) {
                String components[] = ((String)mParams.get("items")).split(" ");
                cols = Integer.valueOf(components[0]);
                rows = Integer.valueOf(components[1]);
            }

            if(cols == -1 || rows == -1) {
                cols = (int) Math.ceil(Math.sqrt(len));
                rows = cols;
            }
            float padding = 0;

            if(mParams.get("padding") != null) {
                padding = mPadding;
            }

            Rect rect = new Rect(0, 0, width, height);

            // The outer frame gets margins of -padding/2 and each cell below gets +padding/2, so
            // the two adjustments work in opposite directions.
            Rect frame = Margins.sizeAfterApplyingMargin(-padding/2, -padding/2, -padding/2, -padding/2, rect);

            for(int i = 0; i < len; i++) {
                int key = i;

                // Iterates a copy because detached parked widgets are removed from the original
                // list inside the loop. Parked widgets that are still attached are raised first,
                // so the cell's current widget, raised afterwards, ends on top.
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

                // frame.width()/cols is integer division. With a 300x300 frame, 3 columns, 3 rows
                // and padding 10, index 4 sits in column 1, row 1, at left = top = 100 - 5 = 95,
                // with a 100-pixel cell before its margins.
                int left = Math.round(((i % cols) * (frame.width()/cols)) - (padding/2));
                int top = Math.round((i / cols) * (frame.height()/rows) - (padding/2));
                int awidth = Math.round(frame.width()/cols);
                int aheight = Math.round(frame.height()/rows);
                Rect aframe = new Rect(left, top, left + awidth, top + aheight);

                aframe = Margins.sizeAfterApplyingMargin(padding/2, padding/2, padding/2, padding/2, aframe);

                Object previousWidget = mVisibleWidgets.get(i);
                // The cell's current widget is passed in. If getWidgetAtIndex returns a different
                // one, the old one is released.
                WidgetView widget = this.getWidgetAtIndex(i, (WidgetView) previousWidget, this.getLayoutParams(),  null);

                if(previousWidget != null && previousWidget != widget) {
                    ((WidgetView)previousWidget).release();
                }

                if(widget == null) {
                    mVisibleWidgets.set(i, null);
                } else {
                    mVisibleWidgets.set(i, (widget));
                }
                if(widget != null) {
                    widget.extended().setRect(aframe);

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
        if(mVisibleWidgets != null) {
            for(WidgetView widget : mVisibleWidgets) {
                if(widget != null) {
                    widget.release();
                }
            }

            mVisibleWidgets.clear();
        }

        return super.release();
    }
}
