/*
 * Tracks one downloadable issue of the library, built either from server issue data or from a map
 * saved to disk, and rebuilt from that map by fromSerializedMap. startDownload checks the current
 * status, picks a release format and queues an IssueDownloadOperation; when no release list is
 * known it first fetches the issue's releases. Progress, success and failure callbacks update the
 * status and progress fields, retry through the context's platform URL list, and notify both the
 * Observable observers and the context listener. Each status change stamps a time and saves the
 * library, except for previews. Read-only helpers open the downloaded release's manifest to reach
 * its first product.
 */
package com.evdarix.kioskcore.library;

import android.content.Context;
import android.util.Log;

import com.evdarix.foundation.Product;
import com.evdarix.foundation.Release;
import com.evdarix.kioskcore.apirequest.ContentRemoveOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.issue.IssueDownloadOperation;
import com.evdarix.kioskcore.operation.issue.IssueRetrieveOperation;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.kioskcore.utils.TaskManager;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Represent an issue in the context of the Library.
 */
public class LibraryIssue extends Observable {

    private String mMid;
    private String mProductIdentifier;
    private Map<String, Object> mRawIssueData;
    private ContentStatus mContentStatus;
    private long mTimeStartDownload;
    private long mTimeStartUnpack;
    private float mDownloadProgress;
    /**
     * Transient and not written by toSerializedMap, so a reloaded issue never has an operation;
     * non-null only while a download is queued or running.
     */
    private transient IssueDownloadOperation mIssueDownloadOperation;
    /**
     * Index into the context's platform download URL list used by retryDownload; 0 means the first
     * attempt, which uses no explicit URL.
     */
    private int mAttempt;
    private boolean mIsPreview;
    private String mReleaseFormat;

    public Context getContext() {
        return KioskCoreContext.defaultContext().getContext();
    }

    public String getMID() {
        return mMid;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    public Map<String, Object> getRawIssueData() {
        return mRawIssueData;
    }

    public ContentStatus getContentStatus() {
        return mContentStatus;
    }

    public float getDownloadProgress() {
        return mDownloadProgress;
    }

    public IssueDownloadOperation getDownloadOperation() {
        return mIssueDownloadOperation;
    }

    /**
     * Reverses toSerializedMap. A missing, "none" or unrecognised status string leaves the status
     * at None, and absent start times stay 0.
     */
    public static LibraryIssue fromSerializedMap(Map<String, Object> data) {
        LibraryIssue issue = new LibraryIssue();
        issue.mMid = (String) data.get("mid");
        issue.mProductIdentifier = (String) data.get("product_id");
        issue.mRawIssueData = (Map<String, Object>) data.get("raw");
        issue.mContentStatus = ContentStatus.None;
        String sStatus = (String) data.get("status");
        if ("available".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Available;
        } else if ("downloadable".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Downloadable;
        } else if ("downloading".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Downloading;
        } else if ("installable".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Installable;
        } else if ("installing".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Installing;
        } else if ("paused".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Paused;
        } else if ("queued".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Queued;
        } else if ("purchasing".equals(sStatus)) {
            issue.mContentStatus = ContentStatus.Purchasing;
        }
        issue.mDownloadProgress = Numbers.asFloat(data.get("progress"));
        issue.mAttempt = Numbers.asInt(data.get("attempt"));
        issue.mIsPreview = Booleans.asBoolean(data.get("is_preview"));

        // toSerializedMap leaves these keys out when the time is 0, so a missing key means no
        // start time was recorded.
        if (data.get("start_download") != null) {
            issue.mTimeStartDownload = ((Number) data.get("start_download")).longValue();
        }

        if (data.get("start_unpack") != null) {
            issue.mTimeStartUnpack = ((Number) data.get("start_unpack")).longValue();
        }

        issue.mReleaseFormat = (String) data.get("format");

        // Maps saved without a "format" key get one here: the first release format in the raw
        // data, or else the context's default format.
        if (issue.mReleaseFormat == null) {
            issue.mReleaseFormat = issue.getIssueDownloadFormat(null);
        }

        return issue;
    }

    /**
     * The status is written as the same lowercase strings that fromSerializedMap reads, so the two
     * round-trip.
     */
    protected Map<String, Object> toSerializedMap() {
        Map<String, Object> data = new HashMap<>();

        data.put("mid", mMid);
        data.put("product_id", mProductIdentifier);
        data.put("raw", mRawIssueData);
        data.put("format", mReleaseFormat);

        if (mContentStatus == ContentStatus.Available) {
            data.put("status", "available");
        } else if (mContentStatus == ContentStatus.Downloadable) {
            data.put("status", "downloadable");
        } else if (mContentStatus == ContentStatus.Downloading) {
            data.put("status", "downloading");
        } else if (mContentStatus == ContentStatus.Installable) {
            data.put("status", "installable");
        } else if (mContentStatus == ContentStatus.Installing) {
            data.put("status", "installing");
        } else if (mContentStatus == ContentStatus.Paused) {
            data.put("status", "paused");
        } else if (mContentStatus == ContentStatus.Purchasing) {
            data.put("status", "purchasing");
        } else if (mContentStatus == ContentStatus.Queued) {
            data.put("status", "queued");
        } else {
            data.put("status", "none");
        }

        data.put("progress", mDownloadProgress);
        data.put("attempt", mAttempt);
        data.put("is_preview", mIsPreview);

        if (mTimeStartDownload != 0) {
            data.put("start_download", mTimeStartDownload);
        }

        if (mTimeStartUnpack != 0) {
            data.put("start_unpack", mTimeStartUnpack);
        }

        return data;
    }

    /**
     * Used only by fromSerializedMap, which fills every field itself.
     */
    private LibraryIssue() {

    }

    public LibraryIssue(Map<String, Object> rawIssueData) {
        mContentStatus = ContentStatus.None;
        mDownloadProgress = 0.0F;
        mAttempt = 0;
        mIsPreview = false;

        mRawIssueData = rawIssueData;

        mMid = (String) rawIssueData.get("mid");

        // Only the first entry of "product_ids" is kept; without that key the product identifier
        // stays null.
        if (rawIssueData.get("product_ids") != null) {
            List<String> product_ids = (List<String>) rawIssueData.get("product_ids");
            mProductIdentifier = product_ids.get(0);
        }

        if (Booleans.asBoolean(rawIssueData.get("is_preview"))) {
            mIsPreview = true;
        }

        mTimeStartDownload = 0;
        mTimeStartUnpack = 0;

        mReleaseFormat = getIssueDownloadFormat(null);
    }

    /**
     * Leaves the raw data and the release format null, so a later startDownload fetches the
     * releases before it downloads.
     */
    public LibraryIssue(String issueMID, String productIdentifier) {
        mContentStatus = ContentStatus.None;
        mDownloadProgress = 0.0F;
        mMid = issueMID;
        mProductIdentifier = productIdentifier;
        mTimeStartDownload = 0;
        mTimeStartUnpack = 0;
    }

    public void setContentStatus(ContentStatus contentStatus) {
        // Locking on the issue lets status changes from callbacks and callers run one at a time;
        // the listener call and the library save also run under this lock.
        synchronized (this) {
            // Setting the same status again does nothing: no new time stamp, no notifications and
            // no save.
            if (mContentStatus != contentStatus) {
                mContentStatus = contentStatus;

                if (contentStatus == ContentStatus.Downloading
                        || contentStatus == ContentStatus.Queued) {
                    // Queued and Downloading both reset the download start time, so moving from
                    // Queued to Downloading stamps it a second time.
                    mTimeStartDownload = (new Date()).getTime();
                } else if (contentStatus == ContentStatus.Installing) {
                    mTimeStartUnpack = (new Date()).getTime();
                }

                Log.i("MLKC", "Set status: " + mContentStatus + " for issue: " + mMid);

                stateChanged();

                // call listener method onIssueStatusChanged()
                if (KioskCoreContext.defaultContext().getListener() != null) {
                    KioskCoreContext.defaultContext().getListener().onIssueStatusChanged(mMid);
                }

                // Preview issues change status in memory only and never trigger a save of the
                // library.
                if (!mIsPreview) {
                    Library.getInstance().saveLibraryOnDisk();
                }
            }
        }
    }

    public String getContentPath() {
        // For example, MID "42" resolves to the app's external files directory followed by
        // "/downloadedIssues/issue42".
        return KioskCoreContext.defaultContext().getContext().getExternalFilesDir(null) + "/downloadedIssues/issue" + mMid;
    }

    public void startDownload() {
        startDownload(null, null);
    }

    public void startDownload(String releaseFormat, IssueDownloadCallback callback) {
        // A live operation blocks a new request unless the issue is Paused, which is how a stopped
        // download is restarted.
        if (mIssueDownloadOperation != null && mContentStatus != ContentStatus.Paused) {
            Log.e("MLKC", "A download request is already active for this issue.");
            return;
        }

        // Only None, Downloadable and Paused issues may start, so Queued, Downloading, Installing
        // and Available issues are refused.
        if (mContentStatus != ContentStatus.None && mContentStatus != ContentStatus.Paused
                && mContentStatus != ContentStatus.Downloadable) {
            Log.e("MLKC", "A download operation is already active for this issue, or the content has already been downloaded.");
            return;
        }

        List<Object> releasesRaw = (mRawIssueData != null && mRawIssueData.get("releases") instanceof List)
                ? (List<Object>) mRawIssueData.get("releases")
                : null;

        // An explicit format is downloaded at once; an empty string starts nothing and does not
        // call the callback.
        if (releaseFormat != null) {
            if (releaseFormat.length() > 0) {
                performDownload("", releaseFormat, callback);
            }
        } else if (releasesRaw != null && releasesRaw.size() != 0) {
            performDownload("", releaseFormat, callback);
        } else {
            // Without releases in the raw data, the issue is first looked up to learn its release.
            performDownloadAfterRetrieveFormat(callback);
        }
    }

    /**
     * An empty platform URL marks a first attempt; a non-empty one comes from retryDownload.
     * Either way a fresh operation replaces the old reference.
     */
    private void performDownload(String platformDownloadURL, String releaseFormat, IssueDownloadCallback callback) {
        mIssueDownloadOperation = new IssueDownloadOperation(getContext());

        mIssueDownloadOperation.setIssueMid(mMid);
        // The lifetime is set to 600; its unit is defined by the operation class.
        mIssueDownloadOperation.setLifetime(60 * 10);
        mIssueDownloadOperation.setDestinationPath(getContentPath());
        mIssueDownloadOperation.setPostInstallTask(new IssueDownloadOperation.PostInstallTask() {
            @Override
            public void run(final IssueDownloadOperation.PostInstallTaskCallback callback) {
                // Post-install work runs on the shared "issue-install" task queue; getProduct
                // opens the installed manifest and its result is discarded before success is
                // reported.
                TaskManager.byName("issue-install").add(new Runnable() {
                    @Override
                    public void run() {
                        getProduct();
                        callback.onSuccess(Maps.asMap("message", "done."));
                    }
                }, false);
            }
        });

        if (platformDownloadURL != null && platformDownloadURL.length() > 0) {
            mIssueDownloadOperation.setDownloadURL(platformDownloadURL);
        } else {
            // A first attempt restarts the retry counter, so each new download may use the full
            // URL list again.
            mAttempt = 0;
        }

        String downloadFormat = getIssueDownloadFormat(releaseFormat);

        mIssueDownloadOperation.setFormat(downloadFormat);

        // When downloadFormat is non-empty this stores downloadFormat itself, remembering the
        // format actually requested.
        mReleaseFormat = getIssueDownloadFormat(downloadFormat);

        mIssueDownloadOperation.setCallback(new DefaultOperation.OperationCallback() {
            @Override
            public void onOperationProgress(DefaultOperation sender, long progress, long expected) {
                IssueDownloadOperation downloadOp = (IssueDownloadOperation) sender;

                // Progress is a fraction clamped to 0..1; for example 250 of 1000 bytes gives
                // 0.25.
                mDownloadProgress = Math.min(Math.max(0.0F, (progress * 1.0F) / expected), 1.0F);

                stateChanged();

                // call listener method onIssueProgressChanged()
                if (KioskCoreContext.defaultContext().getListener() != null) {
                    KioskCoreContext.defaultContext().getListener().onIssueProgressChanged(mMid, mDownloadProgress);
                }

                // The expected size from the first progress report is kept on the operation when
                // it does not already hold a size above 1.
                if (downloadOp.getExpectedFileSize() <= 1) {
                    downloadOp.setExpectedFileSize(expected);
                }
            }

            @Override
            public void onOperationSuccess(DefaultOperation sender, Map<String, Object> result) {
                // Clearing the reference lets startDownload accept a new request and lets
                // resumeIfNeeded tell that nothing is running.
                mIssueDownloadOperation = null;

                Log.e("MLDEBUG", "CONTENT PATH = " + getContentPath());
                Log.e("MLDEBUG", "PRODUCT = " + getProduct());
                Log.e("MLDEBUG", "PRODUCT PATH = " + getProductPath());

                // The library may evict older issues now that this one occupies storage.
                Library.getInstance().removeIssuesOutOfLimitation();

                if (callback != null) { callback.onSuccess(result); }
            }

            @Override
            public void onOperationFailed(DefaultOperation sender, Map<String, Object> error) {
                Log.d("MLKC", "Error " + error);

                // Cleared before retryDownload, which may assign a new operation to the same
                // field.
                mIssueDownloadOperation = null;

                retryDownload(releaseFormat, error, callback, sender.isCancelled());
            }

        });

        // Queued is set before the operation is added to the queue, which also stamps the download
        // start time.
        setContentStatus(ContentStatus.Queued);

        LibraryIssueDownloadQueue.getInstance().add(mIssueDownloadOperation);
    }

    private void retryDownload(String releaseFormat, Map<String, Object> error, IssueDownloadCallback callback, boolean stopped) {
        // Retries walk the platform URL list from index 1. The first attempt has no explicit URL.
        // With three URLs, a failure moves to index 1, then index 2, and a third failure pauses
        // the issue and reports the error.
        // A download the user stopped is not retried.
        if (!stopped && KioskCoreContext.defaultContext().getPlatformDownloadURLs().size() > (mAttempt + 1)) {
            // The counter moves forward before the lookup, so a retry never reuses the URL that
            // just failed.
            mAttempt++;
            performDownload(KioskCoreContext.defaultContext().getPlatformDownloadURLs().get(mAttempt),
                    releaseFormat, callback);
        } else {
            // Paused lets a later startDownload pass both of its guards and try again.
            setContentStatus(ContentStatus.Paused);

            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Any running download is cancelled and the issue marked Paused before the content directory
     * is deleted; the outcome of the deletion is only logged.
     */
    public void removeDownloadedAssets() {
        ContentRemoveOperation contentRemoveOperation;

        stopDownloadForRemove();

        contentRemoveOperation = new ContentRemoveOperation(getContext());

        contentRemoveOperation.setDestinationPath(getContentPath());

        contentRemoveOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation sender, Map<String, Object> result) {
                Log.i("451", "Success while removing the issue content: " + result);
            }

            @Override
            public void onOperationFailed(DefaultOperation sender, Map<String, Object> error) {
                Log.i("451", "Error while removing the issue content: " + error);
            }
        });

        contentRemoveOperation.start();
    }

    public void removeDownloadedAssetsAsync() {
        // Runs the removal on the "remove" task queue so the caller does not wait for the
        // deletion.
        TaskManager.byName("remove").add(new Runnable() {
            @Override
            public void run() {
                removeDownloadedAssets();
            }
        }, false);
    }

    /**
     * Priority: a non-empty newFormat, then the first release whose "format" is a string, then the
     * context default. For releases [{format: null}, {format: "pdf"}] and no newFormat, the result
     * is "pdf".
     */
    private String getIssueDownloadFormat(String newFormat) {
        String downloadFormat = KioskCoreContext.defaultContext().getDefaultFormat();

        if (newFormat != null && newFormat.length() > 0) {
            downloadFormat = newFormat;
        } else if (mRawIssueData != null && mRawIssueData.get("releases") instanceof List) {
            List<Map<String, Object>> listReleases = (List<Map<String, Object>>) mRawIssueData.get("releases");
            for (Map<String, Object> release : listReleases) {
                if (release != null && release.get("format") instanceof String) {
                    downloadFormat = (String) release.get("format");
                    break;
                }
            }
        }

        return downloadFormat;
    }

    private void performDownloadAfterRetrieveFormat(final IssueDownloadCallback callback) {
        IssueRetrieveOperation issueRetrieveOperation = new IssueRetrieveOperation(getContext());

        // The accepted formats come from the context's configured release format.
        issueRetrieveOperation.setAcceptFormats(KioskCoreContext.retrieveIssueFormats(KioskCoreContext.defaultContext().getReleaseFormat()));
        issueRetrieveOperation.setIssueMID(mMid);

        issueRetrieveOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation sender, Map<String, Object> result) {
                // Only the first retrieved issue and its first release are used; if the result
                // lacks either, no download starts and the status stays Queued.
                if (result.get("value") instanceof List) {
                    List<Object> listIssues = (List<Object>) result.get("value");

                    if (listIssues.size() > 0 && listIssues.get(0) instanceof Map) {
                        Map<String, Object> retrievedIssueData = (Map<String, Object>) listIssues.get(0);
                        Map<String, Object> retrievedIssueRelease;

                        if (retrievedIssueData.get("releases") instanceof List
                                && !((List) retrievedIssueData.get("releases")).isEmpty()
                                && ((List) retrievedIssueData.get("releases")).get(0) instanceof Map) {
                            retrievedIssueRelease = (Map<String, Object>) ((List) retrievedIssueData.get("releases")).get(0);

                            // The raw map is copied rather than edited, so the map held by whoever
                            // passed it in keeps its original releases.
                            Map<String, Object> copiedIssueData = (mRawIssueData != null)
                                    ? new HashMap<>(mRawIssueData)
                                    : new HashMap<String, Object>();
                            copiedIssueData.put("releases", Lists.asList(retrievedIssueRelease));

                            mRawIssueData = copiedIssueData;

                            // Empty URL and format make this a first attempt whose format comes
                            // from the release just stored.
                            performDownload("", "", callback);
                        }
                    }
                }
            }

            @Override
            public void onOperationFailed(DefaultOperation sender, Map<String, Object> error) {
                if (callback != null) { callback.onError(error); }

                // Paused allows the download to be started again after a failed lookup.
                setContentStatus(ContentStatus.Paused);
            }

        });

        // Queued covers the lookup as well, so the issue shows as waiting before any file download
        // exists.
        setContentStatus(ContentStatus.Queued);

        issueRetrieveOperation.start();
    }

    public void stopDownload() {
        if (mIssueDownloadOperation != null) {
            mIssueDownloadOperation.cancel();
        }
        // The status becomes Paused even with no operation, which allows startDownload to run
        // afterwards.
        setContentStatus(ContentStatus.Paused);
    }

    public void stopDownloadForRemove() {
        if (mIssueDownloadOperation != null) {
            mIssueDownloadOperation.cancel();
        }
        setContentStatus(ContentStatus.Paused);
    }

    protected void stateChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Called for issues restored from disk still marked Downloading or Queued: no operation
     * survives a reload, so the status is first dropped to Paused to pass startDownload's guards,
     * then the download restarts.
     */
    protected void resumeIfNeeded() {
        if ((mContentStatus == ContentStatus.Downloading || mContentStatus == ContentStatus.Queued)
                && mIssueDownloadOperation == null) {
            setContentStatus(ContentStatus.Paused);
            Log.i("MLKC", "Resume download of issue: " + mMid);
            startDownload();
        }
    }

    public String getProductPath() {
        String path = null;

        try {
            // The release is read from this issue's content directory; any error, including a
            // manifest with no products, yields null.
            Release release = new Release(KioskCoreContext.defaultContext().getFoundationContext(), getContentPath());

            path = release.getManifest().getProducts()[0].getUri().getPath();
        } catch (Throwable e) {}

        return path;
    }

    public String getContentType() {
        String contentType = null;

        try {
            Release release = new Release(KioskCoreContext.defaultContext().getFoundationContext(), getContentPath());

            // Same lookup as getProductPath, returning the first product's content type, or null
            // on any error.
            contentType = release.getManifest().getProducts()[0].getContentType();
        } catch (Throwable e) {}

        return contentType;
    }

    public Product getProduct() {
        Product product = null;

        try {
            Release release = new Release(KioskCoreContext.defaultContext().getFoundationContext(), getContentPath());

            // Failures are logged rather than ignored here, unlike the two helpers above, and null
            // is returned.
            product = release.getManifest().getProducts()[0];
        } catch (Throwable throwable) {
            Log.e("MLDEBUG", "Error when getting product", throwable);
        }

        return product;
    }

    public String getReleaseFormat() {
        return mReleaseFormat;
    }

    /**
     * Each status carries a fixed integer code from 1 to 9; the saved library uses the lowercase
     * names in toSerializedMap instead.
     */
    public enum ContentStatus implements Serializable {
        None(1),
        Purchasing(2),
        Downloadable(3),
        Queued(4),
        Downloading(5),
        Installing(6),
        Available(7),
        Paused(8),
        Installable(9);

        private ContentStatus(int c) {
            code = c;
        }
        private int code;
        public int getCode() {
            return code;
        }
    }
    /**
     * Passed to startDownload; onError receives the error map of the failure that stopped the
     * download, after the issue is marked Paused.
     */
    public interface IssueDownloadCallback {
        void onSuccess(Map<String, Object> result);
        void onError(Map<String, Object> error);
    }
}
