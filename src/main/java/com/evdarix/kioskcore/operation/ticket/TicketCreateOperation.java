package com.evdarix.kioskcore.operation.ticket;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the platform ("ticket"/"create") for a download ticket for one issue in one format, valid
 * for the lifetime in seconds. The result holds {"value":{"mid":<ticket mid>}}; the server refuses
 * an issue the device and members have no right to.
 */
public class TicketCreateOperation extends DefaultAPIOperation {

    private String mIssueMid;
    private String mFormat;
    private int mLifetime;

    public TicketCreateOperation(Context context) {
        this(context, null);
    }

    public TicketCreateOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", mIssueMid);
        params.put("format", mFormat);
        params.put("lifetime", mLifetime);
        sendRequest("ticket", "create", params);
    }

    public void setIssueMid(String issueMid) { mIssueMid = issueMid; }
    public void setFormat(String format) { mFormat = format; }
    public void setLifetime(int lifetime) { mLifetime = lifetime; }
}
