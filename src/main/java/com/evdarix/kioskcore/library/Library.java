/*
 * Keeps a process-wide list of LibraryIssue entries, unique by MID, saved as JSON in the app's
 * external files folder and announced to observers on each change. getInstance lazily loads it
 * under sLock, trying the main file, then the backup, then starting empty, and resumes interrupted
 * downloads of loaded issues. addIssue and removeIssue change the list under sLock, then save and
 * notify both java.util.Observable observers and the KioskCoreContext listener. Each save moves
 * the previous file to a backup before writing, so one earlier state survives a failed write.
 */
package com.evdarix.kioskcore.library;

import android.os.Environment;
import android.util.Log;

import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.IOUtils;

public class Library extends Observable implements Serializable {

    //
    // serialization
    //

    private static final long serialVersionUID = (long) 1;

    //

    private List<LibraryIssue> mIssues = Collections.synchronizedList(new ArrayList<LibraryIssue>());

    /**
     * Singleton set by getInstance; null until the first call has loaded or created it.
     */
    private static transient Library sInstance ;

    /**
     * Rebuilds a library from the map toSerializedMap writes; a missing "issues" key gives an
     * empty library instead of an error.
     */
    protected static Library fromSerializedMap(Map<String,Object> map) {
        Library library = new Library() ;

        List<Map<String,Object>> listOfSerializedIssues = (List<Map<String,Object>>)map.get("issues") ;
        if(listOfSerializedIssues !=null) {
            for (Map<String, Object> serializedIssue : listOfSerializedIssues) {
                library.mIssues.add(LibraryIssue.fromSerializedMap(serializedIssue));
            }
        }
        return library;
    }

    protected Map<String,Object> toSerializedMap() {
        Map<String,Object> map = new HashMap<String,Object>() ;

        List<Map<String,Object>> listOfSerializedIssues = new ArrayList<Map<String,Object>>() ;
        // Holding the synchronized list's own monitor blocks its add and remove calls for the
        // whole loop.
        synchronized (mIssues) {
            for(LibraryIssue issue : this.mIssues){
                listOfSerializedIssues.add(issue.toSerializedMap());
            }
        }
        map.put("issues",listOfSerializedIssues);
        return map ;
    }

    //
    // getters
    //

    public List<LibraryIssue> getIssues(){
        // Returns the live shared list, not a copy, so callers see later changes and their changes
        // reach the library.
        return this.mIssues ;
    }

    //
    // factory methods
    //

    private static final Object sLock = new Object();

    /**
     * Volatile so the lock-free fast path sees true only after sInstance and its resume loop are
     * complete; until then each caller goes through sLock.
     */
    private static volatile boolean sReady = false;

    public static Library getInstance() {
        Library result = null;
        if (sReady && sInstance != null) {
            result = sInstance;
        } else {
            synchronized (sLock) {
                // Double check that cache was not already created
                if (sInstance == null) {
                    // Null here means storage is not mounted or neither file parsed; an empty
                    // library is used instead.
                    sInstance = Library.loadLibraryFromDisk();
                    if (sInstance == null) {
                        sInstance = new Library();
                    } else {
                        // means that library has been loaded from disk, resume all stopped downloads.
                        for(LibraryIssue li:sInstance.getIssues()){
                            // Re-entry from here on the same thread reacquires sLock, which Java
                            // monitors allow, finds sInstance already set and returns it without
                            // loading again.
                            li.resumeIfNeeded();
                        }
                    }
                    // Only here: resumeIfNeeded reenters getInstance on this thread.
                    sReady = true;
                }
                result = sInstance;
            }
        }
        return result ;
    }

    //
    // public
    //

    public LibraryIssue getIssueForMID(String mid){
        LibraryIssue result = null ;
        // Holds sLock so a lookup never overlaps addIssue, removeIssue or the status sweep; gives
        // the first issue whose MID equals mid, or null.
        synchronized (sLock) {
            for (LibraryIssue issue : mIssues) {
                if (issue.getMID().equals(mid)) {
                    result = issue ;
                    break;
                }
            }
        }
        return result ;
    }

    public LibraryIssue addIssue(LibraryIssue libraryIssue) {
        synchronized(sLock) {
            LibraryIssue existingLibraryIssue = getIssueForMID(libraryIssue.getMID());
            // A duplicate MID is not added: the stored instance comes back and nothing is saved or
            // announced.
            if (existingLibraryIssue != null) {
                // nop, already in
                return existingLibraryIssue ;
            } else {
                mIssues.add(libraryIssue);
            }
        }
        // Saving and notifying run after sLock is released, so observers are called without it
        // held.
        libraryDidChange();
        return libraryIssue ;
    }

    public void removeIssue(LibraryIssue libraryIssue) {
        synchronized (sLock) {
            // Iterates a snapshot so removing from mIssues inside the loop cannot throw
            // ConcurrentModificationException; all entries with that MID go.
            List<LibraryIssue> currentIssueList = new ArrayList<LibraryIssue>(mIssues);
            for (LibraryIssue issue : currentIssueList) {
                if (issue.getMID().equals(libraryIssue.getMID())) {
                    mIssues.remove(issue);
                }
            }
        }
        // Runs even when nothing matched, deleting assets, saving and notifying anyway.
        libraryIssue.removeDownloadedAssets();
        libraryDidChange();
    }

    //
    // DISK OPERATIONS
    //

    public static Library loadLibraryFromDisk() {

        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Read-only media still counts, since loading only reads.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
        }
        if (!externalStorageAvailable) {
            return null;
        }

        Map<String,Object> libraryMap = null ;

        FileInputStream fileInputStream = null;
        try {
            // Any failure here, whether the file is absent, unparsable or not a map, falls through
            // to the backup copy.
            fileInputStream = new FileInputStream(Library.getPersistentFilePath());
            libraryMap = (Map<String,Object>) JSON.decode(fileInputStream);
            return fromSerializedMap(libraryMap);
        } catch (Throwable e) {
            // Closed before the variable is reused, leaving only the backup stream for the finally
            // block.
            IOUtils.closeQuietly(fileInputStream);
            fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(Library.getPreviousPersistentFilePath());
                libraryMap = (Map<String,Object>) JSON.decode(fileInputStream);
                return fromSerializedMap(libraryMap);
            } catch (Throwable e1) {
                Log.w("MLKC", "Not library file found.");
            }
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }

        return null;
    }

    public Boolean saveLibraryOnDisk() {

        // On a first save the main file is missing, so an empty one is created and the method
        // recurses; that pass moves the empty file into the backup slot before writing.
        if (hasExternalStoragePrivateFile()) {
            try {
                try {
                    // Order matters: drop the old backup, rename the current file to backup, then
                    // write anew, so a failed write leaves the last good save as backup.
                    File previousFile = new File(getPreviousPersistentFilePath());
                    if (previousFile.exists()) {
                        previousFile.delete();
                    }

                    File currentFile = new File(getPersistentFilePath());
                    if (currentFile.exists()) {
                        currentFile.renameTo(new File(getPreviousPersistentFilePath()));
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(getPersistentFilePath(), false);

                    Map<String,Object> jsonMap = this.toSerializedMap() ;

                    try {
                        JSON.encode(jsonMap, fileOutputStream);
                        fileOutputStream.close();
                        // The only path that returns true; every failure ends in false.
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(fileOutputStream);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            File libraryFile = new File(getPersistentFilePath());
            try {
                libraryFile.createNewFile();
                // try to save again
                return saveLibraryOnDisk();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static String getPersistentFilePath() {
        // Requires KioskCoreContext.defaultContext() to be set with a Context; the file lives in
        // the app-specific external files folder.
        return KioskCoreContext.defaultContext().getContext().getExternalFilesDir(null) + "/library.data";
    }

    public static String getPreviousPersistentFilePath() {
        return KioskCoreContext.defaultContext().getContext().getExternalFilesDir(null) + "/library.backup.data";
    }

    public boolean hasExternalStoragePrivateFile() {
        File file = new File(getPersistentFilePath());
        if (file.exists()) {
            return true ;
        } else {
            return false ;
        }
    }

    //
    // protected
    //

    protected void removeIssuesOutOfLimitation() {
        // can be redefined by child class;
    }

    public void managedDownloadIssueContentStatus() {
        synchronized(sLock){
            for(LibraryIssue libraryIssue:this.mIssues){
                // The three checks run in turn on each issue, so a status set by one is seen by
                // the next; Paused matches none of them.
                if (libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                    libraryIssue.setContentStatus(LibraryIssue.ContentStatus.Paused);
                }
                if (libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Downloading) {
                    libraryIssue.stopDownload();
                }
                if (libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Installing) {
                    libraryIssue.setContentStatus(LibraryIssue.ContentStatus.Paused);
                }
            }
        }

        // should save now before library will save itself after each issue state change
        saveLibraryOnDisk();
    }

    //
    // state machine and protected
    //

    private void libraryDidChange() {
        saveLibraryOnDisk();
        stateChanged();
    }

    protected void stateChanged() {
        // Observable skips notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers();
        if (KioskCoreContext.defaultContext().getListener() != null) {
            KioskCoreContext.defaultContext().getListener().onLibraryChanged(this);
        }
    }

}
