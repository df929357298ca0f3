package com.evdarix.kioskcore.operation.catalog;

import android.content.Context;

import com.evdarix.kioskcore.operation.issue.IssueRetrieveOperation;

import java.util.List;

/**
 * Retrieves the catalog ("catalog"/"retrieve"): titles with their versions and, down to the given
 * depth, each version's issues, with the same issue filters as an issue retrieve. The result holds
 * {"value":[title{mid,title,periodicity,versions:[{mid,name,issues:[...]}]}, ...]}.
 */
public class CatalogRetrieveOperation extends IssueRetrieveOperation {

    public CatalogRetrieveOperation(Context context) {
        this(context, null);
    }

    public CatalogRetrieveOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        sendRequest("catalog", "retrieve", getParams());
    }

    public void setCategories(List<String> mids) { getParams().put("categories", mids); }
    public void setTitles(List<String> mids) { getParams().put("titles", mids); }
    public void setVersions(List<String> mids) { getParams().put("versions", mids); }
    public void setIssuesByVersion(int count) { getParams().put("issues_by_version", count); }
    public void setDepth(String depth) { getParams().put("depth", depth); }
}
