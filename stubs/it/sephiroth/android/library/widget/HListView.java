/*
 * Builds a view for every adapter item at once and keeps all of them attached, moving them with
 * scrollTo. The library's HListView instead lays out only the items in view, the way ListView
 * does.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * Stand-in for the horizontal list view library's HListView (no served package): lays the
 * adapter's views out side by side, left to right, separated by the divider width, and scrolls
 * them horizontally by dragging; the divider is drawn between them. Views are not recycled.
 */
public class HListView extends AbsHListView {

    private ListAdapter mAdapter;
    private Drawable mDivider;
    private int mDividerWidth = 0;
    private int mContentWidth = 0;
    private float mLastX;
    private boolean mDragging;
    private final int mTouchSlop;
    private int mPendingPosition = -1;
    private int mPendingLeft;

    public HListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        invalidateViews();
    }

    public void setDivider(Drawable divider) {
        mDivider = divider;
        invalidate();
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    /** Builds the item views again from the adapter. */
    public void invalidateViews() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                if (child != null) {
                    addViewInLayout(child, -1, child.getLayoutParams() != null ? child.getLayoutParams() : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
                }
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // This stub always gives null. The library gives the view of the selected item when there
        // is one.
        return null;
    }

    @Override
    public void setSelection(int position) {
        // This stub only scrolls to the item and records no selected position. An index outside 0
        // to getChildCount() minus one is silently ignored.
        if (position >= 0 && position < getChildCount()) {
            scrollTo(clamp(getChildAt(position).getLeft()), 0);
        }
    }

    /** At the next layout, scrolls so that the item at position starts x pixels from the left edge. */
    public void setSelectionFromLeft(int position, int x) {
        mPendingPosition = position;
        mPendingLeft = x;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getLayoutParams().width;
            child.measure(width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth() + mDividerWidth;
        }
        mContentWidth = Math.max(0, x - mDividerWidth);
        if (mPendingPosition >= 0 && mPendingPosition < getChildCount()) {
            scrollTo(getChildAt(mPendingPosition).getLeft() - mPendingLeft, 0);
        }
        mPendingPosition = -1;
        scrollTo(clamp(getScrollX()), 0);
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDivider != null && mDividerWidth > 0) {
            for (int i = 0; i + 1 < getChildCount(); i++) {
                int left = getChildAt(i).getRight();
                mDivider.setBounds(left, 0, left + mDividerWidth, getHeight());
                mDivider.draw(canvas);
            }
        }
    }

    private int clamp(int scrollX) {
        return Math.max(0, Math.min(scrollX, mContentWidth - getWidth()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastX = event.getX();
            mDragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mLastX) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(clamp(getScrollX() + Math.round(mLastX - event.getX())), 0);
                mLastX = event.getX();
                return true;
            default:
                mDragging = false;
                return true;
        }
    }
}
