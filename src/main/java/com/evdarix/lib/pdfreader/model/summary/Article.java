/*
 * Wraps one article entry of a parsed summary. It stores only the article id and its owning
 * Summary, and every getter reads the entry again from the summary's "articles" map under that id.
 * The constructor resolves the entry's "href" once against the summary folder into a normalized
 * file URI, which Summary.getArticle later compares with box URIs.
 */
package com.evdarix.lib.pdfreader.model.summary;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class Article implements Serializable {
    protected static final String TAG = Article.class.getSimpleName();

    private String mMid;
    private Summary mSummary;
    private Uri mUri;

    public Article(Summary summary, String mid) {
        mMid = mid;
        mSummary = summary;

        mUri = Uri.parse("file://" + FilenameUtils.normalize(new File(mSummary.getUri().getPath(), (String) getData().get("href")).getAbsolutePath()));
    }

    public String getMid() {
        return mMid;
    }

    public Summary getSummary() {
        return mSummary;
    }

    public Map<String, Object> getData() {
        return (Map<String, Object>) ((Map<String, Object>) mSummary.getData().get("articles")).get(mMid);
    }

    public String getAbbrev() {
        return (String) getData().get("abbrev");
    }

    public String getTitle() {
        return (String) getData().get("title");
    }

    public String getRubric() {
        return (String) getData().get("rubric");
    }

    public Integer[] getPageNumbers() {
        List<Integer> pages = (List<Integer>)getData().get("pages");
        return pages.toArray(new Integer[pages.size()]);
    }

    public int getFirstPageNumber() {
        Integer[] pages = getPageNumbers();
        // Returns -1 when the pages list is empty, so Summary files every article without pages
        // under the key -1.
        return pages.length == 0 ? -1 : pages[0];
    }

    public int getLastPageNumber() {
        Integer[] pages = getPageNumbers();
        return pages.length == 0 ? -1 : pages[pages.length - 1];
    }

    public Uri getUri() {
        return mUri;
    }
}
