/*
 * Loads JSON from the "url" parameter into the session under the target key. It loads once on
 * interact, again every "interval" seconds when that is at least 1, and on each
 * "RefreshAction_<target>" notification. One path reads the store's local copy on a background
 * task. The other downloads to the local path, brackets the download with BeginActivity and
 * EndActivity, and can fall back to the local copy on failure. A successful load decodes the data,
 * converts booleans with withBoolAsDecimal, puts the result in the session and fires "load".
 * Without an interval, it also removes the asset from the bridge's asset map.
 */
package com.evdarix.ml451.core.session.assets;

import android.net.Uri;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DownloadFileTask;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.TimerTask;

import net.arnx.jsonic.JSON;

public class JSONSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widgetView, String webEventName) {
        super.interact(bridge, params, widgetView, webEventName);
        this.fetchJSON();
        if (this.mParams.containsKey("interval")) {
            // The interval is in seconds and must be a Number, or the cast throws. For example 2.5
            // becomes a period of 2500 ms; values below 1 turn polling off.
            float interval = ((Number)this.mParams.get("interval")).floatValue();
            if (interval >= 1) {
                this.setInterval(new TimerTask() {
                    @Override
                    public void run() {
                        fetchJSON();
                    }
                }, Math.round(1000 * interval));
            }
        }
        this.observeNotification("RefreshAction_" + this.getTarget(), new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object arg) {
                fetchJSON();
            }
        });
    }

    protected void fetchJSON() {
        // A missing or non-string url does nothing and fires no event.
        if (this.mParams.get("url") instanceof String) {
            final String url = (String) this.mParams.get("url");
            // The store maps the remote URL to a local one, which is both the download destination
            // and the source for disk reads.
            final String localUrl = this.getStore().getURL(url);
            // The network is not used on this path. If no local data exists, nothing is written
            // and neither "load" nor "error" fires.
            if (this.shouldLoadFromDiskIfExists()) {
                TaskManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (getStore().URLableDataExists(url)) {
                            Object data;
                            try {
                                try (InputStream stream = Files.getStreamFromURL(localUrl)) {
                                    data = Booleans.withBoolAsDecimal(decode(stream));
                                }
                                JSONSessionAsset.this.getSession().put(JSONSessionAsset.this.getTarget(), data);
                                JSONSessionAsset.this.triggerWidgetEvent("load", null);
                                // Without an interval, the asset removes itself after its first
                                // successful load, so later reloads depend on who still holds it.
                                if (!JSONSessionAsset.this.mParams.containsKey("interval")) {
                                    JSONSessionAsset.this.getBridge().getAssets().remove(JSONSessionAsset.this.getTarget());
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                // Both download callbacks post EndActivity first, so each download adds exactly
                // one to the activity count and later removes it.
                NotificationCenter.defaultCenter().post("BeginActivity");
                DownloadFileTask task = new DownloadFileTask(url, Uri.parse(localUrl).getPath(), new DownloadFileTask.DownloadFileTaskListener() {
                    @Override
                    public void onSuccess(String url) {
                        NotificationCenter.defaultCenter().post("EndActivity");
                        Object data;
                        try {
                            try (InputStream stream = Files.getStreamFromURL(localUrl)) {
                                data = Booleans.withBoolAsDecimal(decode(stream));
                            }
                            JSONSessionAsset.this.getSession().put(JSONSessionAsset.this.getTarget(), data);
                            JSONSessionAsset.this.triggerWidgetEvent("load", null);
                            if (!JSONSessionAsset.this.mParams.containsKey("interval")) {
                                JSONSessionAsset.this.getBridge().getAssets().remove(JSONSessionAsset.this.getTarget());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // When the data should not be kept, the downloaded file is deleted after
                        // reading. The delete is skipped when localUrl equals url, because the
                        // file is then the source itself.
                        if (!JSONSessionAsset.this.shouldStoreToDiskOnSuccess()) {
                            if (!localUrl.equals(url)) {
                                try {
                                    new File(Uri.parse(localUrl).getPath()).delete();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Object error) {
                        NotificationCenter.defaultCenter().post("EndActivity");
                        // On failure, an existing local copy is loaded as if the download had
                        // succeeded. Only when no copy exists is "error" fired.
                        if (JSONSessionAsset.this.shouldLoadFromDiskOnFailure()) {
                            TaskManager.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (getStore().URLableDataExists(url)) {
                                        Object data;
                                        try {
                                            try (InputStream stream = Files.getStreamFromURL(localUrl)) {
                                                data = Booleans.withBoolAsDecimal(decode(stream));
                                            }
                                            JSONSessionAsset.this.getSession().put(JSONSessionAsset.this.getTarget(), data);
                                            JSONSessionAsset.this.triggerWidgetEvent("load", null);
                                            if (!JSONSessionAsset.this.mParams.containsKey("interval")) {
                                                JSONSessionAsset.this.getBridge().getAssets().remove(JSONSessionAsset.this.getTarget());
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // String concatenation gives "null" when error is null.
                                        String errorMessage = "" + error;
                                        JSONSessionAsset.this.triggerWidgetEvent("error", Maps.asMap(new Object[]{"error", errorMessage}));
                                    }
                                }
                            });
                        } else {
                            String errorMessage = "" + error;
                            JSONSessionAsset.this.triggerWidgetEvent("error", Maps.asMap(new Object[]{"error", errorMessage}));
                        }
                    }
                });
                task.execute(localUrl);
            }
        }
    }

    /**
     * Decoding hook that subclasses can override; the same boolean conversion and session write
     * follow every call.
     */
    protected Object decode(InputStream stream) throws Exception {
        return JSON.decode(stream);
    }

}
