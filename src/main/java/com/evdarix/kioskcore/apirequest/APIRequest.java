/*
 * Sends one JSON-RPC 2.0 call over HTTP as an Android AsyncTask and reports the outcome through a
 * callback. A caller sets the service, method and params, then calls execute. doInBackground
 * builds the JSON envelope, taking auth, device ID and point of sale from the request or else from
 * KioskCoreContext, then writes it and parses the reply. Outcomes are not delivered on the
 * background thread: each is queued as a Runnable, and onPostExecute runs that queue on the main
 * thread. APIRequestAuthInfo carries the per-request business and basic-auth values.
 */
package com.evdarix.kioskcore.apirequest;

import android.os.AsyncTask;
import android.util.Log;

import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.ml451.core.additions.Maps;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * The AsyncTask type parameters are not used; params, progress and result are all Object, and
 * doInBackground returns null.
 */
public class APIRequest extends AsyncTask<Object, Object, Object> {

    /**
     * Both methods run on the main thread from onPostExecute; error maps built in this class carry
     * code and message keys.
     */
    public interface APIRequestCallback {
        public void onRequestSuccess(APIRequest apireq, Map<String, Object> result);
        public void onRequestFailed(APIRequest apireq, Map<String, Object> error);
    }

    /**
     * Nothing in this class changes mAction after the constructor sets it to POST, and
     * executeRequest uses only the constant itself, never its numeric code.
     */
    private enum Action {
        GET(1), POST(2), PUT(3), DELETE(4);

        private int code;

        private Action(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }

    private APIRequestCallback mCallback;

    /**
     * This field is static, so every instance shares it. Each constructor overwrites it with the
     * context's current base URL, and the service path is appended to it with no separator added.
     */
    private static String mPlatformBaseURL;
    private String mService = "";
    private Action mAction;
    private String mMethod = "";
    private Map<String, Object> mParams;
    private Map<String, Object> mExtraParams;

    private APIRequestAuthInfo mAuth;
    private String mPointOfSale = "";
    private String mDeviceId = "";
    /**
     * When null, the push_provider key is left out of the request.
     */
    private List<String> mPushProviders = null;

    /**
     * The list is synchronized because the background thread adds outcomes while onPostExecute
     * drains it on the main thread.
     */
    private List<Runnable> mPostExecuteRunnables = Collections.synchronizedList(new ArrayList<Runnable>());

    public APIRequest() {
        this(null);
    }

    public APIRequest(APIRequestCallback callback) {
        mPlatformBaseURL = KioskCoreContext.defaultContext().getPlatformBaseURL();
        mAuth = new APIRequestAuthInfo();
        // The device ID stays null, so executeRequest falls back to the context's device ID unless
        // a caller sets one.
        setDeviceId(null);
        mAction = Action.POST;
        if (callback != null) {
            mCallback = callback;
        } else {
            // This no-op default lets a request made without a callback still run and queue its
            // outcome runnables.
            mCallback = new APIRequestCallback() {

                @Override
                public void onRequestSuccess(APIRequest apireq, Map<String, Object> result) {

                }

                @Override
                public void onRequestFailed(APIRequest apireq, Map<String, Object> error) {

                }
            };
        }
    }

    public APIRequestCallback getCallback() {
        return mCallback;
    }

    public void setCallback(APIRequestCallback callback) {
        this.mCallback = callback;
    }

    private void executeRequest() {
        HttpURLConnection client = null;
        try {
            URL u = new URL(mPlatformBaseURL + mService);
            Log.d("MLKC", "URL=" + mPlatformBaseURL + mService);
            client = (HttpURLConnection) u.openConnection();

            // POST is only a fallback here, since the switch covers every constant.
            String action = "POST";
            switch(mAction) {
                case GET: action = "GET";
                    break;
                case POST: action = "POST";
                    break;
                case PUT: action = "PUT";
                    break;
                case DELETE: action = "DELETE";
                    break;
            }

            client.setRequestMethod(action);
            client.setUseCaches(false);
            client.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            client.setRequestProperty("Accept", "application/json");

            // Every request uses id "1", and the id in the reply is never checked.
            Map<String, Object> jsonrpc = new HashMap<String, Object>();
            jsonrpc.put("jsonrpc", "2.0");
            jsonrpc.put("id", "1");
            jsonrpc.put("method", mMethod);

            Map<String, Object> requestParams = null;

            // Request-level values win over the shared context when they are set
            HashMap<String, Object> auth = new HashMap<String, Object>();
            // Empty counts the same as null. For example, an auth whose business is "" still sends
            // the context business.
            auth.put("business", mAuth != null && mAuth.getBusiness() != null && mAuth.getBusiness().length() > 0 ?
                    mAuth.getBusiness() : KioskCoreContext.defaultContext().getBusiness());
            auth.put("basic_auth", mAuth != null && mAuth.getBasicAuth() != null && mAuth.getBasicAuth().length() > 0 ?
                    mAuth.getBasicAuth() : KioskCoreContext.defaultContext().getBasicAuth());
            requestParams = new HashMap<String, Object>();
            requestParams.put("auth", auth);
            requestParams.put("device_id", mDeviceId != null && mDeviceId.length() > 0 ? mDeviceId : KioskCoreContext.defaultContext().getDeviceID());
            requestParams.put("point_of_sale", mPointOfSale != null && mPointOfSale.length() > 0 ? mPointOfSale : KioskCoreContext.defaultContext().getPointOfSale());
            if (mPushProviders != null) {
                requestParams.put("push_provider", mPushProviders);
            }

            // Extra params nest under a single params key instead of merging at the top level.
            if (mExtraParams != null) {
                requestParams.put("params", mExtraParams);
            }

            // Keys are added in order: auth, device_id, point_of_sale, push_provider, params, then
            // mParams last. So a key in mParams such as device_id replaces the value resolved
            // above.
            if (mParams != null) {
                requestParams.putAll(mParams);
            }

            jsonrpc.put("params", requestParams);

            String jsonrpcString = JSON.encode(jsonrpc);

            Log.i("MLKC", "APIRequest " + mService + "/" + mMethod);

            // Writing the body before connect works because getOutputStream already opens the
            // connection, and connect then does nothing more.
            client.setDoOutput(true);
            OutputStream os = client.getOutputStream();
            os.write(jsonrpcString.getBytes());
            os.flush();
            os.close();
            client.connect();
            Map<String, Object> jresult;
            Map<String, Object> finalResult = null;

            // Only 200 and 201 count as a reply. Any other status, such as 500, becomes a failure
            // with code "500".
            if (client.getResponseCode() != HttpURLConnection.HTTP_CREATED && client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                onRequestFailed("" + client.getResponseCode(), "Connection Error");
            } else {
                try {
                    InputStream response = client.getInputStream();
                    String jsonReply = KioskCoreUtils.convertStreamToString(response);
                    response.close();

                    // A reply that is not a JSON object fails this cast and is reported by the
                    // inner catch as a failure.
                    jresult = (Map<String, Object>) JSON.decode(jsonReply);

                    finalResult = (Map<String, Object>) jresult.get("result");

                    Log.d("MLKC", "jresult = " + jresult);

                    // error is checked before result, so a reply holding both is reported as a
                    // failure. A result key whose value is null still counts as success and passes
                    // null on.
                    if (jresult.containsKey("error")) {
                        Map<String, Object> error = (Map<String, Object>) jresult.get("error");
                        // The code is turned into a string: -32601 becomes "-32601", and a missing
                        // code becomes "null".
                        onRequestFailed("" + error.get("code"), (String) error.get("message"));
                    } else if (jresult.containsKey("result")) {
                        onRequestSuccess(finalResult);
                    } else {
                        onRequestFailed("unknown", "APIRequest unknown error");
                    }
                } catch (Exception e) {
                    onRequestFailed(e);
                }
            }
        } catch (Exception e) {
            // This catch covers URL, connection and write failures, and the finally still
            // disconnects.
            onRequestFailed(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        // This runs on a worker thread and only queues outcomes; onPostExecute ignores the null it
        // returns.
        executeRequest();
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Copying and then clearing means each queued outcome runs once, and a runnable that
        // queues another does not change the list being iterated.
        List<Runnable> runnables = new ArrayList<Runnable>(mPostExecuteRunnables);
        mPostExecuteRunnables.clear();

        for (Runnable r : runnables) {
            r.run();
        }
    }

    protected void onRequestFailed(final Throwable e) {
        // Here the code is the Integer 11000, while the string overload gives a String code, so
        // callbacks cannot assume one type. The message is null when the exception has none.
        onRequestFailed(Maps.<String, Object>asMap("code", Integer.valueOf(11000), "message", e.getLocalizedMessage()));
    }

    protected void onRequestFailed(final String code, final String message) {
        onRequestFailed(Maps.<String, Object>asMap("code", code, "message", message));
    }

    /**
     * Every failure path ends here. mCallback is read only when the runnable runs, so a
     * setCallback made before onPostExecute still takes effect.
     */
    protected void onRequestFailed(final Map<String, Object> error) {
        final APIRequest request = this;
        mPostExecuteRunnables.add(new Runnable() {

            @Override
            public void run() {
                mCallback.onRequestFailed(request, error);
            }
        });
    }

    protected void onRequestSuccess(final Map<String, Object> result) {
        final APIRequest request = this;
        mPostExecuteRunnables.add(new Runnable() {

            @Override
            public void run() {
                mCallback.onRequestSuccess(request, result);
            }
        });
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public void setParams(Map<String, Object> mParams) {
        this.mParams = mParams;
    }

    public void setExtraParams(Map<String, Object> params) {
        mExtraParams = params;
    }

    public String getService() {
        return mService;
    }

    public void setService(String mService) {
        this.mService = mService;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String mMethod) {
        this.mMethod = mMethod;
    }

    public String getPointOfSale() {
        return mPointOfSale;
    }

    public void setPointOfSale(String mPointOfSale) {
        this.mPointOfSale = mPointOfSale;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    /**
     * A null auth is allowed; executeRequest then takes both auth values from the context.
     */
    public void setAuth(APIRequestAuthInfo mAuth) {
        this.mAuth = mAuth;
    }

    public void setPushProviders(List<String> pushProviders) {
        mPushProviders = pushProviders;
    }

    public APIRequestAuthInfo getAuth() {
        return mAuth;
    }
}
