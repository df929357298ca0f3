package com.evdarix.kioskcore.lib.downloader;

/**
 * Marker of the objects a download reports to.
 */
public interface IDownloadInterface {
}
