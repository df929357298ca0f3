/*
 * Runs one HTTP request on an AsyncTask background thread, with a set number of attempts.
 * executeRequest only queues the outcome as a Runnable in a synchronized list. onPostExecute then
 * runs that list on the UI thread, so onSuccess or onError fires after the background work ends.
 * Set the method, headers, body and attempts before execute(), because the run consumes the
 * attempt counter.
 */
package com.evdarix.ml451.v2.lib.http;

import android.os.AsyncTask;
import android.util.Base64;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HTTPRequest extends AsyncTask<Object, Object, Object> {

    private enum Method {

        GET(1),
        POST(2),
        PUT(3),
        DELETE(4);

        private int code;
        private Method(int code) {
            this.code = code;
        }
    };

    private String mURL;
    private Method mMethod;
    private int mAttemptsLeft = 1;
    private String mContentType = null;
    private String mBody = null;
    private String mBasicAuth = null;
    private HTTPRequestCallback mCallback;
    /**
     * Filled on the background thread and drained on the UI thread in onPostExecute, hence the
     * synchronized wrapper.
     */
    private List<java.lang.Runnable> mPostExecuteRunnables = Collections.synchronizedList(new ArrayList<java.lang.Runnable>());

    public static interface HTTPRequestCallback {

        public void onSuccess(HTTPRequest request, Map<String, Object> object);
        public void onError(HTTPRequest request, Map<String, Object> object);
    };


    public HTTPRequest(String url, HTTPRequestCallback callback) {

        mURL = url;
        mMethod = Method.GET;

        // A null callback becomes one that does nothing, so a request built without a listener can
        // still run its queued runnables.
        if(callback != null) {
            mCallback = callback;
        }
        else {

            mCallback = new HTTPRequestCallback() {

                @Override
                public void onSuccess(HTTPRequest request, Map<String, Object> object) {

                }

                @Override
                public void onError(HTTPRequest request, Map<String, Object> object) {

                }
            };
        }
    }

    public HTTPRequestCallback getCallback() {
        return mCallback;
    }

    public void setCallback(HTTPRequestCallback callback) {
        mCallback = callback;
    }

    public void setNumberOfAttempts(int num) {
        // Values below 1 are raised to 1, so 0 or -3 still give one attempt; 3 gives one try plus
        // two retries.
        mAttemptsLeft = Math.max(1, num);
    }

    public void setContentType(String type) {
        mContentType = type;
    }

    public void setBody(String body) {
        mBody = body;
    }

    /**
     * Null means GET and case is ignored, so "post" selects POST; any other name, such as "PATCH",
     * leaves the current method unchanged.
     */
    public void setMethod(String method) {

        if(method == null)
            method = "GET";

        method = method.toUpperCase();

        if(method.equals("POST"))
            mMethod = Method.POST;

        else if(method.equals("GET"))
            mMethod = Method.GET;

        else if(method.equals("PUT"))
            mMethod = Method.PUT;

        else if(method.equals("DELETE"))
            mMethod = Method.DELETE;
    }

    public void setBasicAuthCredentials(String user, String password) {
        mBasicAuth = "Basic " + Base64.encodeToString((user+":"+password).getBytes(), Base64.NO_WRAP);
    }

    private void executeRequest() {

        // Each pass is one attempt: a status other than 200/201, an exception while connecting, or
        // a failed body read moves to the next pass while attempts remain, and only the last
        // failure is reported.
        while(mAttemptsLeft > 0) {

            // Decremented before the attempt, so mAttemptsLeft > 0 below means another try
            // remains; with 2 attempts the first failure sees 1 and retries, the second sees 0 and
            // reports.
            mAttemptsLeft--;
            HttpURLConnection client = null;

            try {

                URL u = new URL(mURL);
                client = (HttpURLConnection) u.openConnection();
                String action = "POST";

                switch (mMethod) {

                    case GET: {
                        action = "GET";
                        break;
                    }
                    case POST: {
                        action = "POST";
                        break;
                    }
                    case PUT: {
                        action = "PUT";
                        break;
                    }
                    case DELETE: {
                        action = "DELETE";
                        break;
                    }
                }

                client.setRequestMethod(action);
                client.setUseCaches(false);

                if(mBasicAuth != null)
                    client.addRequestProperty("Authorization", mBasicAuth);

                if(mContentType != null)
                    client.setRequestProperty("Content-Type", mContentType);

                // setDoOutput must precede getOutputStream; the body goes out in the platform
                // default encoding before the response is read.
                if(mBody != null) {

                    client.setDoOutput(true);
                    OutputStream os = client.getOutputStream();
                    os.write(mBody.getBytes());
                    os.flush();
                }

                client.connect();

                // Only 200 OK and 201 Created count as success; any other status, 204 included, is
                // retried or reported as a failure.
                if(client.getResponseCode() != HttpURLConnection.HTTP_CREATED
                        && client.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    if (mAttemptsLeft > 0)
                        continue;
                    else
                        onRequestFailed("" + client.getResponseCode(), client.getResponseMessage());
                }
                else {

                    try {
                        InputStream response = client.getInputStream();
                        String reply;
                        // The stream is closed even if conversion throws; that exception then
                        // reaches the inner catch and may lead to a retry.
                        try {
                            reply = Strings.convertStreamToString(response);
                        } finally {
                            response.close();
                        }

                        onRequestSuccess(reply);

                    } catch (Exception e) {

                        if (mAttemptsLeft > 0)
                            continue;
                        else
                            onRequestFailed(e);
                    }

                    // Ends the loop after success, and also after a read failure reported on the
                    // last attempt.
                    break;
                }
            }
            catch (Exception e) {

                if(mAttemptsLeft > 0)
                    continue;
                else
                    onRequestFailed(e);
            }
            finally {
                // Runs on every exit from the try, the continue statements included, so each
                // attempt's connection is released.
                if(client != null)
                    client.disconnect();
            }

            // Reached only after a failure was reported on the final attempt, since success breaks
            // earlier and retries continue.
            break;
        }
    }

    @Override
    protected Object doInBackground(Object... arg0) {

        executeRequest();
        return null;
    }

    @Override
    protected void onPostExecute(Object object) {

        // Works on a snapshot and empties the shared list, so the queued results run once.
        List<java.lang.Runnable> runnables = new ArrayList<java.lang.Runnable>(mPostExecuteRunnables);
        mPostExecuteRunnables.clear();

        for(java.lang.Runnable r : runnables) {
            r.run();
        }
    }

    protected void onRequestFailed(final Throwable e) {

        // An exception carries no HTTP status, so the code is "unknown"; the message is the
        // exception's localized message, which may be null.
        onRequestFailed(Maps.asMap(
            "code", "unknown",
            "message", e.getLocalizedMessage()
        ));
    }

    protected void onRequestFailed(final String code, final String message) {

        onRequestFailed(Maps.asMap(
            "code", code,
            "message", message
        ));
    }

    protected void onRequestFailed(final Map<String, Object> error) {

        final HTTPRequest request = this;

        // Not delivered here on the background thread; it waits in the list until onPostExecute
        // runs it and reads mCallback at that moment.
        mPostExecuteRunnables.add(new java.lang.Runnable() {
            @Override
            public void run() {
                mCallback.onError(request, error);
            }
        });
    }

    protected void onRequestSuccess(final String result) {

        final HTTPRequest request = this;

        mPostExecuteRunnables.add(new java.lang.Runnable() {
            @Override
            public void run() {
                // The raw response body is passed on unparsed, under the single key "data".
                mCallback.onSuccess(request, Maps.asMap("data", result));
            }
        });
    }

}
