package com.evdarix.foundation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the native decryption driver (a device-side JNI library that can't be had here).
 * It reads plain files through unchanged, so unencrypted content opens; it knows no key or
 * cipher, so encrypted content reads as it is stored, and the token it gives is all zeros.
 */
public class CLayer {

    private static long sNextHandle = 1;
    private static final Map<Long, RandomAccessFile> sFiles = new HashMap<>();

    public static synchronized long mlu_get_or_create_driver(String blobPath, byte[] app, byte[] usr) {
        return sNextHandle++;
    }

    public static synchronized long mlu_driver_open(long driver, String localPath) {
        try {
            long fd = sNextHandle++;
            sFiles.put(fd, new RandomAccessFile(localPath, "r"));
            return fd;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Returns the count of bytes read, 0 at the end or on error. */
    public static long mlu_driver_read(long driver, long fd, byte[] buf, long len) {
        RandomAccessFile file;
        synchronized (CLayer.class) {
            file = sFiles.get(fd);
        }
        if (file == null) {
            return 0;
        }
        try {
            int read = file.read(buf, 0, (int) Math.min(len, buf.length));
            return read < 0 ? 0 : read;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void mlu_driver_close(long driver, long fd) {
        RandomAccessFile file = sFiles.remove(fd);
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void mlu_purge_drivers_cache() {
    }

    public static void mlu_get_token(byte[] out, byte[] app, byte[] usr) {
        java.util.Arrays.fill(out, (byte) 0);
    }
}
