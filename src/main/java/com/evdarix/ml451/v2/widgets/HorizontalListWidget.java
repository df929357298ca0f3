/*
 * Shows child widgets as items of a horizontally scrolling HListView. The adapter reads children
 * from mWidgetsByIndex and creates each child's view only when the list asks for that position, so
 * onAddChildAtIndex and onRemoveChildAtIndex do nothing. onChildrenChanged rebinds the adapter
 * while keeping the scroll position. The scrollbar setting can be changed by instruction before or
 * after the view exists.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

public class HorizontalListWidget extends WidgetGroup {

    public static final boolean DEBUG = true;
    public static final String TAG = "451/HorizontalListWidget";

    private BaseAdapter mAdapter;
    /**
     * Applied in onCreateView and, if the view already exists, as soon as the instruction arrives.
     */
    private boolean mScrollBarEnabled = true;

    @Override
    public View createView() {
        return new HListView(getContext()) {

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

    @Override
    public void onAddChildAtIndex(int index, Widget widgetToAdd) {
        // Not used, managed lazily with adapter
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget childToRemove) {
        // Not used, managed lazily with adapter
    }

    @Override
    public void onCreateView() {
        addAwaitingChildren();
        final HListView view = (HListView) getView();
        view.setHorizontalScrollBarEnabled(mScrollBarEnabled);
        // No divider is drawn and no width is reserved for one between items.
        view.setDivider(null);
        view.setDividerWidth(0);

        destroyUnusedViewsPeriodically();

        mAdapter = new BaseAdapter() {
            public long getItemId(int position) {
                // The item id is simply its position.
                return position;
            }

            public Object getItem(int position) {
                // Returns null for an index with no child.
                return mWidgetsByIndex.get(position);
            }

            public int getCount() {
                // The count is the highest index plus one. Indices 0 and 4 give 5 positions, and
                // positions 1 to 3 have no widget, so they return an empty placeholder view.
                return mBiggestWidgetIndex + 1;
            }

            // convertView is ignored: each position returns its widget's own view, so views are
            // not recycled between positions.
            public View getView(int position, View convertView, ViewGroup parent) {

                View itemView = null;
                Widget childWidget = mWidgetsByIndex.get(position);
                if (childWidget != null) {
                    childWidget.createViewIfNeeded();
                    itemView = childWidget.getView();
                    // The child's width is kept and its height fills the list; the child's view
                    // must already have layout params.
                    itemView.setLayoutParams(new AbsHListView.LayoutParams(itemView.getLayoutParams().width, AbsHListView.LayoutParams.MATCH_PARENT));
                } else {
                    Log.e(TAG, "Unable to get view for null widget at position " + position);
                    // An empty View fills a position that has no child, so the list still gets a
                    // view.
                    itemView = new View(parent.getContext());
                }

                return itemView;
            }

        };
        view.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        // With the adapter dropped, onChildrenChanged does nothing until onCreateView runs again.
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged() {
        HListView listView = (HListView) getView();

        if (listView != null && mAdapter != null) {
            // The first visible position and its left offset are saved because setting the adapter
            // again resets the scroll; e.g. position 3 at -40 px is restored by
            // setSelectionFromLeft(3, -40).
            int firstPosition = listView.getFirstVisiblePosition();
            View firstChild = listView.getChildAt(0);
            int firstLeft = firstChild == null ? 0 : firstChild.getLeft() - listView.getScrollX();
            mAdapter.notifyDataSetChanged();
            listView.invalidateViews();
            listView.setAdapter(mAdapter);
            listView.setSelectionFromLeft(firstPosition, firstLeft);
        }
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_SCROLLBAR_ENABLED:
                // The first parameter is converted with Booleans.asBoolean and applied to a live
                // view at once.
                mScrollBarEnabled = Booleans.asBoolean(instruction.params[0]);
                if (mView != null) {
                    ((HListView) mView).setHorizontalScrollBarEnabled(mScrollBarEnabled);
                }
                break;
            default:
                super.runInstruction(instruction);
                break;
        }
    }
}
