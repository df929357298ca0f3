/*
 * Deletes a path together with the sibling files named by appending ".complete" and
 * ".complete.tmp", then reports through the base class triggers. Success carries the path, and
 * failure carries an "unknown" code. setDestinationPath must be called before start.
 */
package com.evdarix.kioskcore.apirequest;

import android.content.Context;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.ml451.core.additions.Maps;

import java.io.File;

/**
 * Deletes an issue's downloaded content: its content folder, and the archive and partial download
 * kept next to it.
 */
public class ContentRemoveOperation extends DefaultOperation {

    private String mDestinationPath;

    public ContentRemoveOperation(Context context) {
        this(context, null);
    }

    public ContentRemoveOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        // start needs a destination path: with none set, new File(null) throws
        // NullPointerException before any callback is triggered.
        for (String path : new String[]{mDestinationPath, mDestinationPath + ".complete", mDestinationPath + ".complete.tmp"}) {
            File file = new File(path);
            if (file.exists()) {
                KioskCoreUtils.deleteRecursive(file);
            }
        }
        // Only the main path is checked afterwards, so a leftover ".complete" file does not turn
        // the result into an error.
        if (new File(mDestinationPath).exists()) {
            triggerError("unknown", "Unable to remove " + mDestinationPath);
        } else {
            triggerSuccess(Maps.<String, Object>asMap("path", mDestinationPath));
        }
    }

    public void setDestinationPath(String destinationPath) { mDestinationPath = destinationPath; }
}
