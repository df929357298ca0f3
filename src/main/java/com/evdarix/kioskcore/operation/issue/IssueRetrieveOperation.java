/*
 * Keeps one parameter map for the object's whole life: each setter writes one key into it, and
 * start sends the map as it stands. Subclasses reach the same map through getParams to add their
 * own keys, which is how the catalog retrieve shares these filters.
 */
package com.evdarix.kioskcore.operation.issue;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.ml451.core.additions.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves issues ("issue"/"retrieve"), one by mid or a version's issues, filtered by dates and
 * accepted release formats. The result holds {"value":[issue, ...]}. Only the filters that were set
 * are sent.
 */
public class IssueRetrieveOperation extends DefaultAPIOperation {

    /**
     * Setting the same filter twice overwrites the earlier value, and no method here removes a key
     * once it is set.
     */
    private final Map<String, Object> mParams = new HashMap<String, Object>();

    public IssueRetrieveOperation(Context context) {
        this(context, null);
    }

    public IssueRetrieveOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        // Passes the map itself, holding whatever the setters have written up to this call.
        sendRequest("issue", "retrieve", mParams);
    }

    protected Map<String, Object> getParams() { return mParams; }

    /**
     * Wraps the single mid in a list under the plural key "issues", so a second call replaces the
     * earlier mid instead of adding to it.
     */
    public void setIssueMID(String mid) { mParams.put("issues", Lists.asList(mid)); }
    public void setVersionMID(String mid) { mParams.put("version", mid); }
    public void setMaxIssues(int maxIssues) { mParams.put("max_issues", maxIssues); }
    public void setAcceptFormats(List<String> formats) { mParams.put("accept_formats", formats); }
    public void setStartDate(String date) { mParams.put("start_date", date); }
    public void setEndDate(String date) { mParams.put("end_date", date); }
    /**
     * Each with flag is stored as given, so a call with false still puts the key in the map,
     * unlike a flag that was never set.
     */
    public void setWithPrice(boolean with) { mParams.put("with_price", with); }
    public void setWithPreviews(boolean with) { mParams.put("with_previews", with); }
    public void setWithSpecimens(boolean with) { mParams.put("with_specimens", with); }
    public void setWithNumberOfPages(boolean with) { mParams.put("with_number_of_pages", with); }
    public void setWithSize(boolean with) { mParams.put("with_size", with); }
    public void setWithAddIns(boolean with) { mParams.put("with_add_ins", with); }
    /**
     * Language and provider filters take lists; a null argument stores a null value under the key.
     */
    public void setWithDescription(List<String> languages) { mParams.put("with_description", languages); }
    public void setWithProductIds(List<String> providers) { mParams.put("with_product_ids", providers); }
}
