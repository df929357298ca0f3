/*
 * Queues the unpacking on the named task manager so that start returns at once, then, on that
 * task, builds a CompleteArchive from the foundation context and the archive path and unpacks it.
 * A null release from unpackTo is reported as an "unknown" error and leaves the archive file in
 * place. Any throwable goes to triggerError, so no failure escapes the task.
 */
package com.evdarix.kioskcore.operation.unpacking;

import android.content.Context;

import com.evdarix.foundation.CompleteArchive;
import com.evdarix.foundation.Release;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.utils.TaskManager;
import com.evdarix.ml451.core.additions.Maps;

import java.io.File;

/**
 * Unpacks a downloaded issue archive (gzip-compressed tar, the ".complete" file) into the issue's
 * content folder through CompleteArchive, on the "unpack" task manager. The archive is deleted once
 * it is unpacked.
 */
public class CompleteUnpackOperation extends DefaultOperation {

    private String mArchivePath;
    private String mDestinationPath;
    private String mIssueMID;
    private String mIssueFormat;

    public CompleteUnpackOperation(Context context) {
        this(context, null);
    }

    public CompleteUnpackOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        // All four setters must run before start; the task reads the fields when it runs, not when
        // it is queued.
        TaskManager.byName("unpack").add(new Runnable() {
            @Override
            public void run() {
                unpack();
            }
        }, false);
    }

    private void unpack() {
        try {
            CompleteArchive archive = new CompleteArchive(KioskCoreContext.defaultContext().getFoundationContext(), mArchivePath);
            Release release = archive.unpackTo(mDestinationPath);
            if (release == null) {
                triggerError("unknown", "Unpacking was stopped: " + mArchivePath);
                return;
            }
            // The result of delete is ignored, so an archive that cannot be deleted still ends in
            // success.
            new File(mArchivePath).delete();
            // The issue mid and format are returned exactly as they were set, together with the
            // destination path.
            triggerSuccess(Maps.<String, Object>asMap("path", mDestinationPath, "issue", mIssueMID, "format", mIssueFormat));
        } catch (Throwable e) {
            triggerError(e);
        }
    }

    public void setArchivePath(String archivePath) { mArchivePath = archivePath; }
    public void setDestinationPath(String destinationPath) { mDestinationPath = destinationPath; }
    public void setIssueMID(String mid) { mIssueMID = mid; }
    public void setIssueFormat(String format) { mIssueFormat = format; }
}
