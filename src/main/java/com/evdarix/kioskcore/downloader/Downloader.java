package com.evdarix.kioskcore.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

/**
 * Downloads one URL into outputFolder/fileName on its own thread, telling its observers of each
 * chunk and of every state change. A download resumes from the bytes already in the file by asking
 * for the rest with a Range header; a server that answers with the whole body instead makes it
 * start over.
 */
public class Downloader extends Observable implements Runnable {

    public static final int DOWNLOADING = 0;
    public static final int PAUSED = 1;
    public static final int COMPLETE = 2;
    public static final int CANCELLED = 3;
    public static final int ERROR = 4;

    private static final int BUFFER_SIZE = 8192;

    private final URL mURL;
    private final String mOutputFolder;
    private final String mFileName;
    private volatile long mFileSize = -1;
    private volatile long mDownloadedBytes = 0;
    private volatile int mState = PAUSED;
    private volatile Thread mThread;

    public Downloader(URL url, String outputFolder, String fileName) {
        mURL = url;
        mOutputFolder = outputFolder;
        mFileName = fileName;
    }

    public String getURL() { return mURL.toString(); }
    public String getOutputFolder() { return mOutputFolder; }
    public String getFileName() { return mFileName; }
    public int getState() { return mState; }
    public long getDownloadedBytes() { return mDownloadedBytes; }
    public long getFileSize() { return mFileSize; }

    public void pause() {
        setState(PAUSED);
    }

    /**
     * Starts the download thread unless one is running. Observers hear of it with the first
     * progress, once the sizes are known.
     */
    public synchronized void resume() {
        if (mState == DOWNLOADING || mState == COMPLETE) {
            return;
        }
        mState = DOWNLOADING;
        mThread = new Thread(this, "download " + mFileName);
        mThread.start();
    }

    private synchronized void setState(int state) {
        mState = state;
        setChanged();
        notifyObservers();
    }

    /**
     * Tells the observers of progress, only while still downloading.
     */
    private synchronized void progressChanged() {
        if (mState == DOWNLOADING && Thread.currentThread() == mThread) {
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            File file = new File(mOutputFolder, mFileName);
            new File(mOutputFolder).mkdirs();
            long existing = file.exists() ? file.length() : 0;

            connection = (HttpURLConnection) mURL.openConnection();
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            connection.connect();

            int code = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            if (code == HttpURLConnection.HTTP_PARTIAL && existing > 0) {
                String range = connection.getHeaderField("Content-Range");
                mFileSize = range != null && range.indexOf('/') >= 0
                        ? Long.parseLong(range.substring(range.indexOf('/') + 1).trim())
                        : existing + length;
            } else if (code == HttpURLConnection.HTTP_OK) {
                existing = 0;
                mFileSize = length;
            } else {
                if (code == 416) {
                    // The range can't be served: the next attempt starts from the first byte.
                    file.delete();
                }
                throw new java.io.IOException("HTTP bad response: " + code);
            }
            InputStream in;
            OutputStream out;
            synchronized (this) {
                if (mState != DOWNLOADING || Thread.currentThread() != mThread) {
                    return;
                }
                mDownloadedBytes = existing;

                in = connection.getInputStream();
                out = new FileOutputStream(file, existing > 0);
            }
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                progressChanged();
                // A chunk read after a pause is dropped: a resumed download may already be
                // appending to the same file from the bytes it found there.
                while ((read = in.read(buffer)) != -1 && mState == DOWNLOADING && Thread.currentThread() == mThread) {
                    out.write(buffer, 0, read);
                    mDownloadedBytes += read;
                    progressChanged();
                }
            } finally {
                out.close();
                in.close();
            }

            synchronized (this) {
                if (mState == DOWNLOADING && Thread.currentThread() == mThread) {
                    if (mFileSize < 0) {
                        mFileSize = mDownloadedBytes;
                    }
                    setState(COMPLETE);
                }
            }
        } catch (Throwable e) {
            Log.w("MLKC", "Download of " + mURL + " failed: " + e);
            synchronized (this) {
                if (mState == DOWNLOADING && Thread.currentThread() == mThread) {
                    setState(ERROR);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
