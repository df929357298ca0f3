/*
 * Shows a PDF document as a horizontally swiped ViewPager whose items are PdfZoomView single pages
 * or two-page spreads. The item count and both page/item mappings depend on the double-page flag
 * fixed at construction, and they must agree with what instantiateItem builds. Each live item view
 * is tagged with its position and kept in a set. That lets the pager find the current view,
 * broadcast page selection, reset zoom on views far off-screen and destroy them all.
 */
package com.evdarix.lib.pdfreader.ui.pager;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.ui.pdf.PdfZoomView;
import com.evdarix.lib.pdfreader.utils.general.Device;

import java.util.HashSet;
import java.util.Set;

/**
 * Pager of PdfZoomView items. In double-page mode the first item shows one page, and so does the
 * last one when the page count is even; the others show a spread of two pages.
 */
public class PdfViewPager extends ViewPager
{
    @SuppressWarnings("unused")
    private static final String TAG = PdfViewPager.class.getSimpleName();

    private PdfReader mReader;
    private boolean mDisplayDoublePages;
    private Set<PdfZoomView> mZoomViews;

    public PdfViewPager(Context context, PdfReader reader, boolean displayDoublePages, int pageIndex)
    {
        super(context);

        mDisplayDoublePages = displayDoublePages;
        mReader = reader;
        mZoomViews = new HashSet<>();

        initialize(pageIndex);
    }

    private void initialize(int pageIndex)
    {
        // The count is fixed when the adapter is created; in double mode 5 pages give 3 items (0,
        // 1-2, 3-4) and 6 pages give 4 items (0, 1-2, 3-4, 5).
        final int numPages = ( mDisplayDoublePages ? (mReader.getMaterial().getPages().length / 2) + 1 : mReader.getMaterial().getPages().length );

        setBackgroundColor(Color.BLACK);
        // Keeps two items alive on each side of the current one, so the set can hold up to five
        // views.
        setOffscreenPageLimit(2);
        setPageMargin(Math.round(5 * Device.getMetrics().density));

        setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return numPages;
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                // A spread unless this is the first item, or the last item of an even page count;
                // e.g. with 6 pages item 3 shows only page 5.
                if( mDisplayDoublePages && (position != 0) && ((position != (numPages - 1)) || (mReader.getMaterial().getPages().length % 2 == 1)) )
                {
                    final PdfZoomView view = new PdfZoomView(getContext(), mReader.getMaterial().getPage(getPageIndexForItem(position)), mReader.getMaterial().getPage(getPageIndexForItem(position) + 1));
                    // getCurrentZoomView finds the view by this tag.
                    view.setTag("item:" + position);
                    container.addView(view);
                    mZoomViews.add(view);
                    return view;
                }
                else
                {
                    final PdfZoomView view = new PdfZoomView(getContext(), mReader.getMaterial().getPage(getPageIndexForItem(position)));
                    view.setTag("item:" + position);
                    container.addView(view);
                    mZoomViews.add(view);
                    return view;
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                final PdfZoomView view = (PdfZoomView) object;
                // The view leaves the set before it is destroyed, so later broadcasts never reach
                // a destroyed view.
                mZoomViews.remove(view);
                container.removeView(view);
                view.destroy();
            }
        });

        setCurrentItem(getItemForPageIndex(pageIndex));
    }

    public boolean isDisplayDoublePages()
    {
        return mDisplayDoublePages;
    }

    public int getPageIndexForItem(int item)
    {
        if( mDisplayDoublePages )
        {
            // In double mode item n starts at page 2n - 1, e.g. item 2 gives page 3; items past
            // half the page count map to the page count itself, one past the last index.
            if( item <= 0 )
            {
                return 0;
            }
            else if( item > mReader.getMaterial().getPages().length / 2)
            {
                return mReader.getMaterial().getPages().length;
            }
            else
            {
                return item * 2 - 1;
            }
        }
        else
        {
            // Single mode clamps to a valid page index.
            if( item <= 0 )
            {
                return 0;
            }
            else if( item > mReader.getMaterial().getPages().length - 1)
            {
                return mReader.getMaterial().getPages().length - 1;
            }
            else
            {
                return item;
            }
        }
    }

    public int getItemForPageIndex(int pageIndex)
    {
        // Inverse of the double-mode mapping, so both pages of a spread give the same item: pages
        // 3 and 4 give item 2, page 0 gives item 0.
        return mDisplayDoublePages ? (pageIndex+1) / 2 : pageIndex;
    }

    public PdfZoomView getCurrentZoomView()
    {
        return (PdfZoomView) findViewWithTag("item:" + getCurrentItem());
    }

    public void setCurrentPageIndex(int pageIndex, boolean smoothScroll)
    {
        setCurrentItem(getItemForPageIndex(pageIndex), smoothScroll);
    }

    public void onPageSelected(Page page)
    {
        final int pageIndex = page.getIndex();
        // Sent to every tracked view, off-screen neighbours included.
        for( PdfZoomView zoomView : mZoomViews )
        {
            zoomView.onPageSelected(pageIndex);
        }
    }

    public void unzoomViewsNotVisibleInPager()
    {
        for( PdfZoomView zoomView : mZoomViews )
        {
            if( zoomView.getScale() > 1f )
            {
                boolean visible = false;

                // The item's left edge relative to the pager's scroll; a zoomed view more than one
                // pager width away on either side is reset to scale 1.
                final float xPosInPager = zoomView.getLeft() - getScrollX();
                if( (xPosInPager < -getWidth()) || (xPosInPager > getWidth()) )
                {
                }
                else
                {
                    visible = true;
                }

                if( !visible )
                {
                    zoomView.setScale(1f, false);
                }
            }
        }
    }

    public void destroy()
    {
        // Destroys each tracked view and empties the set; the views are not removed from the pager
        // here.
        for( PdfZoomView zoomView : mZoomViews )
        {
            zoomView.destroy();
        }
        mZoomViews.clear();
    }
}
