/*
 * Shows child widgets as rows of a scrolling list with no dividers. Rows come straight from
 * mWidgetsByIndex through an adapter built in onCreateView, so the add and remove hooks do
 * nothing. onChildrenChanged refreshes the rows and keeps the scroll position, and onDestroyView
 * drops the adapter so refreshes stop until the view is created again.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class VerticalListWidget extends WidgetGroup {

    public static final String TAG = "451/VerticalListWidget";
    public static final boolean DEBUG = true;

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
        final ListView listView = new ListView(getContext()) {
            @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            @Override public String toString() { return viewToString(this); }
        };
        return listView;
    }

    @Override
    public void onCreateView() {
        addAwaitingChildren();
        final ListView listView = (ListView) getView();
        listView.setVerticalScrollBarEnabled(mScrollBarEnabled);
        // Removing the divider and its height makes rows touch, so the spacing comes only from the
        // child views.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        destroyUnusedViewsPeriodically();

        mAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;
                Widget widget = mWidgetsByIndex.get(position);
                if (widget != null) {
                    // A child's view is created only when the list first asks for its position.
                    // Each row fills the list width and keeps the child's own height.
                    widget.createViewIfNeeded();
                    view = widget.getView();
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            view.getLayoutParams().height
                    ));
                } else {
                    Log.e(TAG, "Unable to get view for null widget at position " + position);
                    // A gap in the indices gets a zero-height placeholder, so later positions
                    // still match their indices without any visible space.
                    view = new View(parent.getContext());
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                }

                return view;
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
                // Positions run from 0 to the biggest index, so gaps count as rows.
                return mBiggestWidgetIndex + 1;
            }
        };

        listView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged() {
        final ListView listView = (ListView) getView();
        if (listView != null && mAdapter != null) {
            // The first visible position and its top offset are saved because setting the adapter
            // again resets the scroll. For example, position 5 with a top of -40 is restored so
            // that row is still partly scrolled off.
            int firstPosition = listView.getFirstVisiblePosition();
            View firstChild = listView.getChildAt(0);
            int firstTop = firstChild == null ? 0 : firstChild.getTop();
            mAdapter.notifyDataSetChanged();
            listView.invalidateViews();
            // Setting the adapter again after invalidating makes the list request every visible
            // row anew.
            listView.setAdapter(mAdapter);
            listView.setSelectionFromTop(firstPosition, firstTop);
        }
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_SCROLLBAR_ENABLED:
                mScrollBarEnabled = Booleans.asBoolean(instruction.params[0]);
                if (mView != null) {
                    final ListView listView = (ListView) mView;
                    listView.setVerticalScrollBarEnabled(mScrollBarEnabled);
                }
                break;
            default:
                super.runInstruction(instruction);
        }
    }
}
