/*
 * Adds one query to the marker, answering whether a download should stop.
 */
package com.evdarix.kioskcore.lib.downloader;

public interface IDownloadStopper extends IDownloadInterface {
    boolean shouldStopDownload();
}
