/*
 * Builds a white drawer panel that stacks a page-thumbnail strip underneath a reader toolbar. The
 * outer view creates the content view and the toolbar up front. The inner content view creates the
 * thumbnail list only on its first measure pass with a nonzero size. On each size change the outer
 * view measures the toolbar first, so the inner view can read the toolbar's measured height and
 * place the list just below it. Page selections pass from the outer view to the content view and
 * then to the thumbnail list.
 */
package com.evdarix.lib.pdfreader.ui.railway;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.ui.toolbar.PdfReaderToolbar;

/**
 * mWidth and mHeight hold the last measured size so that layout work reruns only when the size
 * changes. mContentHeight is the fixed height given to the content view, whatever the drawer's own
 * height.
 */
public class RailwayDrawerView extends FrameLayout {
    private int mWidth;
    private int mHeight;
    private PdfReader mReader;
    private int mContentHeight;
    private RailwayDrawerContentView mContentView;
    private PdfReaderToolbar mToolbar;

    /** CONSTRUCTORS And INITIALISATION -------------------------------------------------------- */
    public RailwayDrawerView(Context context, PdfReader reader, int contentHeight) {
        super(context);

        /** General initialization. */

        mReader = reader;
        mContentHeight = contentHeight;

        /** Content view. */

        mContentView = new RailwayDrawerContentView(context);
        // The content view keeps the constructor's fixed height instead of filling the parent, so
        // the vertical offset set in update() decides which slice of it is visible.
        mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));
        addView(mContentView);

        /** Style. */

        setBackgroundColor(0xffffffff);
        mContentView.setBackgroundColor(0x00000000);

        // The toolbar is added after the content view, so the FrameLayout draws it on top.
        mToolbar = new PdfReaderToolbar(getContext(), mReader);
        mToolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mToolbar);
    }

    /** METHODS -------------------------------------------------------------------------------- */

    public void onPageSelected(Page page) {
        mContentView.onPageSelected(page);
    }

    /** SYSTEM -------------------------------------------------------------------------------- */

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the reader is closed, the size tracking is skipped and the view is measured
        // normally.
        if (mReader.isClosed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Layout reruns only on a real size change; a zero-sized first pass matches the initial
        // zero fields and is skipped.
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            update(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Measures the toolbar before super.onMeasure(), so its height is ready when the content view
     * (earlier in child order) reads it during that pass. Then shifts the content view by a third
     * of the gap between content height and drawer height: 600 px content in a 300 px drawer moves
     * up about 100 px, and a drawer taller than the content moves it down.
     */
    protected void update(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mToolbar, widthMeasureSpec, heightMeasureSpec);
        mContentView.setY(-(mContentHeight - mHeight) * 0.333f);
    }

    /** INNER CLASS ---------------------------------------------------------------------------- */

    protected class RailwayDrawerContentView extends FrameLayout {

        /** VARIABLES ------------------------------------------------------------------------ */

        private RailwayThumbnailListView mThumbnailListView;

        /** CONSTRUCTORS AND INITIALIZATION -------------------------------------------------- */

        protected RailwayDrawerContentView(Context context) {
            super(context);
        }

        /** SYSTEM --------------------------------------------------------------------------- */

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Passes with a zero size are ignored. The list is created once and repositioned
            // before the super call, so its changed layout params take effect in this same
            // measure.
            if (width > 0 && height > 0) {
                if (mThumbnailListView == null) {
                    initialize();
                }

                update();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /** METHODS ------------------------------------------------------------------------- */

        private void initialize() {
            mThumbnailListView = new RailwayThumbnailListView(getContext(), mReader);
            mThumbnailListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(mThumbnailListView);
        }

        /**
         * Places the list one pixel below the toolbar and gives it the rest of the fixed content
         * height. For example, 600 px of content with a 56 px toolbar starts the list at y 57 with
         * a height of 543 px.
         */
        private void update() {
            final int topInset = mToolbar.getMeasuredHeight();

            mThumbnailListView.setY(topInset + 1);
            mThumbnailListView.getLayoutParams().height = mContentHeight - topInset - 1;
        }

        /** METHODS ------------------------------------------------------------------------- */

        public void onPageSelected(Page page) {
            // Selections are dropped until the list exists, which happens on the first measure
            // pass with a nonzero size.
            if (mThumbnailListView != null) {
                mThumbnailListView.onPageSelected(page);
            }
        }
    }
}
