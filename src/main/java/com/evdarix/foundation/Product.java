/*
 * Describes one product listed in a release manifest and opens its files through the native
 * driver. The product Uri is the manifest directory plus the href. Encrypted files are read with a
 * key blob path, taken from setBlob if it was called, or else from the key file named in the
 * manifest. The native driver is created on the first open and cached for the life of the object,
 * and reads go through FoundationInputStream.
 */
package com.evdarix.foundation;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.UUID;

public class Product {

    private static final String TAG = "MLFoundation";

    private String mHref;
    private Uri mUri;
    private String mReaderName;
    private String mReaderVersion;
    private String mType;
    private boolean mEncrypted;
    private String mKey;
    private String mBlob;
    private ContentManifest mManifest;
    private FoundationContext mFoundationContext;
    /**
     * -1 means no native driver yet; getDriver fills it in on first use.
     */
    private long mDriver = -1;
    private String mTitle;
    private String mSubTitle;

    public Product(ContentManifest manifest, String href, String readerName, String readerVersion, String type, Boolean encrypted, String key, FoundationContext context, String title, String subTitle) {

        mManifest = manifest;
        mHref = href;
        mUri = Uri.withAppendedPath(manifest.getPath(), mHref);
        mReaderName = readerName;
        mReaderVersion = readerVersion;
        mType = type;
        mEncrypted = encrypted;
        mKey = key;
        mBlob = null;
        mFoundationContext = context;
        mTitle = title;
        mSubTitle = subTitle;
    }

    public String getContentType() {
        return mType;
    }

    public String getHref() {
        return mHref;
    }

    public String getPath(String href) {
        // Joins with "/" so href is taken as relative to the product directory.
        return getUri().getPath()+"/"+href;
    }

    public Uri getPath() {
    	return mUri;
    }

    public Uri getUri() {
        return mUri;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public String getSubTitle() {
        return mSubTitle;
    }

    public String getReaderName() {
        return mReaderName;
    }

    public String getReaderVersion() {
        return mReaderVersion;
    }

    public boolean isEncrypted() {
        return mEncrypted;
    }

    public void setKey(String blob) {
    	setBlob(blob);
    }

    public void setKeyIfNeeded(String key) {
        setBlobIfNeeded(key);
    }

    public void setBlob(String blob) {
    	// The UUID gives each copy a unique file name inside the manifest directory.
    	String blob_tmp = mManifest.getPath().getPath()+"/tmpkey"+UUID.randomUUID().toString()+".blob";
    	try {
    		MLLog.w("MLStandaloneApp", "COPY KEY FROM "+blob+" TO "+blob_tmp);
	        File file1 = new File(blob);
	        File file2 = new File(blob_tmp);
	        InputStream in = null;
	        OutputStream out = null;
	        try {
	            in = new FileInputStream(file1);
	            out = new FileOutputStream(file2);
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            try {
	                if (in != null) in.close();
	            } finally {
	                if (out != null) out.close();
	            }
	        }
	        // mBlob records the caller's path, not the copy. On failure the catch records the same
	        // path, so it is set whether or not the copy worked.
	        mBlob = blob;
    	} catch (Throwable e) {
    		MLLog.e(TAG, "Error when copying temporary key.");
    		mBlob = blob;
    	}
    }

	public void setBlobIfNeeded(String blob) {
		if (needsBlob())
			setBlob(blob);
	}

	public boolean needsBlob() {
		// A blob is needed only when the product is encrypted and either no key was named or that
		// key file is missing from the manifest directory.
		return mEncrypted == true && (mKey == null || !new File(mManifest.getPath().getPath()+"/"+mKey).exists());
	}

	private String getBlob() {
        // Priority: an explicitly set blob, then the manifest's key file in the manifest
        // directory, then null when neither exists.
        return mBlob == null ? mKey != null ? mManifest.getPath().getPath()+"/"+mKey : null : mBlob;
    }


    public InputStream openEncryptedInputStream(String href) {

        InputStream stream = null;
        try {
            stream = new FoundationInputStream(this, mUri.getPath()+"/"+href, getBlob(), mFoundationContext.getApp(), mFoundationContext.getUsr());
        }
        catch (Exception e) {
            MLLog.e(TAG, e.toString(), e);
        }
        // Returns null if the stream could not be opened; the exception is logged, not thrown.
        return stream;
    }

    public String getStringFromEncryptedFile(String href) {

        String result = null;
        try {
            InputStream is = openEncryptedInputStream(href);
            // When opening fails, convertStreamToString gets null and returns "", so callers see
            // an empty string rather than null.
            result = convertStreamToString(is);
        }
        catch (Exception e) {
            MLLog.e(TAG, e.toString(), e);
        }
        return result;
    }

    /**
     * Get a String from an InputStream
     * @param is
     * @return String
     */
    private String convertStreamToString(InputStream is) {

        String result = "";
        try {
            if (is != null) {
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    Reader reader = new InputStreamReader(is, "UTF-8");
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    // The stream is closed even when reading fails; any error is logged and the
                    // empty default is returned.
                    is.close();
                }
                result = writer.toString();
            }
        }
        catch (Exception e) {
            MLLog.e(TAG, e.toString(), e);
        }
        return result;
    }

    /**
     * Read a whole InputStream into memory and return it as a ByteArrayInputStream.
     * @param is
     * @return InputStream
     */
    private InputStream openByteArrayInputStream(InputStream is) {

        InputStream result;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int c = is.read();
                if (c == -1)
                    break;
                byteArrayOutputStream.write((char)c);
            }
            result = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        }
        catch (Exception e) {
            MLLog.e(TAG, e.toString(), e);
            result = null;
        }
        return result;
    }

    /**
        * Returns the associated manifest
        *
        * @return ContentManifest
        */
    public ContentManifest getManifest() {
        return mManifest;
    }
	
	protected long getDriver(String local_path, String blob_path, byte[] app, byte[] usr) {
        // Only the first call's blob path, app and user bytes are used; later calls return the
        // cached driver and ignore their arguments.
        if (mDriver == -1) {
            mDriver = CLayer.mlu_get_or_create_driver(blob_path, app, usr);
        }
        return mDriver;
    }
}
