/*
 * Builds its children only once the reader reports it is ready, and only if the reader is not
 * closed by then; until that point the pager, drawer and arrow are null, and several methods check
 * for this. A page selection goes from the pager to onPdfPageSelected, which passes it to the
 * pager, the railway drawer and the reader listener. Every touch reaches the tap detector before
 * the children see it, and a confirmed single tap on an article box runs through the loading
 * circle and then into articles mode. The articles views are built on the first show and torn down
 * on hide, and the current page index is saved and restored through a Bundle.
 */
package com.evdarix.lib.pdfreader.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.boxes.Box;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.model.summary.Article;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesListView;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesMenuView;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesViewPager;
import com.evdarix.lib.pdfreader.ui.articles.animations.ArticlesLoadingCircle;
import com.evdarix.lib.pdfreader.ui.arrow.ArrowDownButton;
import com.evdarix.lib.pdfreader.ui.pager.PdfViewPager;
import com.evdarix.lib.pdfreader.ui.pdf.PdfZoomView;
import com.evdarix.lib.pdfreader.ui.railway.RailwayDrawerView;
import com.evdarix.lib.pdfreader.utils.general.Device;

/**
 * Root view of the reader: the page pager, the top drawer (toolbar and thumbnail railway, opened
 * by the arrow button) and the articles mode (menu, list and pager) laid over them. Children are
 * built once the reader has loaded its content.
 */
public class PdfReaderView extends FrameLayout {

    private static final String STATE_SUPER = "super";
    private static final String STATE_PAGE_INDEX = "page_index";
    /**
     * Length of the drawer's open and close animation, in milliseconds.
     */
    private static final long DRAWER_DURATION = 250;

    /**
     * Height of the articles menu, also used for the rows of page headers in the articles list.
     */
    public final int ARTICLES_MENU_HEIGHT;

    /**
     * Full height of the open drawer: 200 dp in pixels, for example 400 px at density 2.
     */
    private final int mDrawerContentHeight;
    private final PdfReader mReader;
    private final ArticlesLoadingCircle mLoadingCircle = new ArticlesLoadingCircle();
    private final GestureDetector mTapDetector;

    private PdfViewPager mPdfViewPager;
    private RailwayDrawerView mRailwayDrawer;
    private ArrowDownButton mArrowButton;
    /**
     * Holds the target state, flipped at the start of each toggle, not whether the animation has
     * finished.
     */
    private boolean mDrawerOpen = false;
    private ValueAnimator mDrawerAnimation;
    /**
     * Page the pager opens at when it is built; getCurrentPageIndex also reports it before then,
     * and a restore sets it.
     */
    private int mStartPageIndex = 0;

    private View mArticlesView;
    private ArticlesListView mArticlesListView;
    private ArticlesViewPager mArticlesViewPager;
    private boolean mInArticlesMode = false;
    private boolean mArticlesModeExpanded = false;

    public PdfReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 48 dp converted to pixels; at density 1.5 this gives 72.
        ARTICLES_MENU_HEIGHT = Math.round(48 * Device.getMetrics().density);
        mDrawerContentHeight = Math.round(200 * Device.getMetrics().density);
        // The context must be a PdfReaderActivity, because any other context makes this cast throw
        // a ClassCastException.
        mReader = ((PdfReaderActivity) context).getReader();

        // onSingleTapConfirmed fires only after the detector has ruled out a double tap, so a
        // double tap on a page never opens an article.
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTapOnPage(e);
            }
        });

        // initialize waits until the reader is ready; if the reader has closed by then, this view
        // gets no children at all.
        mReader.addOnReadyRunnable(new Runnable() {
            @Override
            public void run() {
                if (!mReader.isClosed()) {
                    initialize();
                }
            }
        });
    }

    private void initialize() {
        // Spreads of two pages in landscape, single pages in portrait
        boolean displayDoublePages = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The start index from an earlier restore is used here; a restore that comes after this
        // point goes through setCurrentPageIndex instead. Orientation is read only once, at build
        // time.
        mPdfViewPager = new PdfViewPager(getContext(), mReader, displayDoublePages, mStartPageIndex);
        mPdfViewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPdfViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int item) {
                onPdfPageSelected(item);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Resets the zoom of pages out of view only when scrolling settles, not during a
                // drag.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mPdfViewPager.unzoomViewsNotVisibleInPager();
                }
            }
        });
        addView(mPdfViewPager);

        mRailwayDrawer = new RailwayDrawerView(getContext(), mReader, mDrawerContentHeight);
        // The drawer starts at height 0, that is closed, and toggleDrawer animates this height.
        mRailwayDrawer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(mRailwayDrawer);

        mArrowButton = new ArrowDownButton(getContext());
        // Added last, so it is drawn above the pager and the drawer in this FrameLayout.
        mArrowButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        addView(mArrowButton);
    }

    /** PAGES ---------------------------------------------------------------------------------- */

    private void onPdfPageSelected(int item) {
        // Item positions go through getPageIndexForItem rather than being used as page indexes
        // directly.
        Page page = mReader.getMaterial().getPage(mPdfViewPager.getPageIndexForItem(item));
        mPdfViewPager.onPageSelected(page);
        mRailwayDrawer.onPageSelected(page);
        if (mReader.getReaderListener() != null) {
            // The listener gets a one-based page number, so page index 0 is reported as 1.
            mReader.getReaderListener().onPageChange(mReader, page.getIndex() + 1);
        }
    }

    public int getCurrentPageIndex() {
        // Before the pager exists this returns the start index, so state saved that early still
        // keeps a restored page.
        return mPdfViewPager == null ? mStartPageIndex : mPdfViewPager.getPageIndexForItem(mPdfViewPager.getCurrentItem());
    }

    public Page getCurrentPage() {
        return mReader.getMaterial().getPage(getCurrentPageIndex());
    }

    public void selectPage(Page page, boolean animated) {
        // Only valid after initialize has built the pager.
        mPdfViewPager.setCurrentPageIndex(page.getIndex(), animated);
    }

    /** DRAWER --------------------------------------------------------------------------------- */

    public void toggleDrawer() {
        // Must come after initialize, because the arrow and the drawer are null before it.
        mDrawerOpen = !mDrawerOpen;
        if (mDrawerOpen) {
            mArrowButton.turnUp();
        } else {
            mArrowButton.turnDown();
        }

        // A running animation is cancelled so that two animations never change the height at once;
        // the new one starts from the current height, so a quick second toggle turns back from
        // midway.
        if (mDrawerAnimation != null) {
            mDrawerAnimation.cancel();
        }
        mDrawerAnimation = ValueAnimator.ofInt(mRailwayDrawer.getLayoutParams().height, mDrawerOpen ? mDrawerContentHeight : 0);
        mDrawerAnimation.setDuration(DRAWER_DURATION);
        mDrawerAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (int) animation.getAnimatedValue();
                // Changing the height in the layout params needs requestLayout before the drawer
                // resizes; the arrow moves down by the same amount, which keeps it at the drawer's
                // bottom edge.
                mRailwayDrawer.getLayoutParams().height = height;
                mRailwayDrawer.requestLayout();
                mArrowButton.setTranslationY(height);
            }
        });
        mDrawerAnimation.start();
    }

    /** ARTICLES ------------------------------------------------------------------------------- */

    public boolean isInArticlesMode() {
        return mInArticlesMode;
    }

    public boolean isArticlesModeExpanded() {
        return mArticlesModeExpanded;
    }

    public ArticlesViewPager getArticlesViewPager() {
        return mArticlesViewPager;
    }

    public Article getCurrentArticle() {
        // Reads the article at the pager's position from the summary's array; returns null while
        // articles mode has no pager.
        return mArticlesViewPager == null ? null : mReader.getSummary().getArticles()[mArticlesViewPager.getCurrentItem()];
    }

    /**
     * Expanded shows the article pager alone; collapsed shows the list, with the pager beside it
     * on large screens.
     */
    public void showArticlesMode(boolean expanded, Article article) {
        // Does nothing, not even set the flags, when the configuration disables articles mode,
        // when there is no summary, or when the summary has no articles.
        if (!mReader.getConfiguration().isArticlesModeEnabled() || mReader.getSummary() == null || !mReader.getSummary().hasArticles()) {
            return;
        }
        mInArticlesMode = true;
        mArticlesModeExpanded = expanded;
        // The views are built once for each stay in articles mode; a later call only switches
        // visibility.
        if (mArticlesView == null) {
            buildArticlesViews();
        }
        mArticlesListView.setVisibility(expanded ? GONE : VISIBLE);
        // Example: collapsed on a large screen shows the list and the pager together at widths
        // 1:2, while collapsed elsewhere shows the list alone.
        mArticlesViewPager.setVisibility(expanded || Device.isLargeScreen() ? VISIBLE : GONE);
        if (article != null) {
            selectArticle(article, false);
        }
    }

    public void hideArticlesMode() {
        mInArticlesMode = false;
        mArticlesModeExpanded = false;
        // The views are dropped rather than hidden, so the next show builds them again.
        removeArticlesViews();
    }

    public void selectArticle(Article article, boolean animated) {
        if (mArticlesViewPager != null) {
            // Ignored while no articles views exist.
            mArticlesViewPager.setCurrentItem(mArticlesViewPager.getItemIndexForArticle(article), animated);
        }
    }

    private void buildArticlesViews() {
        FrameLayout articlesView = new FrameLayout(getContext());
        // Opaque white, so the pages below do not show through.
        articlesView.setBackgroundColor(0xffffffff);
        articlesView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Touches stay in articles mode, away from the pages below
        articlesView.setClickable(true);

        ArticlesMenuView menuView = new ArticlesMenuView(getContext(), mReader);
        menuView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ARTICLES_MENU_HEIGHT));
        // The menu sits at the top; the body below is pushed down by a top margin of the same
        // height.
        articlesView.addView(menuView);

        // List and pager side by side; the one hidden leaves the other the whole width
        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams bodyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bodyParams.topMargin = ARTICLES_MENU_HEIGHT;
        body.setLayoutParams(bodyParams);
        articlesView.addView(body);

        // The pager comes first: the list reads the current article from it
        mArticlesViewPager = new ArticlesViewPager(getContext(), mReader);
        // Weight 2 against the list's 1, so the pager takes two thirds of the width when both are
        // shown.
        mArticlesViewPager.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        mArticlesViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Article article = mReader.getSummary().getArticles()[position];
                mArticlesListView.onArticleSelected(article);
                mArticlesViewPager.onArticleSelected(article);
            }
        });

        mArticlesListView = new ArticlesListView(getContext(), mReader);
        mArticlesListView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The list is added before the pager, so it sits on the left in the horizontal layout.
        body.addView(mArticlesListView);
        body.addView(mArticlesViewPager);

        mArticlesView = articlesView;
        // Added last, on top of the pager, the drawer and the arrow.
        addView(mArticlesView);
    }

    private void removeArticlesViews() {
        if (mArticlesView != null) {
            removeView(mArticlesView);
            // Each ArticleWebView that the pager still holds as a child is destroyed after the
            // whole articles view is removed.
            for (int i = mArticlesViewPager.getChildCount() - 1; i >= 0; i--) {
                if (mArticlesViewPager.getChildAt(i) instanceof ArticleWebView) {
                    ((ArticleWebView) mArticlesViewPager.getChildAt(i)).destroy();
                }
            }
            // Clearing all three marks articles mode as not built, which showArticlesMode checks
            // through mArticlesView.
            mArticlesView = null;
            mArticlesListView = null;
            mArticlesViewPager = null;
        }
    }

    /** TAP ON A PAGE -------------------------------------------------------------------------- */

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's result is ignored, so the children still receive every event.
        mTapDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * A tap on an article box shows the loading circle, then opens the article; elsewhere on the
     * page the circle shrinks away.
     */
    private boolean onTapOnPage(MotionEvent event) {
        // Taps are not handled before initialize, in articles mode, or on the drawer or the arrow.
        if (mPdfViewPager == null || mInArticlesMode || isEventInView(event, mRailwayDrawer) || isEventInView(event, mArrowButton)) {
            return false;
        }
        final PdfZoomView zoomView = mPdfViewPager.getCurrentZoomView();
        if (zoomView == null) {
            return false;
        }

        // Converts the screen point to a point in a page; null means the tap fell outside a page
        // and counts as a miss.
        PdfZoomView.PagePoint pagePoint = zoomView.getPointInPage(event.getX(), event.getY());
        // Only boxes of type "article" are matched.
        Box box = (pagePoint == null) ? null : pagePoint.page.getBoxes().getBoxAtLocation(pagePoint.point.x, pagePoint.point.y, "article");
        final Article article = (box == null || mReader.getSummary() == null) ? null : mReader.getSummary().getArticle(box);

        Runnable invalidateRunnable = new Runnable() {
            @Override
            public void run() {
                zoomView.invalidate();
            }
        };

        // A hit while articles mode is disabled still plays the failing animation.
        if (article != null && mReader.getConfiguration().isArticlesModeEnabled()) {
            mLoadingCircle.startLoading(invalidateRunnable, new Runnable() {
                @Override
                public void run() {
                    if (!mReader.isClosed()) {
                        // Runs after the loading animation has finished, and the reader may have
                        // closed in the meantime, which is why it is checked again.
                        openArticle(article);
                    }
                }
            });
        } else {
            mLoadingCircle.startFailing(invalidateRunnable);
        }
        mLoadingCircle.setPositionFromEvent(event);
        // Returns true for every tap that reaches a zoom view, whether it hit an article or not.
        return true;
    }

    private void openArticle(Article article) {
        // As from the toolbar: expanded on small screens, in the current state on large ones
        if (Device.isSmallScreen()) {
            showArticlesMode(true, article);
        } else {
            mReader.getActivity().showArticlesMode(article);
        }

        if (mReader.getReaderListener() != null) {
            // The listener gets a new object holding the uri, the title, and the edition title and
            // subtitle taken from the material, not the summary article itself.
            PdfReader.Article openedArticle = new PdfReader.Article();
            openedArticle.uri = article.getUri();
            openedArticle.title = article.getTitle();
            openedArticle.editionTitle = mReader.getMaterial().getTitle();
            openedArticle.editionSubtitle = mReader.getMaterial().getSubTitle();
            mReader.getReaderListener().onArticleOpen(mReader, openedArticle);
        }
    }

    private boolean isEventInView(MotionEvent event, View view) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        // Coordinates are rounded to whole pixels; the hit rect is in this view's coordinates,
        // which match the event's because both views are direct children.
        return rect.contains(Math.round(event.getX()), Math.round(event.getY()));
    }

    public void onDrawCurrentZoomView(Canvas canvas) {
        // Draws the loading circle onto the canvas it is given.
        mLoadingCircle.onDraw(canvas);
    }

    /** STATE AND CLOSING ---------------------------------------------------------------------- */

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        // Saves the page index, which falls back to the start index if the pager was never built.
        state.putInt(STATE_PAGE_INDEX, getCurrentPageIndex());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the Bundle written by onSaveInstanceState above.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        // Kept for initialize while the pager does not exist yet; otherwise the pager jumps to
        // that page without animation.
        mStartPageIndex = bundle.getInt(STATE_PAGE_INDEX);
        if (mPdfViewPager != null) {
            mPdfViewPager.setCurrentPageIndex(mStartPageIndex, false);
        }
    }

    @Override
    public void removeAllViews() {
        if (mPdfViewPager != null) {
            // Lets the pager tear itself down before the views are detached.
            mPdfViewPager.destroy();
        }
        super.removeAllViews();
    }
}
