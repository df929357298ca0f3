package com.evdarix.ml451.support;

import android.net.Uri;
import android.util.Log;

import com.evdarix.foundation.Product;
import com.evdarix.ml451.core.additions.PlistReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Object representing a product summary.
 */
public class Summary
{
    /**
     * Log tag
     */
    protected static final String TAG = "451";

    /**
     * The plist URL
     */
    protected String mURL;

    /**
     * The plist data
     */
    protected Map<String, Object> mData;

    /**
     * The list of contained articles
     */
    protected ArrayList<Article> mArticles = new ArrayList<>();

    /**
     * Contained articles by page
     */
    protected HashMap<Integer, ArrayList<Article>> mArticlesByPage = new HashMap<>();

    /**
     * Contained articles by id
     */
    protected HashMap<String, Article> mArticlesByMid = new HashMap<>();

    /**
     * Constructor.
     *
     * @param url summary URL
     */
    public Summary(String url)
    {
        // A failure anywhere in loading or parsing is only logged. mData and the article
        // collections then keep whatever was set before the failure.
        try
        {
            // Set URL
            this.mURL = url;

            // Decode
            this.mData = PlistReader.fromUrl(this.mURL);

            // Collect the articles listed in the table of contents, skipping advertisements
            ArrayList<Map<String, Object>> array = (ArrayList<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) mData.get("sections")).get("toc")).get("items");
            for (Map<String,Object> item : array)
            {
                if (item.get("collection").equals("articles"))
                {
                    Article a = new Article(this, (String) item.get("name"));
                    if (!"advertisement".equals(a.getTitle()))
                    {
                        this.mArticles.add(a);

                        // A later article with the same mid replaces the earlier one here.
                        // mArticles keeps both.
                        this.mArticlesByMid.put(a.getMid(), a);

                        // A page's list is created on its first article, so every key in
                        // mArticlesByPage has a non-empty list.
                        if (!this.mArticlesByPage.containsKey(a.getFirstPage()))
                        {
                            this.mArticlesByPage.put(a.getFirstPage(), new ArrayList<Article>());
                        }

                        this.mArticlesByPage.get(a.getFirstPage()).add(a);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Constructor.
     *
     * @param product product to analyze
     */
    public Summary(Product product)
    {
        // This is the same path that isProductWithSummary checks for existence.
        this(Uri.fromFile(new File(product.getUri().getPath() + "/summary/summary.plist")).toString());
    }

    /**
     * Returns this data.
     *
     * @return data
     */
    public Map<String, Object> getData()
    {
        return mData;
    }

    /**
     * Returns an article using id specified.
     *
     * @param mid id to use for search
     * @return the matching article, or null if none
     */
    public Article getArticle(String mid)
    {
        return this.mArticlesByMid.get(mid);
    }

    /**
     * Returns list of contained articles.
     *
     * @return list of articles
     */
    public Article[] getArticles()
    {
        return this.mArticles.toArray(new Article[this.mArticles.size()]);
    }

    /**
     * Returns list of articles hosted by a page.
     *
     * @param page page to use for search
     * @return list of articles
     */
    public Article[] getArticles(int page)
    {
        // Only pages returned by getPagesWithArticle have an entry in mArticlesByPage.
        return this.mArticlesByPage.get(page).toArray(new Article[this.mArticlesByPage.get(page).size()]);
    }

    /**
     * Returns pages with article.
     *
     * @return pages with article
     */
    public Integer[] getPagesWithArticle()
    {
        // maxKey starts at 0, so negative page numbers are never returned.
        int maxKey = 0;
        for (int key : this.mArticlesByPage.keySet())
        {
            if (maxKey < key)
            {
                maxKey = key;
            }
        }

        ArrayList<Integer> keys = new ArrayList<>();
        // Scanning 0..maxKey returns the pages in ascending order. For example, keys {5, 2} give
        // [2, 5].
        for (int i = 0; i <= maxKey; i++)
        {
            if (this.mArticlesByPage.containsKey(i))
            {
                keys.add(i);
            }
        }

        return keys.toArray(new Integer[keys.size()]);
    }
    /**
     * Check if product includes a summary.
     *
     * @param p product to test
     * @return true if product contains summary.
     */
    public static boolean isProductWithSummary(Product p)
    {
        File summaryPlist = new File(p.getUri().getPath() + "/summary/summary.plist");
        Log.i(TAG, summaryPlist.getAbsolutePath());
        // This only tests that the file exists. The plist is not read here.
        return summaryPlist.exists();
    }

    /**
     * Check if product includes a web summary.
     *
     * @param p product to test
     * @return true if product contains web summary.
     */
    public static boolean isProductWithWebSummary(Product p)
    {
        File webSummaryPlist = new File(p.getUri().getPath() + "/summary/index.html");
        Log.i(TAG, webSummaryPlist.getAbsolutePath());
        return webSummaryPlist.exists();
    }
}
