/*
 * Drives one issue from ticket request to installed content. start clears the destination folder,
 * marks the library issue as Downloading and asks TicketCreateOperation for a ticket. For a normal
 * issue, the ticket's mid is appended to the download base URL, and DownloadOperation writes the
 * archive to the destination path plus ".complete" while forwarding progress. finishDownload
 * checks that the archive exists and is large enough, and CompleteUnpackOperation then unpacks it
 * into the destination with status Installing. An optional PostInstallTask runs before success is
 * reported. The failure branches end in triggerError.
 */
package com.evdarix.kioskcore.operation.issue;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue.ContentStatus;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.download.DownloadOperation;
import com.evdarix.kioskcore.operation.ticket.TicketCreateOperation;
import com.evdarix.kioskcore.operation.unpacking.CompleteUnpackOperation;
import com.evdarix.kioskcore.utils.KioskCoreUtils;

import java.io.File;
import java.util.Map;

/**
 * The operation class allowing to download an issue.
 */
public class IssueDownloadOperation extends DefaultAPIOperation {

    /**
     * Callback used for asynchronous PostInstallTask execution.
     */
    public interface PostInstallTaskCallback {
        public void onSuccess(Map<String, Object> result);
        public void onError(Map<String, Object> error);
    }

    // Task performed after issue installation.
    public interface PostInstallTask {

        /**
         * Run the post-install task.
         * @param cb Callback.
         */
        void run(PostInstallTaskCallback cb);
    }

    /* Attributes. */
    private String mIssueMid;
    private String mFormat;
    private String mDestinationPath;
    /**
     * Only setDestinationPath assigns this, always as the destination path with ".complete"
     * appended, so the archive sits beside the destination folder and not inside it.
     */
    private String mArchivePath;
    private String mDownloadURL;
    /**
     * Base URL joined with the ticket mid by downloadIssueWithTicket, then read by startDownload.
     */
    private String mGeneratedDownloadURL;
    private int mLifetime;
    /**
     * Values of 1 or less turn off the minimum-size check in finishDownload, so the zero default
     * accepts any existing archive.
     */
    private long mExpectedFileSize;
    private boolean mShouldLoadDecryptionKey;
    private boolean mIsPreview;
    /**
     * finishInstallation consumes this once and clears it before running it, so the task is not
     * repeated if installation finishes again on the same instance.
     */
    private PostInstallTask mPostInstallTask;

    /* An inner operation. */
    private DownloadOperation mDownloadOperation;

    public PostInstallTask getPostInstallTask() {
        return mPostInstallTask;
    }

    public void setPostInstallTask(PostInstallTask mPostInstallTask) {
        this.mPostInstallTask = mPostInstallTask;
    }

    public IssueDownloadOperation(Context context) {
        this(context, null);
    }

    public IssueDownloadOperation(Context context, OperationCallback cb) {
        super(context, cb);
        // The default base URL is the first platform download URL, and setDownloadURL can replace
        // it before start. An empty list makes get(0) throw here, in the constructor.
        mDownloadURL = KioskCoreContext.defaultContext()
                .getPlatformDownloadURLs().get(0);
        mShouldLoadDecryptionKey = false;
        mIsPreview = false;
    }

    /**
     * Start the operation.
     */
    @Override
    public void start() {
        // A cancel before start still produces a callback, as an error, so callers are not left
        // waiting.
        if (isCancelled()) {
            this.triggerError("Operation was cancelled before even being started.");
            return;
        }

        setStatus(ContentStatus.Downloading);
        // Runs before any network call, so setDestinationPath must already have been called; with
        // a null path, new File(null) throws NullPointerException.
        cleanupDestinationPath();

        if (mIsPreview) {
            this.createTicketForPreview();
        } else {
            this.createTicket();
        }
    }

    /**
     * Preview downloads never touch library status. Otherwise a missing mid, library or issue only
     * logs a warning, so a status update cannot abort the operation.
     */
    private void setStatus(ContentStatus status) {
        if (!mIsPreview) {
            if( mIssueMid != null && Library.getInstance() != null
                    && Library.getInstance().getIssueForMID(mIssueMid) != null ) {
                Library.getInstance().getIssueForMID(mIssueMid).setContentStatus(status);
            } else {
                Log.w("MLKC", "IssueDownloadOperation: setStatus issue Mid null");
            }
        }
    }

    private ContentStatus getStatus() {
        return (!mIsPreview ? Library.getInstance().getIssueForMID(mIssueMid).getContentStatus() : null);
    }

    private void createTicketForPreview() {
    }

    private void createTicket() {
        // The ticket request carries this operation's credentials, members, format, issue mid and
        // lifetime. Its result must contain value.mid for the download to continue.
        TicketCreateOperation tco = new TicketCreateOperation(this.getContext());

        tco.setAuth(this.getAuth());
        tco.setPointOfSale(this.getPointOfSale());
        tco.setDeviceID(this.getDeviceID());
        tco.setMembers(this.getMembers());
        tco.setMainMember(this.getMainMember());
        tco.setFormat(this.getFormat());
        tco.setIssueMid(this.getIssueMid());
        tco.setLifetime(this.getLifetime());
        tco.setCallback(new BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation op,
                    Map<String, Object> infos) {

                // (1) Extract the ticket's MID.
                if (infos.get("value") instanceof Map
                        && ((Map<String, Object>) infos.get("value")).get("mid") != null) {
                } else {
                    // Reached when value is not a map or has no mid key; no directory is created
                    // and no download starts.
                    triggerError("unknown",
                            "Ticket MID does not exist in result's dictionary.");
                    return;
                }

                // (2) Create the destination path.
                if (KioskCoreUtils.createDirectoryAtPath(getDestinationPath())) {
                    if (mShouldLoadDecryptionKey) {
                        downloadKeyWithTicket((String) ((Map<String, Object>) infos
                                .get("value")).get("mid"));
                    } else {
                        // The ticket mid becomes the final segment of the download URL.
                        downloadIssueWithTicket((String) ((Map<String, Object>) infos
                                .get("value")).get("mid"));
                    }
                } else {
                    triggerError("unknown", "Can't create directory for download: " + mDestinationPath);
                }
            }

            @Override
            public void onOperationFailed(DefaultOperation op,
                    Map<String, Object> errorInfos) {
                triggerError(errorInfos);
            }
        });

        tco.start();
    }

    private void downloadKeyWithTicket(String mid) {
    }

    /**
     * Download the issue using the received ticket MID.
     * 
     * @param mid
     *            Ticket MID.
     */
    private void downloadIssueWithTicket(String mid) {
        // No separator is inserted: with base "dl/" and mid "T42" the URL is "dl/T42", so the base
        // has to supply any trailing slash.
        String downloadURL = mDownloadURL + mid;
        Log.i("MLKC","Download URL: "+downloadURL);
        if (KioskCoreUtils.createDirectoryAtPath(getDestinationPath())) {
            mGeneratedDownloadURL = downloadURL;
            startDownload();
        } else {
            this.triggerError("unknown", "Unable to create directory at path " + getDestinationPath());
        }
    }

    /*
     * Starts the download operation.
     */
    private void startDownload() {
        mDownloadOperation = new DownloadOperation(getContext());
        mDownloadOperation.setDownloadURL(mGeneratedDownloadURL);
        // Because the archive lives outside the destination folder, cleanupDestinationPath at
        // start leaves it alone, and unpacking reads it from there.
        mDownloadOperation.setDestinationPath(mArchivePath);

        mDownloadOperation.setCallback(new OperationCallback() {

            @Override
            public void onOperationSuccess(DefaultOperation op,
                    Map<String, Object> result) {
                finishDownload();
            }

            @Override
            public void onOperationFailed(DefaultOperation op,
                    Map<String, Object> errorInfos) {
                // After cancel, any inner failure is reported with a fixed cancellation message
                // instead of the inner error details.
                if (IssueDownloadOperation.this.isCancelled()) {
                    triggerError("unknown", "The download has been cancelled.");
                } else {
                    triggerError(errorInfos);
                }
            }

            @Override
            public void onOperationProgress(DefaultOperation op, long loaded,
                    long total) {
                // Progress values pass through unchanged, in the units DownloadOperation reports.
                IssueDownloadOperation.this.triggerProgress(loaded, total);
            }
        });

        mDownloadOperation.start();
    }

    /*
     * Getters / Setters.
     */

    public String getIssueMid() {
        return mIssueMid;
    }

    public void setIssueMid(String issueMid) {
        mIssueMid = issueMid;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public String getDestinationPath() {
        return mDestinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        mDestinationPath = destinationPath;
        // For example, "issues/42" gives the archive path "issues/42.complete"; a null argument
        // gives "null.complete".
        mArchivePath = destinationPath + ".complete";
    }

    public String getDownloadURL() {
        return mDownloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        mDownloadURL = downloadURL;
    }

    public int getLifetime() {
        return mLifetime;
    }

    public void setLifetime(int lifetime) {
        mLifetime = lifetime;
    }

    public String getArchivePath() {
        return mArchivePath;
    }

    public long getExpectedFileSize() {
        return mExpectedFileSize;
    }

    public void setExpectedFileSize(long expectedFileSize) {
        mExpectedFileSize = expectedFileSize;
    }

    /*
     * Private helpers.
     */

    private void cleanupDestinationPath() {
        // Deletes the whole destination tree when it exists and does nothing when it is missing.
        File dest = new File(mDestinationPath);
        if (dest.exists()) {
            KioskCoreUtils.deleteRecursive(dest);
        }
    }

    private void cleanupArchivePath() {
        File archive = new File(mArchivePath);
        if (archive.exists()) {
            KioskCoreUtils.deleteRecursive(archive);
        }
    }

    /**
     * Called after download finished. Check the file size and unpack the issue.
     */
    private void finishDownload() {
        File source = new File(mArchivePath);
        if (!source.exists()
                || (source.length() < mExpectedFileSize && mExpectedFileSize > 1)) {
            Log.e("451", "EXISTS=" + source.exists());
            if (source.exists()) {
                Log.e("451", "SIZE=" + source.length());
            }
            Log.e("451", "EXPECTED=" + mExpectedFileSize);

            // Removes the short archive so a retry does not reuse partial data.
            source.delete();
            this.triggerError("unknown", "File size is invalid. Error when downloading file: "
                            + mDestinationPath);
        } else {
            unpackIssue(mArchivePath, mDestinationPath);
        }
    }

    /**
     * Unpack the downloaded issue.
     * 
     * @param sourcePath
     *            Path of the archive of the downloaded issue.
     * @param destinationPath
     *            Real path where issue's file should be placed.
     */
    private void unpackIssue(String sourcePath, String destinationPath) {
        if (KioskCoreUtils.createDirectoryAtPath(destinationPath)) {
            // Installing is set only after the destination directory exists; if creating it fails,
            // status goes straight to Paused with no cleanup.
            setStatus(ContentStatus.Installing);
            CompleteUnpackOperation cup = new CompleteUnpackOperation(
                    IssueDownloadOperation.this.getContext());

            // These getters return the same paths finishDownload passed in as arguments.
            cup.setArchivePath(getArchivePath());
            cup.setDestinationPath(getDestinationPath());
            cup.setIssueMID(getIssueMid());
            cup.setIssueFormat(getFormat());
            cup.setCallback(new BaseOperationCallback() {

                @Override
                public void onOperationSuccess(DefaultOperation op,
                        Map<String, Object> infos) {
                    finishInstallation(infos);
                }

                @Override
                public void onOperationFailed(DefaultOperation op,
                        Map<String, Object> errorInfos) {

                    Log.e("MLKC", "Problem when unpacking: " + errorInfos);

                    // Both the partial unpack and the archive are deleted, so the next attempt
                    // must download again.
                    cleanupDestinationPath();
                    cleanupArchivePath();

                    setStatus(ContentStatus.Paused);
                    triggerError(errorInfos);
                }
            });
            cup.start();
        } else {
            setStatus(ContentStatus.Paused);
            this.triggerError("unknown", "Can't create directory for unpack: " + destinationPath);
        }
    }

    /**
     * Called after unpacking finished successfully. Run post installation
     * task, if any.
     * @param unpackInfos success infos from unpacking operation.
     */
    private void finishInstallation(final Map<String, Object> unpackInfos) {
        final IssueDownloadOperation that = this;

        // Check if there's a post-installation task to do.
        if (mPostInstallTask != null) {
            PostInstallTask task = mPostInstallTask;
            // The field is cleared before the task runs, so a later finishInstallation takes the
            // direct branch.
            mPostInstallTask = null;

            // Run the post-installation task.
            task.run(new PostInstallTaskCallback() {
                @Override
                public void onSuccess(Map<String, Object> infos) {
                    // Available and success are reported only once the task succeeds. On task
                    // error the unpacked files stay in place and the status becomes Paused.
                    that.setStatus(ContentStatus.Available);
                    that.triggerSuccess(unpackInfos);
                }

                @Override
                public void onError(Map<String, Object> infos) {
                    that.setStatus(ContentStatus.Paused);
                    that.triggerError(infos);
                }
            });
        } else {
            this.setStatus(ContentStatus.Available);
            this.triggerSuccess(unpackInfos);
        }
    }

    @Override
    public void cancel() {
        // The base cancel runs first, so if the inner download then reports failure, its callback
        // sees isCancelled() and sends the cancellation message.
        super.cancel();

        if (mDownloadOperation != null) {
            mDownloadOperation.cancel();
        }
    }
}
