package com.evdarix.lib.pdfreader.utils.io;

import android.content.Context;

import com.evdarix.lib.pdfreader.PdfReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache for storing temporary data.<br/>
 * Hands out file paths in a directory inside the application's cache directory.
 */
public class FileCache {
    /**
     * Singleton
     */
    private static FileCache sInstance = null;

    /**
     * Used to get access to the application's temporary directory
     */
    private Context mContext;

    /**
     * the {@link File} object representing the temporary directory
     */
    private File mCacheDir;

    /**
     * Cached file paths by identifier
     */
    private Map<String, String> mCachedFilePaths;

    /**
     * Singleton
     *
     * @return The shared instance
     */
    public static FileCache getInstance() {
        // Created lazily; keeps the application context rather than the activity.
        if (sInstance == null) {
            final Context context = PdfReader.getCurrentReader().getActivity().getApplicationContext();
            sInstance = new FileCache(context);
        }

        return sInstance;
    }

    /**
     * @param context The context associated with the cache
     */
    private FileCache(Context context) {
        mContext = context;
        // A fixed directory name, so every instance and every run reuses and wipes the same
        // directory.
        mCacheDir = new File(mContext.getCacheDir(), "d5de27cf248f963c6be4904d");
        mCachedFilePaths = new HashMap<>();
        // Construction wipes files left over from earlier runs.
        reset();
    }

    /**
     * Resets the cache
     */
    public void reset() {
        synchronized (this) {
            // Reset cache directory
            if (!mCacheDir.isDirectory()) {
                mCacheDir.mkdirs();
            }
            // Only files are deleted; emptied subdirectories remain. Paths already handed out stay
            // mapped, so getFilePath keeps returning them though their files are gone.
            emptyDirectory(mCacheDir);

            // Add .nomedia (used by Android to not scan picture directories)
            File noMediaFile = new File(mCacheDir, ".nomedia");
            try {
                // Returns false if the file already exists; a failure only loses the marker.
                noMediaFile.createNewFile();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Gets a path for storing a file to the cache
     *
     * @param identifier The identifier for the file
     * @return The related file
     */
    public String getFilePath(String identifier) {
        synchronized (this) {
            String cachedFilePath = mCachedFilePaths.get(identifier);

            if (cachedFilePath == null) {
                String ext = "";

                // Keeps everything from the last dot so the file type survives, e.g. "page.12.jpg"
                // gives ".jpg".
                if (identifier.contains(".")) {
                    ext = identifier.substring(identifier.lastIndexOf('.'));
                }
                File cachedFile = new File(mCacheDir, nextObjectId() + ext);
                cachedFilePath = cachedFile.getAbsolutePath();
                // The same identifier maps to the same path for this instance's life.
                mCachedFilePaths.put(identifier, cachedFilePath);
            }

            return cachedFilePath;
        }
    }

    /**
     * Generates an unique identifier
     *
     * @return The generated identifier
     */
    private static String nextObjectId() {
        // Without dashes a UUID is 32 hex characters; dropping the first 14 leaves 18.
        return UUID.randomUUID().toString().replace("-", "").substring(14);
    }

    /**
     * Deletes all items from a given folder
     *
     * @param dir The directory
     */
    private void emptyDirectory(File dir) {
        // Recurses into subdirectories; directories themselves are never deleted.
        for (File sub : dir.listFiles()) {
            if (sub.isDirectory()) {
                emptyDirectory(sub);
            } else {
                sub.delete();
            }
        }
    }
}
