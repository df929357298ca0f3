/*
 * Pages horizontally through the summary's articles with one web view per page, created lazily by
 * an inline adapter that keeps two pages on each side of the current one. Each page is tagged with
 * its position so getCurrentArticleWebView can find the current page's view.
 * getItemIndexForArticle maps an article to its position by mid.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.summary.Article;
import com.evdarix.lib.pdfreader.utils.general.Device;

/**
 *  Articles view pager
 */
public class ArticlesViewPager extends ViewPager {

    private PdfReader mReader;

    public ArticlesViewPager(Context context, PdfReader reader) {
        super(context);

        mReader = reader;

        setBackgroundColor(0xFFFAFAFA);

        setOffscreenPageLimit(2);
        setPageMargin(Math.round(5 * Device.getMetrics().density));

        setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return mReader.getSummary().getArticles().length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ArticleWebView webView = new ArticleWebView(getContext());
                webView.loadUrl(mReader.getSummary().getArticles()[position].getUri().toString());
                // This tag is the only link from a position back to its view;
                // getCurrentArticleWebView searches for it.
                webView.setTag("item:" + position);
                container.addView(webView);
                return webView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ArticleWebView webView = (ArticleWebView) object;
                container.removeView(webView);
                // Pages beyond the offscreen limit are removed and their web views destroyed here.
                webView.destroy();
            }

        });

    }

    public int getItemIndexForArticle(Article article) {
        // Linear search comparing mids with equals; returns -1 when none matches.
        int index = 0;
        for (Article currentArticle : mReader.getSummary().getArticles()) {
            if (currentArticle.getMid().equals(article.getMid())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public ArticleWebView getCurrentArticleWebView() {
        // Null if the current page has no view yet.
        return (ArticleWebView) findViewWithTag("item:" + getCurrentItem());
    }

    public void onArticleSelected(Article article) {
        /* empty */
    }

}
