/*
 * Collects a consumable mid and an issue mid through setters and, when started, sends both as the
 * request parameters; a mid never set stays null in the map.
 */
package com.evdarix.kioskcore.operation.consumable;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Spends one unit of a consumable ("consumable"/"use") to get a right to an issue.
 */
public class ConsumableUseOperation extends DefaultAPIOperation {

    private String mConsumableMID;
    private String mIssueMID;

    public ConsumableUseOperation(Context context) {
        this(context, null);
    }

    public ConsumableUseOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("consumable", mConsumableMID);
        params.put("issue", mIssueMID);
        // Both setters must run before start, because the map is built from the fields at this
        // moment, and later setter calls do not change a request already sent.
        sendRequest("consumable", "use", params);
    }

    public void setConsumableMID(String mid) { mConsumableMID = mid; }
    public void setIssueMID(String mid) { mIssueMID = mid; }
}
