/*
 * Lays out child widgets in a scrolling grid with a fixed number of columns and a fixed row
 * height. The add and remove hooks do nothing because the adapter builds each cell on demand from
 * mWidgetsByIndex. Each cell is a FrameLayout as wide as the grid width divided by the column
 * count and mRowSize tall, and it holds the child's own view. onChildrenChanged rebuilds the cells
 * through the adapter, and onMeasure re-applies the cell size to every child view.
 */
package com.evdarix.ml451.v2.widgets;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class VerticalGridWidget extends WidgetGroup {

    public static final String TAG = "451/VerticalGridWidget";
    public static final boolean DEBUG = true;

    /**
     * The number of columns is the divisor for every cell width, so it is expected to be at least
     * 1.
     */
    private int mNumberOfColumns = 1;
    /**
     * Row height in pixels, already scaled by the device factor; 0 until WIDGET_SET_ROW_SIZE
     * arrives.
     */
    private int mRowSize = 0;
    private boolean mScrollBarEnabled = true;
    private BaseAdapter mAdapter;

    @Override
    public void onAddChildAtIndex(int index, Widget widget) {
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {
    }

    @Override
    public View createView() {
        final GridView gridView = new GridView(getContext()) {
            @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            @Override public String toString() { return viewToString(this); }
        };

        return gridView;
    }

    @Override
    public void onWidgetMeasure(boolean changed, int width, int height) {
        // Walks every index up to the biggest one inclusive and skips gaps. Cell width is rounded
        // up, so a 1000-pixel grid with 3 columns gives cells 334 pixels wide.
        for (int i = 0; i <= mBiggestWidgetIndex; i++) {
            final Widget widget = mWidgetsByIndex.get(i);
            if (widget != null) {
                final View view = widget.getView();
                if (view != null) {
                    view.setLayoutParams(new FrameLayout.LayoutParams(
                            (int) Math.ceil(width * 1.f / mNumberOfColumns),
                            mRowSize
                            ));
                }
            }
        }
    }

    @Override
    public void onCreateView() {
        // Waiting children are added before the adapter exists, so the first getCount already
        // covers them.
        addAwaitingChildren();
        final GridView gridView = (GridView) getView();
        destroyUnusedViewsPeriodically();
        gridView.setVerticalScrollBarEnabled(mScrollBarEnabled);
        gridView.setNumColumns(mNumberOfColumns);
        // A transparent selector hides the grid's touch highlight behind cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mAdapter = new BaseAdapter() {

            // The container of the first item is reused until the data set changes
            private FrameLayout mFirstItemContainer = null;

            @Override
            public void notifyDataSetChanged() {
                // Dropping the cached first container makes the next call for position 0 build a
                // fresh one after a data change.
                mFirstItemContainer = null;
                super.notifyDataSetChanged();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout itemContainer = null;

                // Position 0 reuses one container between data changes, while every other position
                // gets a new container each time; convertView is never used.
                if (position == 0) {
                    if (mFirstItemContainer == null) {
                        mFirstItemContainer = new FrameLayout(getContext());
                    }
                    itemContainer = mFirstItemContainer;
                } else {
                    itemContainer = new FrameLayout(getContext());
                }
                itemContainer.setLayoutParams(new AbsListView.LayoutParams(
                        (int) Math.ceil(getWidth() * 1.f / mNumberOfColumns),
                        mRowSize
                    ));

                Widget widget = mWidgetsByIndex.get(position);
                if (widget != null) {
                    widget.createViewIfNeeded();
                    final View view = widget.getView();
                    if (view != null) {
                        view.setLayoutParams(new FrameLayout.LayoutParams(
                                (int) Math.ceil(getWidth() * 1.f / mNumberOfColumns),
                                mRowSize
                        ));
                    }
                    // A view can have only one parent, so a child view still held by an older cell
                    // is detached before it is added to this one.
                    if (view.getParent() instanceof ViewGroup) {
                        if (view.getParent() != itemContainer) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }
                    if (view.getParent() == null) {
                        itemContainer.addView(view);
                    }
                } else {
                    Log.e(TAG, "Unable to get view for null widget at position " + position);
                    // A gap in the indices becomes an empty cell, so the positions after it stay
                    // in place.
                    itemContainer.removeAllViews();
                }

                return itemContainer;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return mWidgetsByIndex.get(position);
            }

            @Override
            public int getCount() {
                // Positions run from 0 to the biggest index, so gaps count as cells.
                return mBiggestWidgetIndex + 1;
            }
        };

        gridView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        // With the adapter gone, onChildrenChanged does nothing until onCreateView builds a new
        // adapter.
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged() {
        final GridView gridView = (GridView) getView();
        if (gridView != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            // Setting the adapter again after invalidating makes the grid request every visible
            // cell anew instead of keeping the old cell views.
            gridView.invalidateViews();
            gridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_NUMBER_OF_COLUMNS:
                mNumberOfColumns = ((Number)(instruction.params[0])).intValue();
                if (mView != null) {
                    final GridView gridView = (GridView) mView;
                    gridView.setNumColumns(mNumberOfColumns);
                }
                break;
            case WIDGET_SET_ROW_SIZE:
                // The row size is scaled to pixels; for example, 100 with a factor of 2.0 gives
                // 200. The layout is then invalidated so the next measure resizes the child views.
                mRowSize = Math.round(DeviceInfo.scaleFactor() * ((Number)(instruction.params[0])).intValue());
                invalidateLayout();
                break;
            case WIDGET_SET_SCROLLBAR_ENABLED:
                mScrollBarEnabled = Booleans.asBoolean(instruction.params[0]);
                if (mView != null) {
                    final GridView gridView = (GridView) mView;
                    gridView.setVerticalScrollBarEnabled(mScrollBarEnabled);
                }
                break;
            default:
                super.runInstruction(instruction);
        }
    }

    @Override
    public void invalidateFilters() {
        super.invalidateFilters();
    }
}
