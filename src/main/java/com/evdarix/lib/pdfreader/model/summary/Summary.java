/*
 * Loads summary/summary.plist from a product's folder and builds an Article for each
 * table-of-contents item whose collection is "articles", keeping plist order. While building the
 * list it also fills lookup maps: mid to list position, first page number to articles, first list
 * position per page, and list position back to a zero-based page index. Any parse or cast failure
 * is caught and only logged. That leaves mData and the maps partly or wholly empty.
 */
package com.evdarix.lib.pdfreader.model.summary;

import android.net.Uri;

import com.evdarix.foundation.Product;
import com.evdarix.lib.pdfreader.model.boxes.Box;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.utils.general.PRLog;
import xmlwise.Plist;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Summary {
    protected static final String TAG = Summary.class.getSimpleName();

    protected Product mProduct;
    protected Map<String, Object> mData;
    protected List<Article> mArticles = new ArrayList<>();
    protected Map<Integer, ArrayList<Article>> mArticlesByPageNumber = new HashMap<>();
    protected Map<String, Integer> mArticlesByMid = new HashMap<>();
    /**
     * Maps a first page number to the lowest list position of an article starting on that page.
     */
    protected Map<Integer, Integer> mArticlesIndex = new HashMap<>();
    /**
     * Maps a list position to the article's first page number minus one, i.e. a zero-based page
     * index.
     */
    protected Map<Integer, Integer> mArticlesReverseIndex = new HashMap<>();

    public Summary(Product product) {
        mProduct = product;

        try {
            mData = Plist.load(mProduct.getUri().getPath() + "/summary/summary.plist");

            ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) mData.get("sections")).get("toc")).get("items");

            for (Map<String, Object> item : items) {
                if (item.get("collection").equals("articles")) {
                    Article article = new Article(this, (String) item.get("name"));
                    mArticles.add(article);

                    // This is the article's position in mArticles, used as its view-pager index,
                    // so it has to be read after the add.
                    int viewPagerIndex = mArticles.size() - 1;

                    mArticlesByMid.put(article.getMid(), viewPagerIndex);

                    if (!mArticlesByPageNumber.containsKey(article.getFirstPageNumber())) {
                        mArticlesByPageNumber.put(article.getFirstPageNumber(), new ArrayList<Article>());
                    }

                    // Keeps only the first article per page. If two articles start on page 5 at
                    // positions 3 and 4, page 5 maps to 3.
                    if (!mArticlesIndex.containsKey(article.getFirstPageNumber())) {
                        mArticlesIndex.put(article.getFirstPageNumber(), viewPagerIndex);
                    }

                    // Page 5 becomes index 4. An article with no pages, whose first page is -1,
                    // gets -2.
                    mArticlesReverseIndex.put(viewPagerIndex, article.getFirstPageNumber() - 1);

                    mArticlesByPageNumber.get(article.getFirstPageNumber()).add(article);
                }
            }
        } catch (Throwable e) {
            PRLog.e(TAG, e.getMessage());
        }
    }

    public Integer getArticlePageForIndex(int viewPagerIndex) {
        return mArticlesReverseIndex.get(viewPagerIndex);
    }

    public Integer getArticleIndexForPage(int pageNumber) {
        return mArticlesIndex.get(pageNumber);
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public int getArticlePosition(String mid) {
        return mArticlesByMid.containsKey(mid) ? mArticlesByMid.get(mid) : -1;
    }

    public boolean hasArticles() {
        return mArticles.size() > 0;
    }

    public Article[] getArticles() {
        return mArticles.toArray(new Article[mArticles.size()]);
    }

    public Article[] getArticles(int pageNumber) {
        ArrayList<Article> list = mArticlesByPageNumber.get(pageNumber);
        return list == null ? new Article[0] : list.toArray(new Article[list.size()]);
    }

    public Article[] getArticles(Page page) {
        // Page indexes start at zero, while plist page numbers start one higher.
        return getArticles(page.getIndex() + 1);
    }

    /**
     * Scans from 0 to the highest key, so the result comes out in ascending order. Keys below
     * zero, such as the -1 of articles without pages, are never included.
     */
    public Integer[] getPagesWithArticle() {
        int last = 0;

        for (int page : mArticlesByPageNumber.keySet()) {
            if (last < page) {
                last = page;
            }
        }

        ArrayList<Integer> pages = new ArrayList<>();

        for (int i = 0; i <= last; i++) {
            if (mArticlesByPageNumber.containsKey(i)) {
                pages.add(i);
            }
        }

        return pages.toArray(new Integer[pages.size()]);
    }

    public Article getArticle(Box box) {
        if ("article".equals(box.getType())) {
            for (Article article : mArticles) {
                // Linear search on the resolved file URI. Returns null when the box is not an
                // article or no URI matches.
                if (article.getUri().equals(box.getUri())) {
                    return article;
                }
            }
        }

        return null;
    }

    public static boolean isProductWithSummary(Product product) {
        File file = new File(product.getUri().getPath() + "/summary/summary.plist");
        PRLog.i(TAG, file.getAbsolutePath());
        return file.exists();
    }

    public static boolean isProductWithWebSummary(Product product) {
        File file = new File(product.getUri().getPath() + "/summary/index.html");
        PRLog.i(TAG, file.getAbsolutePath());
        return file.exists();
    }

    public Uri getUri() {
        return Uri.parse(mProduct.getUri().getPath() + "/summary");
    }
}
