/*
 * Adapts the native product driver to java.io.InputStream. The constructor takes the product's
 * driver, created once per Product, and opens a file descriptor on it under a lock shared by all
 * instances. The read methods pull bytes through the native read call and map a zero-byte read to
 * -1 for end of stream. Close releases the descriptor only once and also purges the native driver
 * cache.
 */
package com.evdarix.foundation;

import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} reading a product file through the native driver.
 */
public class FoundationInputStream extends InputStream {
    private long mDriver;
    private long mFd;
    private boolean mClosed = false;
    /**
     * Static, so driver lookup and opening are serialized across all streams and products.
     */
    private static Object sLock = new Object();

    public FoundationInputStream(Product product, String local_path, String blob_path, byte[] app, byte[] usr) {
        synchronized(sLock) {
            mDriver = product.getDriver(local_path, blob_path, app, usr);
            mFd = CLayer.mlu_driver_open(mDriver, local_path);
        }
    }

    public int read() throws IOException {
        int result;
        byte[] b = new byte[1];
        long size = CLayer.mlu_driver_read(mDriver, mFd, b, 1);
        // The mask maps the signed byte to 0..255, so a byte of 0xFF is not confused with -1 for
        // end of stream.
        if (size == 1)
            result = b[0] & 0xFF;
        else
            result = -1;
        return result;
    }

    public int read(byte b[], int off, int len) throws IOException {
        int size;
        // Reads into a scratch array of len bytes, then copies it into b at off, because the
        // native read has no offset parameter.
        byte[] _b = new byte[len];
        size = (int)CLayer.mlu_driver_read(mDriver, mFd, _b, len);
        for(int i = 0 ; i < size; i++) {
            b[off+i] = _b[i];
        }
        // A native read of 0 bytes is reported as end of stream.
        if (size == 0)
            size = -1;
        return size;
    }

    public int read(byte b[]) throws IOException {
        int size;
        size = (int)CLayer.mlu_driver_read(mDriver, mFd, b, b.length);
        if (size == 0)
            size = -1;
        return size;
    }

    /**
     * The mClosed flag makes a second close, such as the one from finalize after an explicit
     * close, do nothing.
     */
    public synchronized void close() throws IOException {
        if (!mClosed) {
            mClosed = true;
            CLayer.mlu_driver_close(mDriver, mFd);
            CLayer.mlu_purge_drivers_cache();
        }
    }

    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
