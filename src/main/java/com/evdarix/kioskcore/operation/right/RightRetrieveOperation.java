/*
 * Gathers filters in one map that start sends as "right"/"retrieve"; each setter adds or replaces
 * one key, so the map holds only the keys whose setters were called.
 */
package com.evdarix.kioskcore.operation.right;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves what the device and the members own ("right"/"retrieve"), as the titles, versions and
 * issues they hold a right to. The result holds
 * {"value":[title{mid,title,periodicity,versions:[{mid,name,issues:[{mid,date,...}]}]}, ...]}.
 */
public class RightRetrieveOperation extends DefaultAPIOperation {

    /**
     * Unlike the issue retrieve, this map is private and has no accessor, so subclasses cannot add
     * keys.
     */
    private final Map<String, Object> mParams = new HashMap<String, Object>();

    public RightRetrieveOperation(Context context) {
        this(context, null);
    }

    public RightRetrieveOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        // Passes the map as it stands at this call; the map is never cleared, so a second start on
        // the same object sends every earlier filter again.
        sendRequest("right", "retrieve", mParams);
    }

    /**
     * The category, title and version filters replace the whole list on each call rather than
     * merging with an earlier one.
     */
    public void setCategories(List<String> mids) { mParams.put("categories", mids); }
    public void setTitles(List<String> mids) { mParams.put("titles", mids); }
    public void setVersions(List<String> mids) { mParams.put("versions", mids); }
    public void setStartDate(String date) { mParams.put("start_date", date); }
    public void setEndDate(String date) { mParams.put("end_date", date); }
    public void setWithNumberOfPages(boolean with) { mParams.put("with_number_of_pages", with); }
    public void setWithSize(boolean with) { mParams.put("with_size", with); }
    public void setWithAddIns(boolean with) { mParams.put("with_add_ins", with); }
}
