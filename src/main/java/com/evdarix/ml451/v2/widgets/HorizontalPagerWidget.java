/*
 * Shows child widgets as pages of a ViewPager. The adapter creates a page's view from its widget
 * when the pager needs it and destroys the widget's view when the pager drops it. getItemPosition
 * maps a view back to its widget's current index, so notifyDataSetChanged moves or drops pages
 * after children change. Page selection is reported through emitOnPageChangeEvent, and the current
 * page is saved into mCurrentItemToSet when the view is destroyed.
 */
package com.evdarix.ml451.v2.widgets;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class HorizontalPagerWidget extends WidgetGroup {

    public final static boolean DEBUG = true;
    public final static String TAG = "451/HorizontalPagerWidget";

    private PagerAdapter mAdapter;

    @Override
    public View createView() {
        return new ViewPager(getContext()) {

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
        final ViewPager viewPager = (ViewPager) getView();

        // The preload count is rounded; only values above 1 are applied, e.g. 2.6 keeps 3 pages on
        // each side, and values rounding to 1 or less leave the pager's default.
        if (Math.round(mOffScreenPreload) > 1) {
            viewPager.setOffscreenPageLimit(Math.round(mOffScreenPreload));
        }

        mAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // Count is the highest index plus one; an index without a child gets no page view
                // from instantiateItem.
                return mBiggestWidgetIndex + 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is enough.
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // The page's current index is returned, so pages follow their widgets when indices
                // change. A view that no child owns is reported as no longer present.
                int position = POSITION_NONE;
                // A linear scan over all children, run for each page whenever notifyDataSetChanged
                // is called.
                for (int i : mWidgetsByIndex.keySet()) {
                    Widget widget = mWidgetsByIndex.get(i);
                    if (widget.getView() == object) {
                        position = i;
                        break;
                    }
                }
                return position;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Widget pageWidget = mWidgetsByIndex.get(position);
                if (pageWidget == null || pageWidget.getView() != object) {
                    // The page's widget was removed or replaced: the widget owning the view is
                    // destroyed, which also takes the view out of the pager.
                    pageWidget = Bridge.getInstance().getWidgetForView((View) object);
                }
                if (pageWidget != null) {
                    // Destroying the widget's view is what takes the page out of the pager;
                    // nothing here removes it from the container.
                    pageWidget.destroyViewIfNeeded();
                } else {
                    Log.e(TAG, "Unable to destroy view at position " + position + ". Widget is null.");
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                Widget pageWidget = mWidgetsByIndex.get(position);

                if (pageWidget != null) {
                    pageWidget.createViewIfNeeded();
                    view = pageWidget.getView();
                    ViewParent viewParent = view.getParent();
                    if (viewParent != null) {
                        ViewGroup parentGroup = (ViewGroup) viewParent;
                        // addView throws for a view that already has a parent, so it is detached
                        // first.
                        parentGroup.removeView(view);
                    }
                    // Fresh ViewPager params mark the view as an ordinary page.
                    view.setLayoutParams(new ViewPager.LayoutParams());
                    viewPager.addView(view);
                } else {
                    Log.e(TAG, "Unable to create view at position " + position + ". Widget is null.");
                }
                // Null when no child sits at this position; isViewFromObject then matches no view.
                return view;
            }
        };
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                emitOnPageChangeEvent(position);
            }
        });

        viewPager.setAdapter(mAdapter);
    }

    @Override
    public void setCurrentItem(final int position, final boolean animated) {
        final ViewPager viewPager = (ViewPager) getView();
        // A non-animated move is applied at once and again after pending messages; an animated
        // move is only posted.
        if (!animated) {
            viewPager.setCurrentItem(position, animated);
        }

        // apply the position again once the pending messages are handled
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position, animated);
            }
        });
    }

    @Override
    public void moveToNextItem(boolean animated) {
        ViewPager viewPager = (ViewPager) getView();
        // The upper bound is the number of children, not the adapter's count.
        if (viewPager.getCurrentItem() + 1 < getNumberOfChildren()) {
            setCurrentItem(viewPager.getCurrentItem() + 1, animated);
        }
    }

    @Override
    public void moveToPreviousItem(boolean animated) {
        ViewPager viewPager = (ViewPager) getView();
        if (viewPager.getCurrentItem() - 1 >= 0) {
            setCurrentItem(viewPager.getCurrentItem() - 1, animated);
        }
    }

    @Override
    public void onDestroyView() {
        final ViewPager viewPager = (ViewPager) getView();
        // The current page is kept in mCurrentItemToSet before the adapter is dropped.
        mCurrentItemToSet = viewPager.getCurrentItem();
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged() {
        ViewPager viewPager = (ViewPager) getView();
        if (viewPager != null && mAdapter != null) {
            // The pager then asks getItemPosition for each page and moves or destroys pages to
            // match.
            mAdapter.notifyDataSetChanged();
        }
    }
};
