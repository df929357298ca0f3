package com.evdarix.kioskcore.operation.category;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Retrieves the categories ("category"/"retrieve") down to the given depth, each with the mids of
 * its titles when asked. The result holds {"value":[{mid,name,titles:[...]}, ...]}.
 */
public class CategoryRetrieveOperation extends DefaultAPIOperation {

    private int mDepth;
    private boolean mWithTitles;

    public CategoryRetrieveOperation(Context context) {
        this(context, null);
    }

    public CategoryRetrieveOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("depth", mDepth);
        params.put("with_titles", mWithTitles);
        sendRequest("category", "retrieve", params);
    }

    public void setDepth(int depth) { mDepth = depth; }
    public void setWithTitles(boolean withTitles) { mWithTitles = withTitles; }
}
