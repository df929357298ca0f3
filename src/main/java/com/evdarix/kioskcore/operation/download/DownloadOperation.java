/*
 * Runs a file download through the shared DownloadManager and reports the outcome through the
 * operation callbacks. startDownload reuses a matching downloader from the manager's list or
 * creates one that writes to the destination path plus ".tmp", then registers this object as its
 * observer. update handles each state change: it sends progress at most every 100 ms, renames the
 * finished temp file to the destination on completion, reports pause and cancel as errors, and
 * retries after an error. setDownloadURL and setDestinationPath must be called before start,
 * because startDownload reads both.
 */
package com.evdarix.kioskcore.operation.download;

import android.content.Context;

import com.evdarix.kioskcore.downloader.DownloadManager;
import com.evdarix.kioskcore.downloader.Downloader;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.ml451.core.additions.Maps;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * DownloadOperation can perform a file download.
 * 
 * Use setDownloadURL() and setDestinationPath() methods to define its behaviour.
 */
public class DownloadOperation extends DefaultOperation implements Observer {
	
	private Downloader mDownloader;
	private String mDownloadURL;
	private String mDestinationPath;
	/**
	 * Time in milliseconds of the last progress report, used to throttle progress callbacks.
	 */
	private long mLastUpdateTime = 0;
	/**
	 * Retries left after an ERROR state: three errors restart the download, and the fourth reports
	 * failure. Nothing resets this count.
	 */
	private int mAttemptsLeft = 3;
	
	public DownloadOperation(Context context) { this(context, null); }
	
	public DownloadOperation(Context context, OperationCallback callback) {
		super(context, callback);
	}
	
	@Override
	public void start() {
		startDownload();
	}
	
	@Override
	public void cancel() {
		// Cancelling only pauses the downloader; the PAUSED notification in update then reports
		// the error and drops the downloader.
		stopDownload();
	}
	
	public void stopDownload() {
		if(mDownloader != null) {
			mDownloader.pause();
		}
	}
	
	public void startDownload() {
		if(mDownloader == null) {
			// Splits at the last '/', e.g. "/data/a/issue.pdf" gives folder "/data/a" and file
			// "issue.pdf.tmp". A path with no '/' makes substring(0, -1) throw.
			String outputFolder = mDestinationPath.substring(0, mDestinationPath.lastIndexOf('/'));
			String fileName = mDestinationPath.substring(mDestinationPath.lastIndexOf('/') + 1) + ".tmp";
			// Check if a downloader instance exists	

			for(Downloader downloader : DownloadManager.getInstance().getDownloadList()) {
				// Matching URL, folder and temp name lets a second operation for the same file
				// attach to a running download instead of starting another.
				if(downloader.getURL().equals(mDownloadURL) &&
						downloader.getOutputFolder().equals(outputFolder) &&
						downloader.getFileName().equals(fileName)) {
					mDownloader = downloader;
					break;
				}
			}
			
			if(mDownloader == null) {
				try {
					// On a malformed URL the error is reported, mDownloader stays null and no
					// observer is added.
					mDownloader = DownloadManager.getInstance()
														.createDownload(new URL(mDownloadURL), outputFolder, fileName);
					mDownloader.addObserver(this);
				} catch (MalformedURLException e) {
					triggerError(e);
				}
				
			} else {
				// State 0: downloading
				if(mDownloader.getState() != Downloader.DOWNLOADING) mDownloader.resume();
				mDownloader.addObserver(this);
			}	
			
		} else {
			// Start download 
			if(mDownloader.getState() != Downloader.DOWNLOADING) mDownloader.resume();
			mDownloader.addObserver(this);
		}	
	}
	
	public void setDownloadURL(String downloadURL) { mDownloadURL = downloadURL; }
	public String getDownloadURL() { return mDownloadURL; }
	public void setDestinationPath(String destinationPath) { mDestinationPath = destinationPath; }
	public String getDestinationPath() { return mDestinationPath; }
	
	// Downloader observers	
	@Override
	public void update(Observable observable, Object data) {
		// Only Downloader instances are observed, so the cast holds.
		Downloader downloader = (Downloader) observable;
		
		// States: 0 downloading, 1 paused, 2 completed, 3 cancelled, 4 error
		switch(downloader.getState()) {
			case Downloader.DOWNLOADING:
				long fdownloadedBytes = downloader.getDownloadedBytes();
				long fileSize = downloader.getFileSize();
				
				// A complete, non-empty download is always reported so the final 100% is not
				// throttled away; otherwise the 100 ms gap applies, e.g. with the last report at
				// 1000 ms, a notify at 1050 is skipped and one at 1101 is sent.
				if((fdownloadedBytes == fileSize && fdownloadedBytes != 0) ||
								(new Date().getTime() - mLastUpdateTime) > 100) {
					triggerProgress(fdownloadedBytes, fileSize);
					mLastUpdateTime = new Date().getTime();
				}
				
				break;
				
			case Downloader.PAUSED:
				triggerError("Download paused");
				
				if(mDownloader != null) {
					mDownloader.deleteObserver(this);
					// Removing it from the manager's list means a later start cannot find this
					// downloader and creates a new one.
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
				
				break;
				
			case Downloader.CANCELLED:
				triggerError("Download cancelled");
				
				if(mDownloader != null) {
					mDownloader.deleteObserver(this);
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
				
				break;
				
			case Downloader.COMPLETE:
				// The name must match the ".tmp" name built in startDownload.
				File tmpFile = new File(mDestinationPath + ".tmp");
				
				// The temp file's length must equal the reported size, so a short file counts as a
				// failure.
				if(tmpFile.exists() && downloader.getFileSize() == tmpFile.length()) {
					File finalFile = new File(mDestinationPath);
					
					if(finalFile.exists()) KioskCoreUtils.deleteRecursive(finalFile);
					// The renameTo result is not read; success is judged by whether the final file
					// exists afterwards.
					tmpFile.renameTo(finalFile);
					
					if(finalFile.exists()) {
						triggerSuccess(Maps.asMap(new Object[]{"path", mDestinationPath}));
						
					} else {
						triggerError("Final file doesn't exist after download");
					}
					
				} else {
					triggerError("Temporary file doesn't exist after download");
				}
			
				// Detaches after both success and failure, so the finished downloader is not
				// reused.
				if(mDownloader != null) {
					mDownloader.deleteObserver(this);
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
				
				break;
				
			case Downloader.ERROR:
				// Clearing mDownloader first makes startDownload take its create path and build a
				// fresh download.
				if(mDownloader != null) {
					mDownloader.deleteObserver(this);
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
				
				if(mAttemptsLeft > 0) {
					mAttemptsLeft--;
					startDownload();
					
				} else {
					triggerError("Error on download");
				}
				break;
		}	
	}
}
