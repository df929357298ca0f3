/*
 * Builds a fixed-height navigation bar for the reader: a centered bold title over a smaller
 * subtitle, a back button at the left that closes the reader, an optional articles button at the
 * right, and a one-pixel border along the bottom. Texts, background and icon tint are read from
 * the reader's configuration once, in the constructor. No size or position is set there: onMeasure
 * recomputes the bar height and calls update() when the measured width changes, and update() lays
 * out the children from mWidth and mHeight before they are measured.
 */
package com.evdarix.lib.pdfreader.ui.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.utils.general.Device;

public class PdfReaderToolbar extends FrameLayout {

    private static final String TAG = PdfReaderToolbar.class.getSimpleName();

    private PdfReader mReader;

    /**
     * Last measured width in pixels; -1 until then, so the first measure with a current reader
     * always differs from it and runs update().
     */
    private int mWidth = -1;

    /**
     * Bar height in pixels from getToolbarHeight(), refreshed together with mWidth.
     */
    private int mHeight = -1;

    private TextView mTitleView;

    private TextView mSubtitleView;

    private ImageView mBackButton;

    private ImageView mArticlesButton;

    private View mBorderView;

    public PdfReaderToolbar(Context context, PdfReader reader) {
        super(context);

        mReader = reader;

        // background
        setBackgroundColor(mReader.getConfiguration().getNavigationTintColor());

        // title
        mTitleView = new TextView(getContext());
        mTitleView.setText(mReader.getConfiguration().getNavigationTitleForDocument(mReader.getMaterial()));
        mTitleView.setTextColor(mReader.getConfiguration().getNavigationTextColor());
        mTitleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        mTitleView.setTextSize(18);
        mTitleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mTitleView);

        // subtitle
        mSubtitleView = new TextView(getContext());
        mSubtitleView.setText(mReader.getConfiguration().getNavigationSubtitleForDocument(mReader.getMaterial()));
        mSubtitleView.setTextColor(mReader.getConfiguration().getNavigationTextColor());
        mSubtitleView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mSubtitleView.setTextSize(14);
        mSubtitleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        mSubtitleView.setGravity(Gravity.CENTER);
        mSubtitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mSubtitleView);

        // back button
        mBackButton = new ImageView(getContext());
        mBackButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBackButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_back, null));
        // Shows a pressed background on touch down and clears it on up or cancel; returning false
        // leaves the event unconsumed, so the click listener below still fires.
        mBackButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mBackButton.setBackgroundColor(0x19000000);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mBackButton.setBackgroundColor(Color.TRANSPARENT);
                }

                return false;
            }
        });
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mReader.close();
            }
        });

        // Tints the icon with the text color unless that color is plain black, in which case the
        // drawable keeps its own colors.
        if (mReader.getConfiguration().getNavigationTextColor() != Color.BLACK) {
            mBackButton.setColorFilter(mReader.getConfiguration().getNavigationTextColor());
        }

        addView(mBackButton);

        // articles button
        if (mReader.getConfiguration().isArticlesModeEnabled() && mReader.getSummary() != null && mReader.getSummary().hasArticles()) {
            // Created only when articles mode is enabled and the reader has a summary with
            // articles; otherwise the field stays null, which update() checks for.
            mArticlesButton = new ImageView(getContext());
            mArticlesButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mArticlesButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_articles, null));
            mArticlesButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mArticlesButton.setBackgroundColor(0x19000000);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        mArticlesButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    return false;
                }
            });
            mArticlesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Small screens open the expanded articles view; other screens open the
                    // regular articles mode.
                    if (!Device.isSmallScreen()) {
                        mReader.getActivity().showArticlesMode();
                    } else {
                        mReader.getActivity().showArticlesModeExpanded();
                    }
                }
            });

            if (mReader.getConfiguration().getNavigationTextColor() != Color.BLACK) {
                mArticlesButton.setColorFilter(mReader.getConfiguration().getNavigationTextColor());
            }

            addView(mArticlesButton);
        }

        // border
        mBorderView = new View(getContext());
        mBorderView.setBackgroundColor(0xFFCFCFCF);
        // Full width and one pixel tall; update() moves it to the bar's last pixel row.
        mBorderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(mBorderView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a current reader the bar measures like a plain FrameLayout and keeps no size of
        // its own.
        if (PdfReader.getCurrentReader() != null) {
            // width
            int w = MeasureSpec.getSize(widthMeasureSpec);

            // update values
            if (mWidth != w) {
                // Layout work is tied to width changes; an unchanged width skips update() and
                // keeps the previous height.
                mWidth = w;
                mHeight = getToolbarHeight();

                // update() edits the children's layout params, so it has to run before
                // super.onMeasure for the children to be measured with the new sizes.
                update();
            }

            // measure normally
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // set measured dimensions
            setMeasuredDimension(mWidth, mHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Positions every child from mWidth and mHeight. Example with a 128 px bar: title at y 6 and
     * 64 tall, subtitle at y 58 and 64 tall so the two overlap slightly, buttons 128 px square
     * with 25 px padding, articles button at x = width - 128, border at y 127.
     */
    protected void update() {
        // title
        mTitleView.setY(mHeight / 20);
        mTitleView.getLayoutParams().width = mWidth;
        mTitleView.getLayoutParams().height = (mHeight / 2);

        // subtitle
        mSubtitleView.setY((mHeight / 2) - (mHeight / 20));
        mSubtitleView.getLayoutParams().width = mWidth;
        mSubtitleView.getLayoutParams().height = (mHeight / 2);

        // back button
        mBackButton.setPadding(mHeight / 5, mHeight / 5, mHeight / 5, mHeight / 5);
        mBackButton.getLayoutParams().height = mHeight;
        mBackButton.getLayoutParams().width = mHeight;

        // articles button
        if (mArticlesButton != null) {
            mArticlesButton.setPadding(mHeight / 5, mHeight / 5, mHeight / 5, mHeight / 5);
            mArticlesButton.getLayoutParams().height = mHeight;
            mArticlesButton.getLayoutParams().width = mHeight;
            mArticlesButton.setX(mWidth - mArticlesButton.getLayoutParams().width);
        }

        // border
        mBorderView.setY(mHeight - 1);
    }

    /**
     * 64 dp in portrait and 56 dp in any other orientation, converted with the display density and
     * rounded; at density 2.0 that is 128 or 112 px.
     */
    protected int getToolbarHeight() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Math.round(64 * Device.getMetrics().density);
        }

        return Math.round(56 * Device.getMetrics().density);
    }
}
