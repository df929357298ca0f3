/*
 * Keeps article text zoom in step with one font-size factor stored under FONT_SIZE_FACTOR in the
 * "prefs_pdf_reader" preferences, with a default of 1. Each instance joins a static set when it is
 * built and leaves it in destroy(), so a size change made in one view reaches every other
 * registered one. The new factor is clamped and saved, applied to the calling view at once, and
 * applied to the rest 100 ms later on the main thread.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.evdarix.lib.pdfreader.utils.general.WeakHashSet;

public class ArticleWebView extends WebView {

    public static final String FONT_SIZE_FACTOR = "fontSizeFactor";

    private static WeakHashSet<ArticleWebView> sArticleWebViews;

    public ArticleWebView(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getArticleWebViews().add(this);
        // A factor of 1 maps to text zoom 100, so the setting is only touched when a different
        // factor was saved.
        if (getFontSizeFactor() != 1) {
            applyFontSizeFactor();
        }
    }


    @Override
    public void destroy() {
        getArticleWebViews().remove(this);
        super.destroy();
    }


    public void increaseFontSize() {
        setFontSizeFactor(getFontSizeFactor() * 1.25f);
        applyFontSizeFactorOnSelfAndOthersDelayed();
    }


    public void decreaseFontSize() {
        setFontSizeFactor(getFontSizeFactor() / 1.25f);
        applyFontSizeFactorOnSelfAndOthersDelayed();
    }


    protected void applyFontSizeFactorOnSelfAndOthersDelayed() {
        applyFontSizeFactor();
        final ArticleWebView view = this;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ArticleWebView webView : getArticleWebViews()) {
                    if (webView != view) {
                        webView.applyFontSizeFactor();
                    }
                }
            }
        }, 100);
    }


    protected void setFontSizeFactor(float fontSizeFactor) {
        // Keeps the factor between 0.33 and 3. Starting from 1, five decreases give 0.8, 0.64,
        // 0.512, 0.4096 and then 0.32768, which is raised to 0.33.
        if (fontSizeFactor < 0.33f) {
            fontSizeFactor = 0.33f;
        } else if (fontSizeFactor > 3) {
            fontSizeFactor = 3.0f;
        }
        SharedPreferences preferences = getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(FONT_SIZE_FACTOR, fontSizeFactor);
        editor.commit();
    }


    protected float getFontSizeFactor() {
        SharedPreferences preferences = getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE);
        return preferences.getFloat(FONT_SIZE_FACTOR, 1);
    }


    protected static WeakHashSet<ArticleWebView> getArticleWebViews() {
        if (sArticleWebViews == null) {
            sArticleWebViews = new WeakHashSet<>();
        }
        return sArticleWebViews;
    }


    private void applyFontSizeFactor() {
        // The cast truncates, so a factor of 1.5625 gives 156.25 and a text zoom of 156.
        getSettings().setTextZoom((int) (100 * getFontSizeFactor()));
    }
}
