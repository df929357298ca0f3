/*
 * Builds the bar of square icon buttons shown in articles mode, whose clicks call into the
 * reader's activity, the current article web view, or the configuration's share hook. Which
 * buttons exist depends on screen size and on whether article sharing is enabled, so several
 * fields stay null and onMeasure checks them. The constructor only creates and adds the views.
 * onMeasure sizes every button to the bar's height and places it with setX: close at the left, the
 * list button after it, and the font buttons, share and expand/collapse packed from the right
 * edge. Thin grey views draw one divider and a bottom line.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.model.summary.Article;
import com.evdarix.lib.pdfreader.utils.general.Device;

/**
 *  Articles menu view
 */
public class ArticlesMenuView extends FrameLayout {

    /**
     * Source of the activity, configuration, material and summary; every click handler and
     * onMeasure read through it.
     */
    private PdfReader mReader;

    private ImageView mCloseButton;
    /**
     * Created only on small screens and null otherwise, which onMeasure relies on.
     */
    private ImageView mListButton;
    private ImageView mDecreaseFontSizeButton;
    private ImageView mIncreaseFontSizeButton;
    /**
     * Null unless the configuration enables article sharing.
     */
    private ImageView mShareButton;
    /**
     * Created only when the screen is not small, so it and mListButton never both exist.
     */
    private ImageView mExpandOrCollapseButton;
    /**
     * Exactly one of this and mExpandOrCollapseLeftBorderView is created, chosen by screen size.
     */
    private View mListLeftBorderView;
    private View mBottomBorderView;
    private View mExpandOrCollapseLeftBorderView;

    public ArticlesMenuView(Context context, PdfReader reader) {
        super(context);

        mReader = reader;

        this.setBackgroundColor(Color.WHITE);

        /* close button */
        mCloseButton = new ImageView(this.getContext());
        mCloseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCloseButton.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.icon_pdf_reader_close, null));
        //noinspection NullableProblems
        mCloseButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows a translucent black highlight while the finger is down and clears it on
                // release or cancel.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCloseButton.setBackgroundColor(0x19000000);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mCloseButton.setBackgroundColor(Color.TRANSPARENT);
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // on release.
                return false;
            }
        });
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving articles mode is delegated to the activity, which owns that mode's
                // state.
                mReader.getActivity().hideArticlesMode();
            }
        });
        this.addView(mCloseButton);

        /* list button */
        if (Device.isSmallScreen()) {
            // On small screens a list button next to close switches to the collapsed articles
            // mode; larger screens get the expand/collapse toggle instead.
            mListButton = new ImageView(this.getContext());
            mListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mListButton.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.icon_pdf_reader_menu, null));
            //noinspection NullableProblems
            mListButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mListButton.setBackgroundColor(0x19000000);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        mListButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
            mListButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mReader.getActivity().showArticlesModeCollapsed();
                }
            });
            this.addView(mListButton);
        }

        /* decrease font size button */
        mDecreaseFontSizeButton = new ImageView(this.getContext());
        mDecreaseFontSizeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Both font-size buttons use the same capital-A icon; onMeasure gives this one larger top
        // and bottom padding so it draws smaller.
        mDecreaseFontSizeButton.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.icon_pdf_reader_capital_a, null));
        //noinspection NullableProblems
        mDecreaseFontSizeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDecreaseFontSizeButton.setBackgroundColor(0x19000000);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mDecreaseFontSizeButton.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
        mDecreaseFontSizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on whichever pager page is current, found by its position tag; nothing in
                // this bar changes.
                mReader.getReaderView().getArticlesViewPager().getCurrentArticleWebView().decreaseFontSize();
            }
        });
        this.addView(mDecreaseFontSizeButton);

        /* increase font size button */
        mIncreaseFontSizeButton = new ImageView(this.getContext());
        mIncreaseFontSizeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIncreaseFontSizeButton.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.icon_pdf_reader_capital_a, null));
        //noinspection NullableProblems
        mIncreaseFontSizeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIncreaseFontSizeButton.setBackgroundColor(0x19000000);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mIncreaseFontSizeButton.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
        mIncreaseFontSizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mReader.getReaderView().getArticlesViewPager().getCurrentArticleWebView().increaseFontSize();
            }
        });
        this.addView(mIncreaseFontSizeButton);

        /* share button */
        if (mReader.getConfiguration().isArticlesSharingEnabled()) {
            // Present only when sharing is enabled, which also shifts the font buttons left in
            // onMeasure.
            mShareButton = new ImageView(this.getContext());
            mShareButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mShareButton.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.icon_pdf_reader_share_article, null));
            //noinspection NullableProblems
            mShareButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mShareButton.setBackgroundColor(0x19000000);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        mShareButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
            mShareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the current article's uri and title plus the edition title and
                    // subtitle from the material into a PdfReader.Article, then passes it and the
                    // activity to the configuration's share callback.
                    Article article = mReader.getActivity().getCurrentArticle();

                    PdfReader.Article articleToShare = new PdfReader.Article();
                    articleToShare.uri = article.getUri();
                    articleToShare.title = article.getTitle();
                    articleToShare.editionTitle = mReader.getMaterial().getTitle();
                    articleToShare.editionSubtitle = mReader.getMaterial().getSubTitle();

                    mReader.getConfiguration().shareArticleContent(articleToShare, mReader.getActivity());
                }
            });
            this.addView(mShareButton);
        }


        /* collapse or expand button */
        if (!Device.isSmallScreen()) {
            mExpandOrCollapseButton = new ImageView(this.getContext());
            mExpandOrCollapseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon shows the action available: collapse while expanded, expand otherwise, read
            // from the activity at construction.
            mExpandOrCollapseButton.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), mReader.getActivity().isArticlesModeExpanded() ? R.drawable.icon_pdf_reader_collapse : R.drawable.icon_pdf_reader_expand, null));
            //noinspection NullableProblems
            mExpandOrCollapseButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mExpandOrCollapseButton.setBackgroundColor(0x19000000);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        mExpandOrCollapseButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
            mExpandOrCollapseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the mode, then re-reads isArticlesModeExpanded so the icon matches
                    // the state the activity actually ended in.
                    if (mReader.getActivity().isArticlesModeExpanded()) {
                        mReader.getActivity().showArticlesModeCollapsed();
                    } else {
                        mReader.getActivity().showArticlesModeExpanded();
                    }
                    mExpandOrCollapseButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), mReader.getActivity().isArticlesModeExpanded() ? R.drawable.icon_pdf_reader_collapse : R.drawable.icon_pdf_reader_expand, null));
                }
            });
            this.addView(mExpandOrCollapseButton);
        }

        /* left border */
        if (Device.isSmallScreen()) {
            mListLeftBorderView = new View(this.getContext());
            // A width of 1 makes a one-pixel, full-height divider; onMeasure puts it at x = h,
            // after the list button.
            mListLeftBorderView.setLayoutParams(new ViewGroup.LayoutParams(+1, ViewGroup.LayoutParams.MATCH_PARENT));
            mListLeftBorderView.setBackgroundColor(0xFFDDDDDD);
            this.addView(mListLeftBorderView);
        } else {
            mExpandOrCollapseLeftBorderView = new View(this.getContext());
            // Same one-pixel divider, placed by onMeasure at w - h, against the left edge of the
            // expand/collapse button.
            mExpandOrCollapseLeftBorderView.setLayoutParams(new ViewGroup.LayoutParams(+1, ViewGroup.LayoutParams.MATCH_PARENT));
            mExpandOrCollapseLeftBorderView.setBackgroundColor(0xFFDDDDDD);
            this.addView(mExpandOrCollapseLeftBorderView);
        }

        /* bottom border */
        mBottomBorderView = new View(this.getContext());
        // One-pixel-high line spanning the width; onMeasure moves it to the last row of the bar.
        mBottomBorderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, +1));
        mBottomBorderView.setBackgroundColor(0xFFDDDDDD);
        this.addView(mBottomBorderView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the reader is closed the buttons are not resized or placed, only the default
        // measuring runs.
        if (mReader.isClosed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            // Buttons are squares of side h, the bar's height, with icons inset by a quarter of h
            // on each side; for example h = 48 gives padding 12 and a 24-pixel icon area.
            int padding = h / 4;

            /* close button */
            mCloseButton.setPadding(padding, padding, padding, padding);
            // Editing the layout params in place works because addView gave each child params, and
            // super.onMeasure at the end measures children from these values.
            mCloseButton.getLayoutParams().width = h;
            mCloseButton.getLayoutParams().height = h;

            /* list button */
            if (mListButton != null) {
                mListButton.setPadding(padding, padding, padding, padding);
                mListButton.getLayoutParams().width = h;
                mListButton.getLayoutParams().height = h;
                mListButton.setX(h);
            }

            // rightOffset is the width used at the right edge by the optional share and
            // expand/collapse buttons. For example w = 800 and h = 48 with both present gives
            // rightOffset 96, increase at 656 and decrease at 608.
            int rightOffset = 0;
            if (mExpandOrCollapseButton != null)
                rightOffset += h;
            if (mShareButton != null)
                rightOffset += h;

            /* increase font size button */
            mIncreaseFontSizeButton.setPadding(padding, padding, padding, padding);
            mIncreaseFontSizeButton.getLayoutParams().width = h;
            mIncreaseFontSizeButton.getLayoutParams().height = h;
            mIncreaseFontSizeButton.setX(w - h - rightOffset);

            /* decrease font size button */
            mDecreaseFontSizeButton.setPadding(padding, Math.round(padding * 1.77f), padding, Math.round(padding * 1.13f));
            mDecreaseFontSizeButton.getLayoutParams().width = h;
            mDecreaseFontSizeButton.getLayoutParams().height = h;
            mDecreaseFontSizeButton.setX(w - h * 2 - rightOffset);

            /* share button */
            if (mShareButton != null) {
                mShareButton.setPadding(padding, padding, padding, padding);
                mShareButton.getLayoutParams().width = h;
                mShareButton.getLayoutParams().height = h;
                // Sits just left of the expand/collapse button when that exists, else flush with
                // the right edge; with w = 800 and h = 48 that is 704 or 752.
                mShareButton.setX(w - h - (mExpandOrCollapseButton != null ? h : 0));
            }

            /* collapse or expand button */
            if (mExpandOrCollapseButton != null) {
                mExpandOrCollapseButton.setPadding(padding, padding, padding, padding);
                mExpandOrCollapseButton.getLayoutParams().width = h;
                mExpandOrCollapseButton.getLayoutParams().height = h;
                mExpandOrCollapseButton.setX(w - h);
            }

            /* left border */
            if (mListLeftBorderView != null) {
                // Lines up with the left edge of the list button, which also starts at x = h.
                mListLeftBorderView.setX(h);
            }
            if (mExpandOrCollapseLeftBorderView != null) {
                mExpandOrCollapseLeftBorderView.setX(w - h);
            }

            /* bottom border */
            mBottomBorderView.setY(h - 1);

            // Runs after every child's size and padding are set, so children are measured with the
            // new values.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
