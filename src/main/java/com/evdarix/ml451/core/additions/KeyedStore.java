/*
 * Two-tier object store keyed by strings, with one shared instance per name handed out by byName.
 * The memory tier is a named Cache. The disk tier writes each object with Java serialization to a
 * file under "<external files>/keyed-store/<name>", named by MD5.encode of the key. Disk
 * operations run as Runnables on the "mlkeyedstore" TaskManager. Read-style checks pass true and
 * read their ValueHolder after add returns, while writes and removals pass false. A separate
 * URL-able area stores raw bytes with a known extension appended, and exposes them as file URIs.
 */
package com.evdarix.ml451.core.additions;

import com.evdarix.foundation.MD5;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.object.ExtendedObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyedStore extends ExtendedObject {
    /**
     * Registry of stores by name. byName synchronizes on this map so that concurrent callers
     * receive the same instance.
     */
    protected static final Map<String, KeyedStore> sStores = new HashMap<String, KeyedStore>();

    public static KeyedStore byName(String name) {
        synchronized (sStores) {
            KeyedStore result = sStores.get(name);
            if (result == null) {
                result = new KeyedStore(name);
                sStores.put(name, result);
            }
            return result;
        }
    }

    /**
     * Matched as lowercase suffixes, and the first match wins. ".html" is listed before ".htm", so
     * "page.html" keeps ".html".
     */
    protected final static String[] sExtensions = new String[] { ".jpg", ".jpeg", ".html", ".png", ".gif", ".htm" };

    /**
     * Memoizes MD5.encode results per key, shared by every store.
     */
    protected final static Cache sHashes = Cache.forName("keyedstorecache");
    protected String mName;
    /**
     * Both tiers are enabled by default. get, put, remove, containsKey and clear each consult
     * these flags.
     */
    protected boolean mUseMemory = true, mUseDisk = true;

    // memory
    protected Cache mMemoryObjects;

    // disk
    protected String mPath;
    protected long mMaxDiskUsage;
    /**
     * Keys already confirmed to have a disk file. The set is filled by diskObjectExists and
     * emptied by removals, so it only caches positive answers.
     */
    protected Set<String> mExistingKeysOnDisk;

    public KeyedStore(String name) {
        mMemoryObjects = Cache.forName("keyedstore+" + name);
        mName = name;
        mExistingKeysOnDisk = new HashSet<String>();
        // 1024*1024*1024 is 1073741824 bytes (1 GiB), which still fits in an int before widening
        // to long.
        mMaxDiskUsage = 1024*1024*1024;

        mPath = (ML451Activity.getCurrent().getExternalFilesDir(null) + "/keyed-store/") + (name);
        createDiskPathIfNeeded();
        // Runs after the directory is created, so the purge task finds the folder in place.
        purgeOldFilesIfNeeded();
    }

    public void createDiskPathIfNeeded() {
        try {
            new File(mPath).mkdirs();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void purgeDiskIfNeeded() {

    }

    /**
     * Sums the sizes of regular files directly inside mPath. If the total exceeds mMaxDiskUsage,
     * it sorts them oldest-first by lastModified and deletes from the front until the total is at
     * or under the limit. For example, a 1.2 GiB total with the 1 GiB limit deletes the oldest
     * files until at most 1 GiB remains.
     */
    public void purgeOldFilesIfNeeded() {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                long usedMemory = 0;
                {
                    File subFile = new File(mPath);
                    List<File> files = new ArrayList<File>();
                    if (subFile.isDirectory()) {
                        for (File file : subFile.listFiles()) {
                            if (!file.isDirectory()) {
                                usedMemory += file.length();
                                files.add(file);
                            }
                        }
                    }

                    // Integer division reports whole MiB, so anything under 1 MiB logs as 0.
                    Log.i("451", "Used disk space for offline/generated content: " + (usedMemory / 1024 / 1024)+" MiB");

                    if (usedMemory > mMaxDiskUsage) { // disk usage more than mMaxDiskUsage, purge old files
                        Collections.sort(files, new Comparator<File>() {
                            public int compare(File f1, File f2) {
                                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                            }
                        });

                        Log.d("451", "Purging files...");
                        long usedMemoryBefore = usedMemory;
                        while (usedMemory > mMaxDiskUsage) {
                            File file = files.remove(0);
                            usedMemory -= file.length();
                            file.delete();
                        }
                        Log.d("451", "Finished purging files. Released " + ((usedMemoryBefore - usedMemory) / 1024 / 1024));
                    }
                }
            }
        }, false);
    }

    /*
     * memory
     */
    public Object getMemoryObject(String key) {
        return mMemoryObjects.get(key);
    }

    public void setMemoryObject(String key, Object object) {
        mMemoryObjects.put(key, object);
    }

    public void removeMemoryObject(String key) {
        mMemoryObjects.remove(key);

    }

    public void removeAllMemoryObjects() {
        mMemoryObjects.clear();
    }

    public boolean memoryObjectExists(String key) {
        return mMemoryObjects.containsKey(key);
    }

    /*
     * disk
     */
    public Object getDiskObject(final String key) {
        final ValueHolder result = new ValueHolder();
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                createDiskPathIfNeeded();
                try {
                    FileInputStream fis = Files.getInputStream(getFilePath(key));
                    try {
                        ObjectInputStream is = new ObjectInputStream(fis);
                        result.value = is.readObject();

                        is.close();
                    } finally {
                        fis.close();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, true);

        return result.value;
    }

    /**
     * A null value only deletes the key's file. Otherwise the old file is removed before the
     * object is serialized into a new file at the same path.
     */
    public void setDiskObject(final String key, Object object) {
        final Object value = object;
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                if (value != null) {
                    removeDiskObject(key);
                    mExistingKeysOnDisk.remove(key);

                    try {
                        FileOutputStream fos = Files.getOutputStream(getFilePath(key));
                        try {
                            ObjectOutputStream os = new ObjectOutputStream(fos);
                            os.writeObject(value);
                            os.close();
                        } finally {
                            fos.close();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                else {
                    removeDiskObject(key);
                    mExistingKeysOnDisk.remove(key);
                }
            }
        }, false);
    }

    /**
     * Deletes only when diskObjectExists reports the key, then drops the key from the known-key
     * set.
     */
    public void removeDiskObject(final String key) {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                if (diskObjectExists(key)) {
                    try {
                        (new File(getFilePath(key))).delete();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    mExistingKeysOnDisk.remove(key);
                }
            }
        }, false);
    }

    /**
     * Deletes only regular files directly in mPath; subdirectories are left alone.
     */
    public void removeAllDiskObjects() {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                for (File file : (new File(mPath)).listFiles()) {
                    if (!file.isDirectory()) {
                        try {
                            file.delete();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                mExistingKeysOnDisk.clear();
            }
        }, false);

    }

    /**
     * Answers from the known-key set first and falls back to checking the file, caching a positive
     * result. The holder starts as false, and errors also give false.
     */
    public boolean diskObjectExists(String key) {
        final ValueHolder result = new ValueHolder();
        result.value = false;
        final String fileKey = key;
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mExistingKeysOnDisk.contains(fileKey)) {
                        result.value = true;
                    } else {
                        File storeData = new File(getFilePath(fileKey));
                        if (storeData.exists()) {
                            mExistingKeysOnDisk.add(fileKey);
                            result.value = true;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    result.value = false;
                }
            }
        }, true);

        return (boolean) result.value;
    }

    /**
     * The file name has no extension. For a key without a listed extension, getURL points at this
     * same file, so URL-able data and the serialized object share it.
     */
    public String getFilePath(String key) {
        return mPath + '/' + getHashWithKey(key);
    }

    /*
     * helpers
     */
    public String getHashWithKey(String key) {
        String result = (String) sHashes.get(key);
        if (result == null) {
            result = MD5.encode(key);
            sHashes.put(key, result);
        }
        return result;
    }


    /*
     * url helpers
     */
    public String getURL(String key) {
        if (key != null) {
            String ext = "";
            String lckey = key.toLowerCase();
            for (String extension : sExtensions) {
                if (lckey.endsWith(extension)) {
                    ext = extension;
                    break;
                }
            }

            return Uri.fromFile(new File(getFilePath(key) + ext)).toString();
        }
        else
            return null;
    }

    // url methods can clear the disk cache
    public void setURLableData(String key, InputStream stream) {
        // Writes on the calling thread rather than through the TaskManager. It copies byte by byte
        // through a BufferedOutputStream and always closes the input stream. A null stream only
        // removes existing data.
        createDiskPathIfNeeded();

        if (stream != null) {
            removeURLableData(key);

            try {
                try {
                    // The file path is recovered by parsing the URI that getURL builds, so the
                    // key's extension is included.
                    FileOutputStream fstream = new FileOutputStream(Uri.parse(getURL(key)).getPath());
                    try {
                        BufferedOutputStream out = new BufferedOutputStream(fstream);

                        int data;
                        while ((data = stream.read()) != -1) {
                            out.write(data);
                        }

                        out.close();
                    } finally {
                        fstream.close();
                    }
                } finally {
                    stream.close();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        else {
            removeURLableData(key);
        }
    }

    public void removeURLableData(String key) {
        // Checks existence through the TaskManager, then deletes on the calling thread.
        if (URLableDataExists(key)) {
            try {
                (new File(Uri.parse(getURL(key)).getPath())).delete();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the file is absent or the path cannot be resolved.
     */
    public boolean URLableDataExists(final String key) {
        final ValueHolder result = new ValueHolder();
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                try {
                    File storeData = new File(Uri.parse(getURL(key)).getPath());
                    result.value = storeData.exists();
                } catch (Throwable e) {
                    e.printStackTrace();
                    result.value = false;
                }
            }
        }, true);

        return (boolean)result.value;
    }

    /**
     * Checks memory first and falls back to disk. A disk hit is returned without being copied into
     * memory.
     */
    public Object get(String key) {
        Object result = null;
        if (mUseMemory) {
            result = getMemoryObject(key);
            if (result != null)
                return result;
        }

        if (mUseDisk)
            result = getDiskObject(key);

        return result;
    }

    /**
     * Writes to each enabled tier. On disk, a null value deletes the stored file.
     */
    public void put(String key, Object value) {
        if (mUseMemory)
            setMemoryObject(key, value);
        if (mUseDisk)
            setDiskObject(key, value);
    }

    public void remove(String key) {
        if (mUseMemory)
            removeMemoryObject(key);

        if (mUseDisk)
            removeDiskObject(key);
    }

    /**
     * Memory is checked before disk, so a memory hit skips the disk task.
     */
    public boolean containsKey(String key) {
        return (mUseMemory && memoryObjectExists(key)) || (mUseDisk && diskObjectExists(key));
    }

    public void clear() {
        if (mUseMemory)
            removeAllMemoryObjects();
        if (mUseDisk)
            removeAllDiskObjects();
    }

    public Context getContext() {
        return ML451Activity.getCurrent();
    }

    /**
     * Looked up by name on each call, so all stores share the same "mlkeyedstore" manager.
     */
    public TaskManager getTaskManager() {
        return TaskManager.byName("mlkeyedstore");
    }
}
