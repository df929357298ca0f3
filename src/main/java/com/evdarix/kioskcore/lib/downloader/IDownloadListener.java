/*
 * Callback interface that takes a downloaded count and a total for each report.
 */
package com.evdarix.kioskcore.lib.downloader;

public interface IDownloadListener extends IDownloadInterface {
    void onDownloadProgress(long downloaded, long total);
}
