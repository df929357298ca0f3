/*
 * Downloads a URL in the background with AsyncTask, writing to the destination plus ".tmp" and
 * renaming into place only after a full copy. Progress, success and failure are reported on the
 * main thread through the listener, and each outcome calls both overloads of the listener method.
 * The background work returns nothing; it leaves its results in mError, mStatus and mStringResult,
 * which onPostExecute reads. Without a destination, a cache temp file is used and its text
 * contents are reported instead of a path, after which the file is deleted.
 */
package com.evdarix.ml451.core.additions;

import android.os.AsyncTask;
import android.util.Log;

import com.evdarix.ml451.core.activity.ML451Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from the web and store it to disk
 */
public class DownloadFileTask extends AsyncTask<Object, Integer, Object> {

	private String mUrl;
	private String mDest;
	private DownloadFileTaskListener mListener;
	private Object mError = null;
	private boolean mCancelled = false;
	/**
	 * Sources that are not HTTP never set a status, so after a full copy 404 is replaced by 200.
	 */
	private int mStatus = 404;
	private String mUserAgent = null;
	/**
	 * When true, onPostExecute reports the file's text and deletes the file.
	 */
	private boolean mTemporaryFileAndReturnContents = false;
	private String mStringResult = null;

	public DownloadFileTask(String url, DownloadFileTaskListener listener) {
		mUrl = url;
		mDest = null;
		mListener = listener;
		// Needs a current ML451Activity for its cache directory.
		createTemporaryFileAndReturnContents();
	}
	
	public DownloadFileTask(String url, String dest, DownloadFileTaskListener listener) {
		mUrl = url;
		mDest = dest;
		mListener = listener;
	}
	
	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}
	
	public void createTemporaryFileAndReturnContents() {
		// We don't know what the destination should be, so create a temporary
		// file & return the contents instead.
		mTemporaryFileAndReturnContents = true;
		File outDir = ML451Activity.getCurrent().getCacheDir();
		try {
			// The empty file created here becomes mDest.
			File tempFile = File.createTempFile("downloadTask", "data", outDir);
			mDest = tempFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start()
	{
        // The argument is ignored by doInBackground.
        this.execute(new Object());
	}

	@Override
	protected String doInBackground(Object... arguments) {
		File tempFile = null;
		try {
			File destFile = new File(mDest);
			tempFile = new File(mDest + ".tmp");
			
			// First download to a temporary filename, then rename to the
			// actual filename only if the download is finished. This helps
			// should the download fail in the middle
			if (tempFile.exists())
				tempFile.delete();

			// Create parent dir at least
			String fileDirectory = tempFile.getAbsolutePath().substring(0, tempFile.getAbsolutePath().lastIndexOf("/"));
			(new File(fileDirectory)).mkdirs();

            // Download the file from the web
			URL url = null;
			InputStream stream = null;
			int fileLength = -1;
            // Only http and https are checked for a status code; other schemes are opened by
            // Files.getStreamFromURL.
            if (mUrl.startsWith("http://") || mUrl.startsWith("https://")) {
                url = new URL(mUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (mUserAgent != null)
                	connection.setRequestProperty("User-Agent", mUserAgent);
                connection.connect();
                mStatus = connection.getResponseCode();
                // A status outside 200..299 throws; the catch keeps the message, and mStatus keeps
                // the code for onFailure.
                if (mStatus < 200 || mStatus > 299) {
                	connection.disconnect();
                	throw new RuntimeException("The download has failed with status "+mStatus);
                }
                // Unknown length is -1, which turns off progress reports.
                fileLength = connection.getContentLength();
                stream = connection.getInputStream();
            } else {
                stream = Files.getStreamFromURL(mUrl);
            }
            InputStream input = new BufferedInputStream(stream);
			OutputStream output = new FileOutputStream(tempFile);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			if (isCancelled()) {
				output.close();
				throw new RuntimeException("The download has been cancelled");
			}
			while ((count = input.read(data)) != -1) {
				total += count;
				if (fileLength > 0)
					publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
				if (isCancelled()) {
					output.close();
					throw new RuntimeException("The download has been cancelled");
				}
			}

			output.flush();
			output.close();
			input.close();

			// Cancelling after the copy still stops before the rename, and the catch deletes the
			// temp file.
			if (isCancelled()) throw new RuntimeException("The download has been cancelled");
			
			if (destFile.exists()) {
				destFile.delete();
			}

			// We move temp file to final destination
			tempFile.renameTo(destFile);
			if (mStatus == 404) mStatus = 200;
			
			// In temp mode an empty file is reported as success with an empty string.
			if (destFile.length() == 0) {
				Log.w("451", "Downloaded empty file at " + destFile.getAbsolutePath());
				if (mTemporaryFileAndReturnContents) {
					mStringResult = "";
				}
				return null;
			}

			if (mTemporaryFileAndReturnContents) {
				// We need to return the contents of the downloaded file
				mStringResult = Strings.getStringFromFile(destFile.getAbsolutePath());
			}
		} catch (Exception e) {
			// Any failure, including a cancel, removes the partial temp file, so an existing
			// destination file is kept.
			try {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			Log.e("451", "failed to download " + mUrl);
			mError = e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			// Set by onCancelled; a cancelled task reports nothing.
			if (mCancelled) return;
			if (mError != null) {
				if (mListener != null) {
					mListener.onFailure("Download failed: " + mError);
					mListener.onFailure("Download failed: " + mError, mStatus);
				}
			} else {
				File destFile = new File(mDest);
				if (destFile.exists()) {
					if (mListener != null) {
						if (mTemporaryFileAndReturnContents) {
							// Return the contents of the downloaded file
							if (mStringResult != null) {
								mListener.onSuccess(mStringResult);
								mListener.onSuccess(mStringResult, mStatus);
							} else {
								// Reached when no contents were read, for example when reading the
								// file failed.
								mListener.onFailure("The content is empty after download at " + destFile.getAbsolutePath());
								mListener.onFailure("The content is empty after download at " + destFile.getAbsolutePath(), mStatus);
							}
							try {
								// The temp file is only a carrier for the contents and is removed
								// after reporting.
								destFile.delete();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						} else {
							mListener.onSuccess(mDest);
							mListener.onSuccess(mDest, mStatus);
						}
					}
					mStringResult = null;
				} else {
					if (mListener != null) {
						mListener.onFailure("The destination file doesn't exist after download at " + destFile.getAbsolutePath());
						mListener.onFailure("The destination file doesn't exist after download at " + destFile.getAbsolutePath(), mStatus);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// values[0] is a percentage from 0 to 100.
		if (mListener != null) mListener.onProgress(values[0]);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		mCancelled = true;
	}

	/**
	 * Every method is empty by default, so subclasses override only the overloads they need.
	 */
	public static class DownloadFileTaskListener {
		public void onSuccess(String path) {}
		public void onSuccess(String path, int status) {}
		public void onFailure(Object error) {}
		public void onFailure(Object error, int status) {}
		public void onProgress(int progress) {}
	}
}
