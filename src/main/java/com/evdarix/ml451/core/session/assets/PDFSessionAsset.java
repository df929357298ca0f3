/*
 * Downloads the PDF at the "url" param to the local path the widget store gives for that URL. It
 * then publishes the local file URL and the file's length in bytes under the target. When the disk
 * policy's "exists" is load or reload, a file already on disk is published without any download.
 */
package com.evdarix.ml451.core.session.assets;

import android.net.Uri;

import com.evdarix.ml451.core.additions.DownloadFileTask;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Fetches the PDF at the "url" param into the widget store and writes under the target its local
 * "url" (file://) and its "size" in bytes; "load" or "error" follows.
 */
public class PDFSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widgetView, String webEventName) {
        super.interact(bridge, params, widgetView, webEventName);
        // A missing or non-string url ends here without firing any widget event.
        if (!(this.mParams.get("url") instanceof String)) {
            return;
        }
        final String url = (String) this.mParams.get("url");
        final String localUrl = this.getStore().getURL(url);
        // The store's URL is parsed and its path names both the file checked for existence and the
        // file DownloadFileTask writes to.
        final File localFile = new File(Uri.parse(localUrl).getPath());

        // Without that policy, an existing file is downloaded again before it is published.
        if (localFile.exists() && this.shouldLoadFromDiskIfExists()) {
            this.publish(localUrl, localFile);
            return;
        }

        NotificationCenter.defaultCenter().post("BeginActivity");
        new DownloadFileTask(url, localFile.getAbsolutePath(), new DownloadFileTask.DownloadFileTaskListener() {
            @Override
            public void onSuccess(String path) {
                NotificationCenter.defaultCenter().post("EndActivity");
                publish(localUrl, localFile);
            }

            @Override
            public void onFailure(Object error) {
                NotificationCenter.defaultCenter().post("EndActivity");
                triggerWidgetEvent("error", Maps.asMap("error", "" + error));
            }
        }).start();
    }

    protected void publish(String localUrl, File localFile) {
        // size is read from the file on disk at publish time; for example, a 2048-byte file gives
        // size 2048.
        this.getSession().put(this.getTarget(), Maps.asMap("url", localUrl, "size", new BigDecimal(localFile.length())));
        this.triggerWidgetEvent("load", null);
    }

}
