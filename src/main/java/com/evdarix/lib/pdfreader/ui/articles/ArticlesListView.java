/*
 * Shows the reader's summary articles as a vertical list, with each run of articles that start on
 * the same page headed by a "Page <label>" row. computeItems flattens the summary once, in the
 * constructor, into Item records whose position equals their index in mItems. The adapter picks a
 * header or article row from each Item's type, and each row looks at its neighbours in mItems to
 * choose its borders and gradient. Article row holders are kept in a set so their highlight for
 * the activity's current article can be refreshed on every measure and in onArticleSelected, which
 * also scrolls to the article. Once the reader is closed, measuring drops the adapter and rows
 * stop binding or laying themselves out.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.model.summary.Article;
import com.evdarix.lib.pdfreader.utils.general.Device;
import com.evdarix.lib.pdfreader.utils.general.WeakHashSet;

import java.util.ArrayList;
import java.util.List;

public class ArticlesListView extends RecyclerView {

    private static final int ITEM_TYPE_SECTION = 0;
    private static final int ITEM_TYPE_ARTICLE = 1;
    private static final String TAG = ArticlesListView.class.getSimpleName();

    private List<Item> mItems;
    private PdfReader mReader;

    /**
     * Filled in onCreateViewHolder with each article holder created, so selection refreshes reach
     * article rows without going through the adapter.
     */
    private WeakHashSet<ArticleItemViewHolder> mArticleItemsHolders = new WeakHashSet<>();

    public ArticlesListView(Context context, PdfReader reader) {
        super(context);
        mReader = reader;
        setBackgroundColor(0xffffffff);

        computeItems();

        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        setAdapter(new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Only article holders are registered, since header rows show no selection state.
                RecyclerView.ViewHolder holder;
                if (viewType == ITEM_TYPE_SECTION) {
                    holder = new SectionItemViewHolder(new SectionItemView(getContext()));
                } else {
                    holder = new ArticleItemViewHolder(new ArticleItemView(getContext()));
                    mArticleItemsHolders.add((ArticleItemViewHolder) holder);
                }
                return holder;
            }


            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof SectionItemViewHolder) {
                    ((SectionItemViewHolder) holder).mSectionItemView.setItem(mItems.get(position));
                } else {
                    ((ArticleItemViewHolder) holder).mArticleItemView.setItem(mItems.get(position));
                }
            }


            @Override
            public int getItemCount() {
                return mItems.size();
            }


            @Override
            public int getItemViewType(int position) {
                // The Item type doubles as the view type, so these values must match the ITEM_TYPE
                // checks in onCreateViewHolder.
                return mItems.get(position).type;
            }
        });

    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A closed reader detaches the adapter, which also makes onArticleSelected return early
        // from then on.
        if (mReader.isClosed()) {
            setAdapter(null);
            super.onMeasure(widthSpec, heightSpec);
        } else {
            // Refreshing highlights before each measure lets a change of current article show
            // without rebinding rows.
            for (ArticleItemViewHolder holder : mArticleItemsHolders) {
                holder.mArticleItemView.updateSelection();
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }


    public void onArticleSelected(Article article) {
        onArticleSelected(article, true);
    }


    public void onArticleSelected(Article article, boolean animated) {
        // A null adapter means a measure ran after the reader closed, so there are no rows to
        // update or scroll.
        if (getAdapter() == null) {
            return;
        }
        for (ArticleItemViewHolder holder : mArticleItemsHolders) {
            holder.mArticleItemView.updateSelection();
        }
        int itemIndex = getItemIndexOfArticle(article);
        if (itemIndex != -1) {
            // When the article lies at or above the first fully shown row and is not the first
            // item, the list scrolls to the row above it, keeping that row (often the page header)
            // in view. For example, an article at index 4 with first fully shown row 6 scrolls to
            // 3. Index 0, and any row below that point, scrolls straight to itself.
            int firstVisibleItemPosition = ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (itemIndex <= firstVisibleItemPosition && itemIndex > 0) {
                if (animated) {
                    smoothScrollToPosition(itemIndex - 1);
                } else {
                    scrollToPosition(itemIndex - 1);
                }
            } else {
                if (animated) {
                    smoothScrollToPosition(itemIndex);
                } else {
                    scrollToPosition(itemIndex);
                }
            }
        }
    }


    /**
     * Matches by getMid() rather than by reference and returns the Item position, which equals its
     * index in mItems. Returns -1 when no article row matches.
     */
    private int getItemIndexOfArticle(Article article) {
        for (Item item : mItems) {
            if (item.type == ITEM_TYPE_ARTICLE) {
                if (((Article) item.content).getMid().equals(article.getMid())) {
                    return item.position;
                }
            }
        }
        return -1;
    }


    private void computeItems() {
        mItems = new ArrayList<>();

        // A header is added whenever an article's first page number differs from the previous
        // article's. Pages 1, 1, 3 give [header 1, article, article, header 3, article] at indices
        // 0 to 4, and a page that recurs after another page gets a second header.
        int currentPageNumber = -1;
        Article[] articles = mReader.getSummary().getArticles();
        for (Article article : articles) {
            // An article whose lookup throws is logged and left out. Positions come from
            // mItems.size() at insertion, so they stay equal to list indices.
            try {
                int pageNumber = article.getFirstPageNumber();
                if (pageNumber != currentPageNumber) {
                    currentPageNumber = pageNumber;
                    mItems.add(new Item(mItems.size(), ITEM_TYPE_SECTION, getPage(pageNumber)));
                }
                mItems.add(new Item(mItems.size(), ITEM_TYPE_ARTICLE, article));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    private Page getPage(int pageNumber) {
        // Article page numbers count from 1, while material pages are indexed from 0.
        return mReader.getMaterial().getPage(pageNumber - 1);
    }


    /**
     * position is fixed at creation and used as the index into mItems for neighbour lookups.
     */
    private static class Item {
        public int type;
        public Object content;
        public int position;

        public Item(int position, int type, Object content) {
            this.type = type;
            this.content = content;
            this.position = position;
        }
    }

    private class SectionItemView extends FrameLayout implements OnClickListener {

        /**
         * This is 18 dp converted to pixels, for example 36 px at density 2.
         */
        private final int TEXT_MARGIN = Math.round(18 * Device.getMetrics().density);

        private Article mFirstArticle;
        private int mItemWidth = -1;
        private int mItemHeight = -1;
        private TextView mTextView;
        private View mBottomBorderView;

        public SectionItemView(Context context) {
            super(context);
            setBackgroundColor(0xffffffff);

            mTextView = new TextView(getContext());
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mTextView.setTextColor(0xff000000);
            mTextView.setBackgroundColor(0);
            mTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(mTextView);

            mBottomBorderView = new View(getContext());
            mBottomBorderView.setBackgroundColor(0xffdddddd);
            mBottomBorderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(mBottomBorderView);

            setOnClickListener(this);
        }

        protected void setItem(Item item) {
            if (mReader.isClosed()) {
                return;
            }
            setPage((Page) item.content);
            mFirstArticle = null;
            // Scans forward for the first article after this header so that a tap on the header
            // can select it. The field stays null if no article follows.
            for (int i = item.position + 1; i < mItems.size(); i++) {
                Item anItem = mItems.get(i);
                if (anItem.type == ITEM_TYPE_ARTICLE) {
                    mFirstArticle = (Article) anItem.content;
                    break;
                }
            }
        }


        protected void setPage(Page page) {
            mTextView.setText("Page " + page.getLabel());
            mItemWidth = -1;
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mReader.isClosed()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The width comes from the spec, while the height is fixed by the reader view's
                // ARTICLES_MENU_HEIGHT rather than by the text.
                mItemWidth = MeasureSpec.getSize(widthMeasureSpec);

                // At a width of 400 and a 36 px margin, the text gets 400 - 72 = 328 px, inset
                // equally on both sides.
                mTextView.getLayoutParams().width = mItemWidth - TEXT_MARGIN * 2;

                mItemHeight = mReader.getReaderView().ARTICLES_MENU_HEIGHT;

                // FrameLayout places children at its top-left, so setX and setY shift them into
                // position. The text sits 0.84 of the margin from the top.
                mTextView.setX(TEXT_MARGIN);
                mTextView.setY(Math.round(TEXT_MARGIN * .84f));

                // The 1 px border occupies the last pixel row of the item.
                mBottomBorderView.setY(mItemHeight - 1);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Replaces what super measured so the row is exactly the spec width by the menu
                // height.
                setMeasuredDimension(mItemWidth, mItemHeight);
            }

        }

        @Override
        public void onClick(View v) {
            if (mFirstArticle == null) {
                return;
            }
            // On small screens the tap passes false to selectArticle and then calls
            // showArticlesModeExpanded. On other screens it only passes true.
            if (Device.isSmallScreen()) {
                mReader.getActivity().selectArticle(mFirstArticle, false);
                mReader.getActivity().showArticlesModeExpanded();
            } else {
                mReader.getActivity().selectArticle(mFirstArticle, true);
            }
        }
    }

    private class ArticleItemView extends FrameLayout implements OnClickListener {

        /**
         * Uses 15 dp margins around the title and a 5 dp gradient strip at the top, both converted
         * to pixels.
         */
        private final int TEXT_MARGIN = Math.round(15 * Device.getMetrics().density);
        private final int GRADIENT_HEIGHT = Math.round(5 * Device.getMetrics().density);
        private Article mArticle;
        private int mItemWidth = -1;
        private int mItemHeight = -1;
        private boolean mApplyBorderMargins;
        private TextView mTextView;
        private View mTopGradientView;
        private View mRightBorderView;
        private View mBottomBorderView;


        public ArticleItemView(Context context) {
            super(context);

            mTopGradientView = new View(getContext());
            mTopGradientView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffececec, 0xfffafafa}));
            mTopGradientView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GRADIENT_HEIGHT));
            addView(mTopGradientView);

            mTextView = new TextView(getContext());
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            mTextView.setBackgroundColor(0);
            mTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            mTextView.setLineSpacing(0, 1.1f);
            mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(mTextView);

            mBottomBorderView = new View(getContext());
            mBottomBorderView.setBackgroundColor(0xffdddddd);
            mBottomBorderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(mBottomBorderView);

            mRightBorderView = new View(getContext());
            mRightBorderView.setBackgroundColor(0xffececec);
            mRightBorderView.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(mRightBorderView);


            setOnClickListener(this);
        }

        protected void setItem(Item item) {
            if (mReader.isClosed()) {
                return;
            }
            setArticle((Article) item.content);

            // The top gradient shows only on the first article under a header.
            if (item.position > 0 && mItems.get(item.position - 1).type == ITEM_TYPE_SECTION) {
                mTopGradientView.setVisibility(View.VISIBLE);
            } else {
                mTopGradientView.setVisibility(View.INVISIBLE);
            }

            // The last row has no bottom border. Otherwise, the border is inset by the text
            // margins between two articles and runs full width when the next row is a header.
            if (item.position < mItems.size() - 1) {
                mBottomBorderView.setVisibility(View.VISIBLE);
                if (mItems.get(item.position + 1).type == ITEM_TYPE_SECTION) {
                    mApplyBorderMargins = false;
                } else {
                    mApplyBorderMargins = true;
                }
            } else {
                mBottomBorderView.setVisibility(View.INVISIBLE);
                mApplyBorderMargins = false;
            }

            // Binding also sets the highlight, since a recycled row may have shown a different
            // article.
            updateSelection();
        }


        protected void updateSelection() {
            if (mReader.isClosed()) {
                return;
            }
            Article currentArticle = mReader.getActivity().getCurrentArticle();
            // In both states the gradient's end colour matches the row background (0xffdfdfdf when
            // selected, 0xfffafafa when not), so the strip fades into the row.
            if (currentArticle != null && currentArticle.getMid().equals(mArticle.getMid())) {
                setBackgroundColor(0xffdfdfdf);
                mTextView.setTextColor(0xff666666);
                ((GradientDrawable) mTopGradientView.getBackground()).setColors(new int[]{0xffcccccc, 0xffdfdfdf});
            } else {
                setBackgroundColor(0xfffafafa);
                mTextView.setTextColor(0xff888888);
                ((GradientDrawable) mTopGradientView.getBackground()).setColors(new int[]{0xffececec, 0xfffafafa});
            }
        }


        protected void setArticle(Article article) {
            mArticle = article;
            mTextView.setText(article.getTitle());
            mItemWidth = -1;
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mReader.isClosed()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                mItemWidth = MeasureSpec.getSize(widthMeasureSpec);
                
                mTextView.getLayoutParams().width = mItemWidth - TEXT_MARGIN * 2;
                // The title is measured at its inset width first so its wrapped height is known
                // before the row height is set. For example, 30 px margins and an 80 px title give
                // a 140 px row with its bottom border at y 139.
                measureChild(mTextView, widthMeasureSpec, heightMeasureSpec);

                mItemHeight = TEXT_MARGIN * 2 + mTextView.getMeasuredHeight();

                mTextView.setX(TEXT_MARGIN);
                mTextView.setY(TEXT_MARGIN);

                if (mApplyBorderMargins) {
                    mBottomBorderView.getLayoutParams().width = mItemWidth - TEXT_MARGIN * 2;
                    mBottomBorderView.setX(TEXT_MARGIN);
                } else {
                    mBottomBorderView.getLayoutParams().width = mItemWidth;
                    mBottomBorderView.setX(0);
                }
                mBottomBorderView.setY(mItemHeight - 1);

                // A 1 px right border runs the full row height at the last pixel column.
                mRightBorderView.setX(mItemWidth - 1);
                mRightBorderView.getLayoutParams().height = mItemHeight;

                // super.onMeasure measures the children with the widths and heights just set, and
                // setMeasuredDimension then replaces its result.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(mItemWidth, mItemHeight);
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the same screen-size split as the header tap, but for this row's own article.
            if (Device.isSmallScreen()) {
                mReader.getActivity().selectArticle(mArticle, false);
                mReader.getActivity().showArticlesModeExpanded();
            } else {
                mReader.getActivity().selectArticle(mArticle, true);
            }
        }
    }

    /**
     * Typed holders keep a direct reference to their row so the adapter and selection refresh can
     * reach it without casting itemView.
     */
    private static class ArticleItemViewHolder extends RecyclerView.ViewHolder {

        private ArticleItemView mArticleItemView;

        public ArticleItemViewHolder(ArticleItemView articleItemView) {
            super(articleItemView);
            mArticleItemView = articleItemView;
        }
    }

    private static class SectionItemViewHolder extends RecyclerView.ViewHolder {

        private SectionItemView mSectionItemView;

        public SectionItemViewHolder(SectionItemView sectionItemView) {
            super(sectionItemView);
            mSectionItemView = sectionItemView;
        }
    }
}
