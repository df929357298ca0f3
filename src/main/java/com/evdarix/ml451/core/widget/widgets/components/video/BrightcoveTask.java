/*
 * Looks up a video by id in a remote video library service on a background thread and reports its
 * stream URL. getVideoURL fills the query template, sends a GET request, decodes the JSON reply
 * and reads its FLVURL field. An empty result leads to one more attempt, and the callback hears of
 * each error and of the success.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Strings;

import java.util.Map;

import net.arnx.jsonic.JSON;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class BrightcoveTask extends AsyncTask<Object, Object, Boolean> {

    /**
     * The base address can be replaced through a system property; TOKEN and VIDEO_ID are
     * placeholders filled in by getVideoURL.
     */
    private static final String apiBaseURL =
            System.getProperty("brightcove.apiURL", "https://api.brightcove.com/services/library") + "?command=find_video_by_id&video_id=VIDEO_ID&video_fields=name,FLVURL&media_delivery=http_ios&token=TOKEN";

    private BrightCoveCallBack mCallBack;
    /**
     * Holds the video id passed to the constructor.
     */
    private String             sig;
    private String             token;

    public String videoStreamURL = null;

    public BrightcoveTask(BrightCoveCallBack callback, String apiKey, String video_id) {
        mCallBack = callback;
        this.token = apiKey;
        this.sig = video_id;
    }

    @Override
    protected Boolean doInBackground(Object... arg0) {
        getVideoURL();
        return true;
    }

    /**
     * Counts empty results: the first sets it to 1 and retries, the second sets it to 2 and stops,
     * so at most two requests are made.
     */
    private int retainCount = 0;

    public void getVideoURL() {

        AndroidHttpClient httpClient = null;

        try {

            String apiVideoUrl = apiBaseURL.replace("TOKEN", token);
            apiVideoUrl = apiVideoUrl.replace("VIDEO_ID", sig);

            HttpGet httpGet = new HttpGet(apiVideoUrl);
            httpClient = AndroidHttpClient.newInstance(DeviceInfo.getUserAgent(), null);
            HttpResponse response = httpClient.execute(httpGet);
            String json = Strings.convertStreamToString(response.getEntity().getContent());
            Map<String, Object> result = (Map) JSON.decode(json);
            videoStreamURL = (String) result.get("FLVURL");

        } catch (Throwable e) {
            if (mCallBack != null) {
                mCallBack.onBrightCoveError(e.getLocalizedMessage());
            }
        }

        // Closed in its own try block, so a failed close does not keep the retry logic below from
        // running.
        try {
            httpClient.close();
        } catch (Throwable e) {
        }

        if (videoStreamURL == null) {
            retainCount++;
            if (this.retainCount != 2) {
                this.getVideoURL();
            }
        }
        else {
            // Runs on the background thread of doInBackground, so callers must move any view work
            // to the main thread.
            mCallBack.onBrightCoveSuccess(videoStreamURL);
            this.retainCount = 0;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

    public interface BrightCoveCallBack {
        void onBrightCoveSuccess(String response);
        void onBrightCoveError(String error);
    }
}
