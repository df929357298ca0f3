package com.evdarix.foundation;

import android.net.Uri;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class CompleteArchive {
    private static final String TAG = "MLFoundation";
    private Uri mSource;
    private File mSourceFile;
    private FoundationContext mFoundationContext;
    /**
     * Written by forceStopUnpacking and read in the entry loop; volatile so a stop request from
     * another thread is seen without taking the object's lock.
     */
    private volatile boolean mHasToStopUnpacking = false;
    private ArrayList<String> mErrorLog;

    /**
     * Constructor from local Uri.
     * @param source
     */
    public CompleteArchive(FoundationContext context, Uri source) {

        mFoundationContext = context;
        // The archive is read through this File, so only the path component of the Uri matters.
        mSourceFile = new File(source.getPath());
        mSource = source;
    }

    /**
     * Constructor from local file.
     * @param source
     */
    public CompleteArchive(FoundationContext context, File source) {

        mFoundationContext = context;
        mSourceFile = source;
        mSource = Uri.parse("file://" + source.getAbsolutePath());
    }

    /**
     * Constructor from local file.
     * @param source
     */
    public CompleteArchive(FoundationContext context, String source) {
    	
        mFoundationContext = context;
        mSource = Uri.parse("file://" + source);
        mSourceFile = new File(source);
    }

    /**
     * Unpack Complete Archive directly into dst directory.
     * @param dst
     */
    public Release unpackTo(File dst) throws InvalidCompleteArchiveException, DiskIOException, InvalidFileHeaderException {

        return unpackTo(Uri.parse("file://" + dst.getAbsolutePath()));
    }

    /**
     * Unpack Complete Archive directly into dst directory.
     * @param dst
     */
    public Release unpackTo(String dst) throws InvalidCompleteArchiveException, DiskIOException, InvalidFileHeaderException {

        return unpackTo(Uri.parse("file://" + dst));
    }

    public Uri getSource() {
        return mSource;
    }

    /**
     * Unpack Complete Archive directly into dst directory.
     * Returns null if unpacking was stopped.
     * @param dst
     */
    public synchronized Release unpackTo(Uri dst) throws InvalidCompleteArchiveException, DiskIOException,
            InvalidFileHeaderException {
        // Synchronized so two unpacks on the same object never interleave. The stop flag is
        // cleared here, so a stop requested before this call has no effect.
        MLLog.d(TAG, "UNPACKING from "+mSource.getPath()+" to "+dst.getPath());
        mHasToStopUnpacking = false;
        mErrorLog = new ArrayList<String>();
        try {
            FileInputStream fis = new FileInputStream(mSourceFile);
            TarArchiveInputStream tar = null;
            try {
            // If the gzip header is bad, this constructor throws before tar is set, and the
            // finally block then closes the bare file stream instead.
            GZIPInputStream gzis = new GZIPInputStream(fis);
            tar = new TarArchiveInputStream(gzis);
            TarArchiveEntry entry = null;
            // read every single entry in TAR
            File destFile = new File(dst.getPath());
            // Directories are created before any entry is read, so the target exists even for an
            // empty archive.
            destFile.mkdirs();
            // One 1024-byte buffer is reused for every file's data.
            byte[] buf = new byte[1024];
            while (true) {
                // A stop is only noticed between entries, so the current file finishes first.
                // Files already written stay on disk, and the caller gets null instead of a
                // Release.
                if (mHasToStopUnpacking) {
                    return null;
                }
                try {
                entry = tar.getNextTarEntry();
                if (entry == null) {
                    break;
                }
                MLLog.d(TAG, "entry: "+entry.getName());
                }
                catch (Exception e) {
                    // Any failure to read an entry header, whatever its cause, is reported as an
                    // invalid file header.
                    throw new InvalidFileHeaderException("invalid file in archive");
                }
                if (entry.isDirectory()) {
                    File dir = new File(destFile, entry.getName());
                    // Rejects directory entries whose canonical path leaves the destination, for
                    // example a name like ../x.
                    if (!isInside(destFile, dir)) {
                        throw new InvalidFileHeaderException("invalid file in archive");
                    }
                    dir.mkdirs();
                    continue;
                }
                else if (entry.isFile()) {
                    long size = entry.getSize();
                    // Removes "/./" segments from the joined path before the containment check and
                    // before the file is opened.
                    File file = new File(new File(destFile, entry.getName()).getAbsolutePath().replace("/./", "/"));
                    if (!isInside(destFile, file)) {
                        throw new InvalidFileHeaderException("invalid file in archive");
                    }
                    // Lets an interrupted unpack be resumed: a file whose length already equals
                    // the entry size is not rewritten. Only the size is compared, not the content.
                    if (file.exists() && size == file.length())
                    {
                        // bypass if file already exists and has same size
                        continue;
                    }
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    try {
                    long n = 0;
                    int L = 0;
                    while (n < size) {
                        // Reads at most 1024 bytes and never more than the bytes left. For
                        // example, a 2500-byte entry is read as 1024, 1024 and 452.
                        L = Math.min(1024, Math.max(0, (int)(size - n)));
                        if (L > 0) {
                            try {
                                L = tar.read(buf, 0, L);
                            }
                            catch (Exception e) {
                                throw new InvalidFileHeaderException("invalid file in archive");
                            }
                            if (L < 0) {
                                // A read of -1 before the declared size is reached means the tar
                                // stream ended early.
                                throw new InvalidFileHeaderException("truncated file in archive");
                            }
                            fileOutput.write(buf, 0, L);
                            n += L;
                        }
                    }
                    // The explicit close lets a write error surface as an IOException; the quiet
                    // close in finally only covers the paths that throw.
                    fileOutput.close();
                    } finally {
                        IOUtils.closeQuietly(fileOutput);
                    }
                }
            }
            tar.close();
            } finally {
                // Closing the tar stream also closes the gzip and file streams it wraps.
                IOUtils.closeQuietly(tar != null ? tar : fis);
            }
            try {
                File ignoreMediaFile = new File(dst.getPath(), ".nomedia");
                if (!ignoreMediaFile.exists()) {
                    // Creates an empty .nomedia marker in the destination. Any failure here is
                    // ignored and does not stop the Release being returned.
                    ignoreMediaFile.createNewFile();
                }
            } catch (Exception e) { }
            MLLog.d(TAG, "finished UNPACKING");
            return new Release(mFoundationContext, dst);
        } catch (IOException e) {
            e.printStackTrace();
            MLLog.e(TAG, "failed UNPACKING "+e.toString() + (e.getMessage() != null ? (": "+e.getMessage()) : "") );
            // I/O failures from opening, reading or writing are rethrown as
            // InvalidCompleteArchiveException.
            throw new InvalidCompleteArchiveException("invalid archive: "+e);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The base gets a
     * trailing separator before the prefix test, so /data/out2 does not count as inside /data/out,
     * while /data/out itself does.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Ask a running unpack to stop.
     */
    public void forceStopUnpacking() {

        mHasToStopUnpacking = true;
    }

    /**
     * Errors logged during the last unpack.
     */
    public String[] getErrorLog() {

        return mErrorLog.toArray(new String[mErrorLog.size()]);
    }
}
