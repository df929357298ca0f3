package com.evdarix.kioskcore.downloader;

import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the running downloads. Callers look a download up by URL and file, and remove it from the
 * list once it has ended.
 */
public class DownloadManager {

    private static final DownloadManager sInstance = new DownloadManager();

    private final List<Downloader> mDownloadList = Collections.synchronizedList(new ArrayList<Downloader>());

    public static DownloadManager getInstance() {
        return sInstance;
    }

    private DownloadManager() {
    }

    public List<Downloader> getDownloadList() {
        return mDownloadList;
    }

    /**
     * Adds a download of url into outputFolder/fileName and starts it from the main thread's next
     * turn, so the caller can add its observer first.
     */
    public Downloader createDownload(URL url, String outputFolder, String fileName) {
        final Downloader downloader = new Downloader(url, outputFolder, fileName);
        mDownloadList.add(downloader);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downloader.resume();
            }
        });
        return downloader;
    }
}
