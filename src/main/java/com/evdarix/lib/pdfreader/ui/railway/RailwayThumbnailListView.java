/*
 * Shows page thumbnails in a horizontal strip, with page 0 pinned at the left and every later page
 * in a RecyclerView placed just to its right. From index 1 on, pages are laid out as two-page
 * spreads: an odd index is the left half and the next even index the right half, while the last
 * page is framed on its own. On the first measure with a new size the view builds both parts, then
 * sizes the recycler, lays out every created thumbnail again and highlights the reader's current
 * page. Each thumbnail cell loads its image through Picasso, sizes itself from the container
 * height and the page's aspect ratio, and hands its page to the reader activity when clicked.
 */
package com.evdarix.lib.pdfreader.ui.railway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.utils.drawable.SizedColorDrawable;
import com.evdarix.lib.pdfreader.utils.general.Device;
import com.evdarix.lib.pdfreader.utils.general.WeakHashSet;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

/**
 * Horizontal list of page thumbnails, with the first page shown apart.
 */
public class RailwayThumbnailListView extends FrameLayout {
    private static final String TAG = RailwayThumbnailListView.class.getSimpleName();

    /**
     * The selection frame width in pixels, 2 dp rounded, so 6 px at density 3. It also sets how
     * far the first-page view and the recycler overlap.
     */
    private final int SELECTED_BORDER_THICKNESS = Math.round(2 * Device.getMetrics().density);

    private PdfReader mReader;
    private int mContainerWidth;
    private int mContainerHeight;

    private ThumbnailView mFirstPageThumbnailView;
    private RecyclerView mThumbnailListRecyclerView;
    /**
     * Every holder the adapter creates is recorded here, so update() and onPageSelected() can lay
     * out and re-border thumbnails without going through the adapter.
     */
    private WeakHashSet<ThumbnailViewHolder> mViewHolders = new WeakHashSet<>();

    public RailwayThumbnailListView(Context context, PdfReader mReader) {
        super(context);
        this.mReader = mReader;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the reader closes, the adapter is detached, which also makes onPageSelected()
        // return early from then on.
        if (mReader.isClosed()) {
            if (mThumbnailListRecyclerView != null) {
                mThumbnailListRecyclerView.setAdapter(null);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // The container size must be stored before initialize() runs, because setPage() on the
        // first-page view calls its update(), which reads mContainerHeight.
        if (width != mContainerWidth || height != mContainerHeight) {
            mContainerWidth = width;
            mContainerHeight = height;

            if (mThumbnailListRecyclerView == null) {
                initialize();
            }

            update(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initialize() {
        mFirstPageThumbnailView = new ThumbnailView(getContext());
        // setPage() runs the thumbnail's update(), which sets this view's layout width; update()
        // below reads that width to place the recycler.
        mFirstPageThumbnailView.setPage(mReader.getMaterial().getPage(0));

        mThumbnailListRecyclerView = new RecyclerView(getContext());
        mThumbnailListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Adapter positions are shifted by one because page 0 sits outside the list: position 0
        // shows page 1, and a document of N pages has N - 1 items.
        mThumbnailListRecyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ThumbnailViewHolder holder = new ThumbnailViewHolder(new ThumbnailView(getContext()));
                mViewHolders.add(holder);

                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((ThumbnailViewHolder) holder).mThumbnailView.setPage(mReader.getMaterial().getPage(position + 1));
            }

            @Override
            public int getItemCount() {
                return mReader.getMaterial().getPages().length - 1;
            }
        });
        // The recycler is added before the first-page view, so the first-page view is drawn on top
        // where the two overlap.
        addView(mThumbnailListRecyclerView);

        addView(mFirstPageThumbnailView);
    }

    private void update(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mFirstPageThumbnailView, widthMeasureSpec, heightMeasureSpec);

        // The recycler starts thickness - 1 pixels left of the first-page view's right edge, so
        // the two frames overlap, and page 1's extra inset adds those pixels back. With a 116 px
        // first view and a thickness of 4 px, the recycler sits at x 113 and spans the remaining
        // width.
        mThumbnailListRecyclerView.setX(mFirstPageThumbnailView.getLayoutParams().width - SELECTED_BORDER_THICKNESS + 1);
        mThumbnailListRecyclerView.getLayoutParams().width = mContainerWidth - Math.round(mThumbnailListRecyclerView.getX());
        mThumbnailListRecyclerView.getLayoutParams().height = LayoutParams.MATCH_PARENT;

        // Holders created before this size change still carry the old layout, so each one is
        // recomputed.
        for (ThumbnailViewHolder holder : mViewHolders) {
            holder.mThumbnailView.update();
        }

        // Applies the selection highlight and scroll again for the reader's current page at the
        // new size.
        onPageSelected(mReader.getActivity().getCurrentPage());
    }

    /**
     * Refreshes every thumbnail's border, then scrolls the strip to the spread that contains the
     * page.
     */
    public void onPageSelected(Page page) {
        if (mThumbnailListRecyclerView == null || mThumbnailListRecyclerView.getAdapter() == null) {
            return;
        }

        int pageIndex = page.getIndex();

        mFirstPageThumbnailView.updateBorders();
        mFirstPageThumbnailView.requestLayout();

        for (ThumbnailViewHolder holder : mViewHolders) {
            holder.mThumbnailView.updateBorders();
            holder.mThumbnailView.requestLayout();
        }

        int itemIndex;

        // Maps the page index to the adapter position of the left page of its spread. Pages 0 and
        // 1 map to item 0, the last page and any odd page to index - 1, and an even page to its
        // odd partner at index - 2; for example, page 4 maps to item 2, which shows page 3.
        if (pageIndex <= 1) {
            itemIndex = 0;
        } else if (pageIndex == mReader.getMaterial().getPages().length - 1) {
            itemIndex = pageIndex - 1;
        } else if (pageIndex % 2 == 1) {
            itemIndex = pageIndex - 1;
        } else {
            itemIndex = pageIndex - 2;
        }

        final int firstVisiblePosition = ((LinearLayoutManager) mThumbnailListRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

        // When scrolling forward, the target is the item after the spread's left page, so the
        // right half comes fully into view; it is clamped to the last adapter position, page count
        // - 2. When scrolling back, the target is the left page itself.
        if (firstVisiblePosition < itemIndex) {
            mThumbnailListRecyclerView.smoothScrollToPosition(Math.max(0, Math.min(mReader.getMaterial().getPages().length - 2, itemIndex + 1)));
        } else {
            mThumbnailListRecyclerView.smoothScrollToPosition(itemIndex);
        }
    }

    private static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private ThumbnailView mThumbnailView;

        public ThumbnailViewHolder(ThumbnailView view) {
            super(view);
            mThumbnailView = view;
        }
    }

    /**
     * One thumbnail cell: a border view behind an image view whose padding lets the border show as
     * a frame, with a page label underneath. mItemWidth and mItemHeight start at -1, so the first
     * measure always lays the cell out.
     */
    private class ThumbnailView extends FrameLayout implements OnClickListener {

        /** VARIABLES ----------------------------------------------------------------------- */

        private final int MARGIN_TOP = Math.round(8 * Device.getMetrics().density);
        private final int MARGIN_BOTTOM = Math.round(24 * Device.getMetrics().density);

        private ImageView mImageView;
        private TextView mPageLabelView;
        private View mBorderView;
        private Page mPage;
        private Target mImageTarget;
        private int mItemWidth = -1;
        private int mItemHeight = -1;

        /** CONSTRUCTORS AND INITIALIZATION ------------------------------------------------- */

        public ThumbnailView(Context context) {
            super(context);

            setBackgroundColor(0x00000000);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mBorderView = new View(getContext());
            mBorderView.setBackgroundColor(0xffdddddd);
            mBorderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(mBorderView);

            mImageView = new ImageView(getContext());
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setBackgroundColor(0x00000000);
            addView(mImageView);

            mPageLabelView = new TextView(getContext());
            mPageLabelView.setTextColor(0xff000000);
            mPageLabelView.setTypeface(Typeface.SANS_SERIF);
            mPageLabelView.setTextSize(10f);
            mPageLabelView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            addView(mPageLabelView);

            setOnClickListener(this);
        }

        /** METHODS ------------------------------------------------------------------------- */

        public void setPage(final Page page) {
            // Binding the same page again does nothing, so the load is not restarted.
            if (page == mPage) {
                return;
            }

            mPage = page;
            mImageView.setImageDrawable(null);

            if (mPage != null) {
                // The callback checks that the page still matches before applying the bitmap,
                // because a recycled cell may have been bound to another page while the load ran.
                // A failed load leaves the placeholder in place.
                mImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (mPage == page) {
                            mImageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // A white placeholder the size of the page shows until the bitmap arrives. The
                // mImageTarget field keeps the callback referenced for the whole load.
                mImageView.setImageDrawable(new SizedColorDrawable(0xffffffff, Math.round(mPage.getWidth()), Math.round(mPage.getHeight())));
                Picasso.with(getContext()).load(new File(mPage.getTnUri().getPath())).into(mImageTarget);
                update();
            } else {
                mImageTarget = null;
            }
        }

        /** SYSTEM MEASUREMENT AND LAYOUT CALLS ------------------------------------------ */

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mReader.isClosed()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            if (width != mItemWidth || height != mItemHeight) {
                mItemWidth = width;
                mItemHeight = height;
                update();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Derives the cell layout from the container height. With a 200 px container at density 2
         * (thickness 4, top margin 16, bottom margin 48), the image is 200 - 8 - 48 - 16 = 128 px
         * tall. A 600 by 800 page then gives a width of round(128 * 600 / 800) = 96, and the image
         * view becomes 136 px tall including the frame.
         */
        protected void update() {
            final int SPACING = Math.round(6 * Device.getMetrics().density);

            int leftInset = 0;
            final int thickness = SELECTED_BORDER_THICKNESS;
            final int imageHeight = mContainerHeight - thickness * 2 - MARGIN_BOTTOM - MARGIN_TOP;
            final int imageWidth = Math.round(imageHeight * mPage.getWidth() * 1f / mPage.getHeight());

            mImageView.setY(MARGIN_TOP);
            mImageView.getLayoutParams().height = imageHeight + thickness * 2;

            // Page 0 stands alone, framed on all four sides after a SPACING gap: 12 + 96 + 8 = 116
            // px wide with the numbers above.
            if (mPage.getIndex() == 0) {
                getLayoutParams().width = SPACING + imageWidth + thickness * 2;
                mImageView.getLayoutParams().width = imageWidth + thickness * 2;
                mImageView.setX(SPACING);
                mImageView.setPadding(thickness, thickness, thickness, thickness);
            } else {
                // Page 1 and the last page get an extra SPACING on the left to separate them from
                // the unit before. Page 1 also adds thickness - 1 to undo the recycler's overlap
                // with the first-page view.
                if (mPage.getIndex() == 1 || mPage.getIndex() == (mReader.getMaterial().getPages().length - 1)) {
                    leftInset = SPACING;

                    if (mPage.getIndex() == 1) {
                        leftInset += thickness - 1;
                    }
                }

                if (mPage.getIndex() == (mReader.getMaterial().getPages().length - 1)) {
                    getLayoutParams().width = leftInset + SPACING + imageWidth + thickness * 2;
                    mImageView.getLayoutParams().width = imageWidth + thickness * 2;
                    mImageView.setX(leftInset + SPACING);
                    mImageView.setPadding(thickness, thickness, thickness, thickness);
                } else {
                    // Spread halves are framed on three sides. The odd left page leaves its right
                    // side bare; the even right page starts at x 0 with its left side bare, so the
                    // two images meet without a gap. The even page's unused SPACING becomes the
                    // gap before the next spread.
                    getLayoutParams().width = leftInset + SPACING + imageWidth + thickness;
                    mImageView.getLayoutParams().width = imageWidth + thickness;

                    if (mPage.getIndex() % 2 == 1) {
                        mImageView.setX(leftInset + SPACING);
                        mImageView.setPadding(thickness, thickness, 0, thickness);
                    } else {
                        mImageView.setX(0);
                        mImageView.setPadding(0, thickness, thickness, thickness);
                    }
                }
            }

            // The label is built by the reader configuration from the page's original label and
            // its 1-based number. It sits centred below the image, across the same width.
            mPageLabelView.setText(mReader.getConfiguration().getRailwayPageLabelForOriginalLabel(mPage.getLabel(), mPage.getIndex() + 1));
            mPageLabelView.setX(mImageView.getX());
            mPageLabelView.setY(MARGIN_TOP + imageHeight + Math.round(8 * Device.getMetrics().density));
            mPageLabelView.getLayoutParams().width = mImageView.getLayoutParams().width;
            mPageLabelView.getLayoutParams().height = MARGIN_BOTTOM - MARGIN_TOP;

            updateBorders();
        }

        /**
         * A page counts as selected when the current page is the page itself or its spread partner
         * (an odd index pairs with index + 1, an even one with index - 1), so both halves of a
         * spread light up together.
         */
        public void updateBorders() {
            final int currentPageIndex = mReader.getActivity().getCurrentPage().getIndex();
            final boolean isSelected = currentPageIndex == mPage.getIndex() ||
                                               ((mPage.getIndex() %  2) == 1 && currentPageIndex == mPage.getIndex() + 1) ||
                                               ((mPage.getIndex() %  2) == 0 && currentPageIndex == mPage.getIndex() - 1);

            // When selected, the border view covers the image view's whole box, so the padding
            // shows a frame of full thickness in the configured colour.
            if (isSelected) {
                mBorderView.setBackgroundColor(mReader.getConfiguration().getSelectedPageBorderColor());
                mBorderView.setX(mImageView.getX());
                mBorderView.setY(mImageView.getY());
                mBorderView.getLayoutParams().width = mImageView.getLayoutParams().width;
                mBorderView.getLayoutParams().height = mImageView.getLayoutParams().height;
            } else {
                // When not selected, the grey border view is pulled in to one pixel outside the
                // image on each padded side, and a bare spread edge is left as is. With a
                // thickness of 4, a padded left side moves it 3 px right, and the height becomes
                // the image content height + 2, which leaves a 1 px outline.
                mBorderView.setBackgroundColor(0xffcccccc);
                mBorderView.setX(mImageView.getX() + (mImageView.getPaddingLeft() != 0 ? mImageView.getPaddingLeft() - 1 : 0));
                mBorderView.setY(mImageView.getY() + mImageView.getPaddingTop() - 1);

                int neightbourWidthCorrection = (mImageView.getPaddingLeft() != 0 ? mImageView.getPaddingLeft() - 1 : 0) +
                                                        (mImageView.getPaddingRight() != 0 ? mImageView.getPaddingRight() - 1 : 0);
                mBorderView.getLayoutParams().width = mImageView.getLayoutParams().width - neightbourWidthCorrection;
                mBorderView.getLayoutParams().height = mImageView.getLayoutParams().height - mImageView.getPaddingTop()
                                                               - mImageView.getPaddingBottom() + 2;
            }
        }

        /** SYSTEM ------------------------------------------------------------------------ */

        @Override
        public void onClick(View v) {
            // Clicking any cell, including the pinned first page, hands its page to the reader
            // activity for selection.
            mReader.getActivity().selectPage(mPage, true);
        }
    }
}
