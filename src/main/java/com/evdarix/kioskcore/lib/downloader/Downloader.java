/*
 * Downloads a URL or an open stream to a destination path, writing into a ".tmp" sibling and
 * renaming it to the final name only once the expected byte count is reached. The URL methods send
 * an HTTP GET, asking for a byte range when a partial .tmp exists, and pass the response stream to
 * the stream method. A short stream raises DownloadInterruptedException, which the URL loop
 * catches in order to retry and resume. Listeners are checked by type: an IDownloadListener
 * receives progress, and an IDownloadStopper can abort.
 */
package com.evdarix.kioskcore.lib.downloader;

import android.util.Log;

import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.utils.KioskCoreUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {
	
	/**
	 * Signals that the stream ended before contentLength bytes arrived; the .tmp file is left in
	 * place so a later attempt can resume from it.
	 */
	public static class DownloadInterruptedException extends Exception {

		private static final long serialVersionUID = 1L;}
	
	private static final String TAG = "MLKC";
	
	public static void download(InputStream is, long contentLength, String dest) throws IOException, DownloadInterruptedException
	{
		download(is, contentLength, dest, null);
	}
	
	public static void download(InputStream is, long contentLength, String dest, IDownloadInterface listener) throws IOException, DownloadInterruptedException
	{
		download(is, contentLength, dest, listener, true);
	}
	
	/**
	 * Writing starts at the current .tmp length, so with resume true and a 500-byte .tmp, new
	 * bytes go at offset 500 and the first progress call reports 500.
	 */
	public static void download(InputStream is, long contentLength, String dest, IDownloadInterface listener, final boolean resume) throws IOException, DownloadInterruptedException
	{
		File finalFile = new File(dest);
		File file = new File(dest+".tmp");
		
		if(!resume && file.exists())
		{
			file.delete();
		}
		
		// The parent directory is taken by cutting at the last "/", so dest is expected to contain
		// a slash.
		String dir = file.getAbsolutePath().substring(0,file.getAbsolutePath().lastIndexOf("/"));
		
        new File(dir).mkdirs();
        
        RandomAccessFile fileOutput = new RandomAccessFile(file.getAbsolutePath(), "rw");
        
        long startTime = System.currentTimeMillis();
        // The file is opened in "rw" mode before this, which creates it, so a new file reads as
        // length 0.
        long downloadedSize = file.exists() ? file.length() : 0;
        
        try {
        if(downloadedSize > 0) {
        	fileOutput.seek(downloadedSize);
        }
        
        byte[] buffer = new byte[1024];
        int bufferLength;
        
    	if(listener != null && (listener instanceof IDownloadListener))
	    	((IDownloadListener)listener).onDownloadProgress(downloadedSize, contentLength);
    	
    	while ((bufferLength = is.read(buffer)) != -1) {
        	// These checks run once per chunk of up to 1024 bytes; aborting closes the file but
        	// keeps the .tmp for a later resume.
        	if(KioskCoreContext.defaultContext().isDestroyed())
        	{
        		fileOutput.close();
        		throw new IOException("Context destroyed");
        	}
        	
        	if(listener != null && (listener instanceof IDownloadStopper) && ((IDownloadStopper)listener).shouldStopDownload())
        	{
        		fileOutput.close();
        		throw new IOException("Download stopped by IDownloadStopper interface.");
        	}
            fileOutput.write(buffer, 0, bufferLength);
            downloadedSize += bufferLength;
        	if(listener != null && (listener instanceof IDownloadListener))
    	    	((IDownloadListener)listener).onDownloadProgress(downloadedSize, contentLength);
        }
        } finally {
        	try{ is.close(); } catch(Throwable e){}
        	fileOutput.close();
        }
        
        // When no length header was found, contentLength is 0 and this check never fires. For
        // example, with contentLength 1000, a stream ending at 800 bytes is treated as
        // interrupted.
        if(downloadedSize < contentLength) {
        	Log.w(TAG,"download interrupted after "+(System.currentTimeMillis()-startTime)+" ms");
        	
        	throw new DownloadInterruptedException();
        }
        
        file.renameTo(finalFile);
       
        String log = "downloaded and saved as "+dest+" in "+(System.currentTimeMillis()-startTime)+" ms";
        Log.d(TAG, log);
	}
	
	public static void download(String source, String dest) throws IOException
	{
		download(source, dest, null);
	}

	public static void download(String source, String dest, IDownloadInterface listener) throws IOException
	{
		download(source, dest, listener, 3);
	}

	public static void download(String source, String dest, IDownloadInterface listener, int maxAttempts) throws IOException
	{
		download(source, dest, listener, maxAttempts, true, true);
	}

	/**
	 * Every pass decrements the attempt count, and interruptions retry regardless of it. Other
	 * errors retry only while the count is above zero, so maxAttempts 3 gives three tries before
	 * the error is rethrown.
	 */
	public static void download(String source, String dest, IDownloadInterface listener, int maxAttempts, final boolean resume, boolean useCache) throws IOException
	{
		int attemps = maxAttempts;
		boolean success = false;
		
		while(!success)
		{
			success = true;
			
			attemps--;
			
			try
			{
				File file = new File(dest+".tmp");
				
				if(!resume && file.exists())
				{
					file.delete();
				}
				
				long downloadedSize = file.exists() ? file.length() : 0;
				
		        new File(file.getParent()).mkdirs();
		        
		        Log.d(TAG,"downloading "+ source);
		        
		        DefaultHttpClient http = new DefaultHttpClient();
		        try {
				HttpGet request = new HttpGet(source);
		        
		        if(downloadedSize > 0)
		        	request.addHeader("Range", "bytes=" + downloadedSize + "-");
		        
				HttpResponse response = http.execute(request);
				
				if(response.getStatusLine().getStatusCode() >= 200 &&  response.getStatusLine().getStatusCode() < 300)
				{
					long total = getLength(response);
					
					InputStream is = response.getEntity().getContent();
	
					// Only a 206 keeps the existing .tmp. A 200 means the server sent the whole
					// body, so the .tmp is discarded and rewritten from offset zero.
					download(is, total, dest, listener, response.getStatusLine().getStatusCode() == 206);
					
					File finalFile = new File(dest);
					
					if(finalFile.length() == 0)
				        Log.w(TAG,"File size is zero");
					
				} else {
					// A 416 means the requested range was refused, so the .tmp is deleted and the
					// next try starts over. A 504 zeroes the counter, so the error is rethrown
					// without a retry.
					if(response.getStatusLine().getStatusCode() == 416)
					{
						file.delete();
					} else if(response.getStatusLine().getStatusCode() == 504) {
						//timeout error
						attemps=0;
					}
					
					throw new IOException("HTTP bad response: "+response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
				}
		        } finally {
		        	// A fresh client is created and shut down on each pass of the loop.
		        	http.getConnectionManager().shutdown();
		        }
			} catch(DownloadInterruptedException e) {
				Log.i(TAG,"Resume download automatically");
				success = false;
			} catch(Throwable e) {
				if(attemps>0){
					e.printStackTrace();
					success = false;
				} else {
					// On the final failure the partial .tmp is removed, so the next call starts
					// from zero.
					File file = new File(dest+".tmp");
					
					if(file.exists())
						KioskCoreUtils.deleteRecursive(file);
			        
					if(e instanceof IOException)
						throw (IOException) e;
					else
						throw new IOException(e.getMessage());
				}
			}
		}
	}

	
	/**
	 * Adds the same Range header that the GET path uses, based on the .tmp length, for callers
	 * that issue a POST.
	 */
	public static void setRange(HttpPost request, String dest) 
	{
		File file = new File(dest+".tmp");
		
		long downloadedSize = file.exists() ? file.length() : 0;
		
		if(downloadedSize > 0)
			request.addHeader("Range", "bytes=" + downloadedSize + "-");
	}
	
	/**
	 * Content-Range is preferred because its total after "/" is the full size: "bytes
	 * 500-999/1000" gives 1000, which matches the absolute count kept by the stream method. The
	 * method returns 0 when neither header is present.
	 */
	public static long getLength(HttpResponse response)
	{
        Header[] headers = response.getHeaders("Content-Range");
		long total = 0;

		if(headers.length > 0)
        {
        	String range = headers[0].getValue();
        	
        	total = Long.valueOf(range.subSequence(range.indexOf("/")+1, range.length()).toString());
        } else {
        	headers = response.getHeaders("Content-Length");
        	if(headers.length > 0)
        	{
        		total = Long.valueOf(headers[0].getValue());
        	}
        }
		
		return(total);
	}
}
