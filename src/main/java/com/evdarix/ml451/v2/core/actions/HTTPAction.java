package com.evdarix.ml451.v2.core.actions;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;
import com.evdarix.ml451.v2.lib.http.HTTPRequest;

import java.util.Map;

/**
 * Sends an HTTP request once started, through HTTPRequest, from the raw params "url" (relative
 * paths join the bridge root), "method", "body", "contentType", "attempts", "user" and
 * "password". The success callbacks get {"data": body}; the error callbacks {"code", "message"}.
 */
public class HTTPAction extends BaseAction {

    @Override
    public void onCreate() {
        HTTPRequest request = new HTTPRequest(Bridge.getInstance().asURL(getString("url")), new HTTPRequest.HTTPRequestCallback() {
            @Override
            public void onSuccess(HTTPRequest request, Map<String, Object> object) {
                emitSuccess(object);
            }

            @Override
            public void onError(HTTPRequest request, Map<String, Object> object) {
                emitError(object);
            }
        });
        request.setMethod(getString("method", null));
        if (get("body") != null) {
            request.setBody(getString("body"));
        }
        if (get("contentType") != null) {
            request.setContentType(getString("contentType"));
        }
        if (get("attempts") != null) {
            request.setNumberOfAttempts(getInt("attempts"));
        }
        if (get("user") != null) {
            request.setBasicAuthCredentials(getString("user"), getString("password", ""));
        }
        request.execute();
    }
}
