package com.evdarix.ml451.support;

import java.util.List;
import java.util.Map;

/**
 * An article of a product summary. Its fields are read from the summary data under
 * "articles.<mid>" on each call.
 */
public class Article
{
    /**
     * The summary holding this article
     */
    protected Summary mSummary;

    /**
     * The article id (its key in the summary's "articles")
     */
    protected String mMid;

    /**
     * Constructor.
     *
     * @param summary summary holding the article
     * @param name article id
     */
    public Article(Summary summary, String name)
    {
        this.mSummary = summary;
        this.mMid = name;
    }

    protected Map<String, Object> getData()
    {
        return (Map<String, Object>) ((Map<String, Object>) this.mSummary.getData().get("articles")).get(this.mMid);
    }

    public String getMid()
    {
        return this.mMid;
    }

    public String getTitle()
    {
        return (String) this.getData().get("title");
    }

    public String getRubric()
    {
        return (String) this.getData().get("rubric");
    }

    public String getAbbrev()
    {
        return (String) this.getData().get("abbrev");
    }

    /**
     * Returns the pages the article covers, as listed in the summary.
     *
     * @return list of page numbers
     */
    public List<Object> getPagesList()
    {
        return (List<Object>) this.getData().get("pages");
    }

    /**
     * Returns the first page of the article, or -1 when it lists no page.
     *
     * @return first page number
     */
    public int getFirstPage()
    {
        List<Object> pages = this.getPagesList();
        return pages.size() == 0 ? -1 : ((Number) pages.get(0)).intValue();
    }
}
