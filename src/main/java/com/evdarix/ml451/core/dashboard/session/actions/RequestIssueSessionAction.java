/*
 * Handles a widget's request for one issue, identified by the "mid" inside params.issue. Depending
 * on what the Library holds, it opens the issue, stops, resumes or starts its download, or starts
 * a purchase. Requests are filtered first by two static guards. sLockedMids holds MIDs requested
 * in the last few moments, and sAllIssueRequestsLocked is set while a reader is being opened. Work
 * runs in a task: prepareAndReadIssue restores "iosv3" files from the gen folder and then calls
 * readIssue. readIssue schedules removal of issue session assets, points reader assets at the
 * issue, and clears the lock.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import android.util.Log;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.inapppurchase.IssuePurchaseOperation;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.dashboard.session.assets.CatalogSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.IssueSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderSessionAsset;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class RequestIssueSessionAction extends SessionAction {

    /**
     * MIDs with a recent request, shared by every instance because the field is static. A MID is
     * added in handleAction and removed by a Timeout runnable, and synchronizedSet puts these
     * calls and contains() behind one lock.
     */
    private static final Set<String> sLockedMids = Collections.synchronizedSet(new HashSet<String>());
    /**
     * True from the start of prepareAndReadIssue until readIssue finishes or a gen-folder move
     * fails. While it is set, handleAction releases every request at once and prepareAndReadIssue
     * returns without calling any callback.
     */
    private static boolean sAllIssueRequestsLocked = false;

    public RequestIssueSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, final Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        /****************************************************************/
        /*********************** METHOD INSTANCIATION *******************/
        /****************************************************************/

        String issueMID = null;
        String consumableMID = null;
        // The instanceof check means a missing "issue" entry, or one that is not a Map, leaves
        // issueMID null, and the request is released below. A "mid" that is not a String fails the
        // cast.
        if (params.get("issue") instanceof Map) {
            issueMID = (String) ((Map) params.get("issue")).get("mid");
        }

        if (params.get("consumable") instanceof Map) {
            consumableMID = (String) ((Map) params.get("consumable")).get("mid");
        }

        // For example, if "A12" was requested and its Timeout has not fired yet, a second request
        // for "A12" sets this true and is dropped.
        boolean issueIsAlreadyRequester = issueMID != null && sLockedMids.contains(issueMID);

        /** No issue, issue already requested or all requests locked => release **/
        if (issueMID == null || issueIsAlreadyRequester || sAllIssueRequestsLocked) {
            // Releases without queuing a task and without adding to sLockedMids, so nothing has to
            // be undone.
            this.release();
            return;
        }

        // Non-null here because issueMID was read from this same map.
        final Map<String, Object> issueData = (Map<String, Object>) params.get("issue");
        // The lock is taken before the lookup and the task, so a duplicate request arriving while
        // the task is queued is already filtered at the check above.
        sLockedMids.add(issueMID);
        final String finalIssueMID = issueMID;
        final String finalconsumableMID = consumableMID;
        // The unlock depends only on the Timeout, not on the download or purchase finishing. After
        // it fires, the same MID can be requested again even if earlier work is still running.
        Timeout.set(new Runnable() {
            @Override
            public void run() {
                sLockedMids.remove(finalIssueMID);
            }
        }, 2000);


        // Looked up on the calling thread and captured as final, so the task acts on this
        // snapshot. Null means the Library has no entry for the MID.
        final LibraryIssue issue = Library.getInstance().getIssueForMID(issueMID);



        // All branches below run inside this task. The success and error callbacks are read from
        // params when each callback fires.
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                Library library = Library.getInstance();
                if (issue != null) {

                    /****************************************************************/
                    /************************* ISSUE AVAILABLE **********************/
                    /****************************************************************/

                    if (issue.getContentStatus() == LibraryIssue.ContentStatus.Available) { // The issue is downloaded. Let's open it
                        // Only this status leads to opening a reader. The result reaches the
                        // widget through prepareAndReadIssue and readIssue, not through a download
                        // callback.
                        prepareAndReadIssue(issue, params.get("success"), params.get("error"), getVariables());
                    }

                    /****************************************************************/
                    /************************* ISSUE DOWNLOADING ********************/
                    /******************CANCEL DOWNLOAD & SET IN PAUSE****************/
                    /****************************************************************/

                    else if (issue.getContentStatus() == LibraryIssue.ContentStatus.Downloading || issue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                        // A request for an issue that is downloading or queued stops the transfer
                        // instead of opening it. No callback is invoked here. Statuses outside the
                        // four checked in this chain do nothing at all.
                        issue.stopDownload();
                    }

                    /****************************************************************/
                    /************************* ISSUE PAUSED *************************/
                    /**********************CONTINUE DOWNLOAD*************************/
                    /****************************************************************/

                    else if (issue.getContentStatus() == LibraryIssue.ContentStatus.Paused) { // We are in pause, let's continue download

                        // Resumes with the format given in params. Each callback forwards a list
                        // of the callback data, the tag "download" and the issue's raw data, and
                        // only when params holds that callback.
                        issue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                            @Override
                            public void onSuccess(Map<String, Object> data) {
                                if (params.get("success") != null) {
                                    DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                }
                            }

                            @Override
                            public void onError(Map<String, Object> data) {
                                if (params.get("error") != null) {
                                    DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                }
                            }
                        });
                    }

                    /****************************************************************/
                    /************************* ISSUE NONE & CONTENT *****************/
                    /**********************START DOWNLOAD****************************/
                    /****************************************************************/

                    else if (issue.getContentStatus() == LibraryIssue.ContentStatus.None) { // Issue with no data at all

                        // Making sure there is no trash at all
                        issue.removeDownloadedAssets();

                        // Start download
                        issue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                            @Override
                            public void onSuccess(Map<String, Object> data) {
                                if (params.get("success") != null) {
                                    DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                }
                            }

                            @Override
                            public void onError(Map<String, Object> data) {
                                if (params.get("error") != null) {
                                    DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                }
                            }
                        });
                    }
                } else {
                    // Preview issues that are not in the Library get no download, no purchase and
                    // no callback.
                    if (!Booleans.asBoolean(issueData.get("is_preview"))) {


                    /****************************************************************/
                    /************************* ISSULE AVAILABLE FOR RIGHT ***********/
                    /**********************BUILD NEW ISSUE & DOWNLOAD****************/
                    /****************************************************************/

                        if (Booleans.asBoolean(issueData.get("has_right"))) {
                            // Shadows the outer null issue. Adding it to the Library first means a
                            // later request finds it and takes one of the status branches above.
                            final LibraryIssue issue = new LibraryIssue(issueData);
                            library.addIssue(issue);
                            // A release format in the "widgets" session config takes precedence
                            // over params.format.
                            String releaseFormat = (String) Session.byName("widgets").get("config.release.format");

                            // The else that follows has no braces, so it covers only the fallback
                            // startDownload call. The add-in block below runs whichever format was
                            // used.
                            if (releaseFormat != null) {
                                issue.startDownload(releaseFormat, new LibraryIssue.IssueDownloadCallback() {
                                    @Override
                                    public void onSuccess(Map<String, Object> data) {
                                        if (params.get("success") != null) {
                                            DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                        }
                                    }

                                    @Override
                                    public void onError(Map<String, Object> data) {
                                        if (params.get("error") != null) {
                                            DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                        }
                                    }
                                });
                            } else

                            issue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                                @Override
                                public void onSuccess(Map<String, Object> data) {
                                    if (params.get("success") != null) {
                                        DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                    }
                                }

                                @Override
                                public void onError(Map<String, Object> data) {
                                    if (params.get("error") != null) {
                                        DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "download", issue.getRawIssueData()), getVariables());
                                    }
                                }
                            });

                            // Add-ins are fetched only when KioskCoreContext allows automatic
                            // add-in downloads and issueData.add_ins is a List.
                            if (KioskCoreContext.defaultContext().isAutomaticDownloadedAddIns()) {
                                if (issueData.get("add_ins") instanceof List) {
                                    List<Map<String, Object>> addins = (List<Map<String, Object>>) issueData.get("add_ins");
                                    for (final Map<String, Object> addinData : addins) {
                                        // Skips add-ins whose MID the Library already has, so they
                                        // are not added or downloaded twice. Each new add-in uses
                                        // params.format, not releaseFormat. Its callbacks reuse
                                        // the same success and error functions with the add-in's
                                        // raw data, so the success callback can fire once per
                                        // download.
                                        if (library.getIssueForMID((String) addinData.get("mid")) == null) {
                                            final LibraryIssue addinIssue = new LibraryIssue(addinData);
                                            library.addIssue(addinIssue);
                                            addinIssue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                                                @Override
                                                public void onSuccess(Map<String, Object> data) {
                                                    if (params.get("success") != null) {
                                                        DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "download", addinIssue.getRawIssueData()), getVariables());
                                                    }
                                                }

                                                @Override
                                                public void onError(Map<String, Object> data) {
                                                    if (params.get("error") != null) {
                                                        DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "download", addinIssue.getRawIssueData()), getVariables());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }

                        /****************************************************************/
                        /************************* ISSULE WITH PARENT ISSUE *************/
                        /**********************BUILD NEW ISSUE & DOWNLOAD****************/
                        /****************************************************************/

                        else if (params.get("parent_issue") != null) {
                            // Stays "" unless parent_issue is a Map with a "mid". Because "" is
                            // not "none", a parent_issue without a mid still leads to a download.
                            String status = "";
                            if (params.get("parent_issue") instanceof Map && ((Map) params.get("parent_issue")).get("mid") != null) {
                                status = CatalogSessionAsset.getInstance().getIssueStatus((Map<String, Object>) params.get("parent_issue"));
                            }

                            // Only a catalog status of exactly "none" for the parent blocks the
                            // download.
                            if (!"none".equals(status)) {
                                final LibraryIssue issue = new LibraryIssue(issueData);
                                library.addIssue(issue);

                                // Both callbacks are empty, so the widget gets no success or error
                                // result on this path.
                                issue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                                    @Override
                                    public void onSuccess(Map<String, Object> data) {
                                    }

                                    @Override
                                    public void onError(Map<String, Object> data) {
                                    }
                                });
                            }
                        }


                    /****************************************************************/
                    /**********************USER NEED FOR A ISSUE*********************/
                    /**********************PURCHASE ISSUE & DOWNLOAD*****************/
                    /****************************************************************/

                        else if (issueData.get("product_ids") instanceof List && ((List) issueData.get("product_ids")).size() != 0) {
                            // Reached when the issue has no right, there is no parent_issue, and
                            // product_ids is a non-empty List. The progress notification is paired
                            // with "IssueContentBuyStatusChanged", which is posted on both success
                            // and failure.
                            Log.i("451", "Post notif " + Maps.asMap("issueMID", finalIssueMID));
                            NotificationCenter.defaultCenter().post("IssueContentBuyProgress", Maps.asMap("issueMID", finalIssueMID));
                            final IssuePurchaseOperation operation = new IssuePurchaseOperation(getActivity());
                            // Built now so both callbacks can pass its raw data, but it is added
                            // to the Library only after a successful purchase.
                            final LibraryIssue requestedIssue = new LibraryIssue(issueData);
                            operation.setIssueMID(finalIssueMID);
                            operation.setConsumableMID(finalconsumableMID);
                            // Only the first product id is used, and it must be a String.
                            operation.setProductIdentifier((String) (((List) issueData.get("product_ids")).get(0)));
                            operation.setDebugMode(false);
                            operation.setCallback(new DefaultOperation.BaseOperationCallback() {
                                @Override
                                public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
                                    // Consumable assets are asked to refresh only when a
                                    // consumable MID came with the request.
                                    if (finalconsumableMID != null) {
                                        NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                                    }
                                    // The success callback is tagged "purchase" and fires before
                                    // the download starts. The download's own callbacks are empty,
                                    // so its outcome is not reported to the widget.
                                    if (params.get("success") != null) {
                                        DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(data, "purchase", requestedIssue.getRawIssueData()), getVariables());
                                    }
                                    Library library = Library.getInstance();
                                    library.addIssue(requestedIssue);
                                    requestedIssue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                                        @Override
                                        public void onSuccess(Map<String, Object> data) {
                                        }

                                        @Override
                                        public void onError(Map<String, Object> data) {
                                        }
                                    });

                                    NotificationCenter.defaultCenter().post("IssueContentBuyStatusChanged", Maps.asMap("issueMID", finalIssueMID));
                                }

                                @Override
                                public void onOperationFailed(DefaultOperation operation, Map<String, Object> data) {

                                    Log.e("451", "PURCHASE ERROR: " + data);
                                    // The failure path reports to the error callback and posts the
                                    // status change, but the issue is never added to the Library.
                                    DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(data, "purchase", requestedIssue.getRawIssueData()), getVariables());
                                    NotificationCenter.defaultCenter().post("IssueContentBuyStatusChanged", Maps.asMap("issueMID", finalIssueMID));
                                }
                            });
                            operation.start();

                        }

                    /****************************************************************/
                    /**********************NO PRODUCT ID ON ISSUE********************/
                    /****************************************************************/

                        else {
                            // The error payload has code "unknown" and a message. It carries the
                            // raw issueData map, because no LibraryIssue exists on this path.
                            DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(Maps.asMap("code", "unknown", "message", "The issue doesn't have any product id."), "purchase", issueData), getVariables());
                            Log.e("451", "Issue is not purchasable because it has no product id");
                        }
                    }
                }
            }
        }, false);
    }

    /**
     * Takes the global lock first, so a second open that reaches here while one is in progress
     * returns silently. Only the "iosv3" format gets the gen-folder restore; every format then
     * goes to readIssue with the product path.
     */
    private void prepareAndReadIssue(LibraryIssue issue, Object successCallback, Object errorCallback, Map<String, Object> variables) {
        if(sAllIssueRequestsLocked) {
            return;
        }

        sAllIssueRequestsLocked = true;
        String format = issue.getReleaseFormat();
        issue.getContentType();

        String path = issue.getProductPath();
        if ("iosv3".equals(format)) {
            // Move generated files back from the gen folder, except blobs
            File genFolder = new File(path + "/gen");
            if (genFolder.isDirectory()) {
                // Each listed name is appended to both path + "/gen/" and path + "/", so it is
                // treated as a path relative to the gen folder.
                List<String> files = Files.getListOfFilesForPath(genFolder.getAbsolutePath());
                for (String file : files) {
                    if (!file.endsWith(".blob")) {
                        Log.i("451", "Move back gen/" + file + " to " + file);
                        File source = new File(path + "/gen/" + file);
                        File target = new File(path + "/" + file);
                        // The existing target is removed first because commons-io moveFile and
                        // moveDirectory throw when the destination already exists.
                        if (target.exists()) {
                            Files.deleteRecursive(target);
                        }
                        try {
                            if (!source.getParentFile().exists()) {
                                source.getParentFile().mkdirs();
                            }

                            if (source.isDirectory()) {
                                FileUtils.moveDirectory(source, target);
                            } else {
                                FileUtils.moveFile(source, target);
                            }
                        } catch (IOException e) {
                            // On the first failed move, the error callback gets the message, the
                            // tag "open_reader" and the raw issue data. The lock is cleared so
                            // later requests are accepted, and the method returns. Files already
                            // moved stay moved, the gen folder is kept, and no reader is opened.
                            String errorMessage = "Could not move " + source.getAbsolutePath() + " to " + target.getAbsolutePath();
                            Log.e("451", errorMessage, e);
                            DynamicFunctionsManager.applyCallback(errorCallback, Lists.asList(errorMessage, "open_reader", issue.getRawIssueData()), variables);
                            sAllIssueRequestsLocked = false;
                            return;
                        }
                    }
                }
                // Runs only after every non-blob entry has moved, so the remaining .blob files are
                // removed with the folder.
                Files.deleteRecursive(genFolder.getAbsolutePath());
            }
            readIssue(issue, successCallback, errorCallback, variables, path);
        } else {
            readIssue(issue, successCallback, errorCallback, variables, path);
        }
    }

    /**
     * Switches the session to this issue. Existing IssueSessionAsset entries are removed later by
     * a Timeout. Each ReaderSessionAsset's target in the session receives the issue's root URL.
     * The global lock is then cleared.
     */
    private void readIssue(final LibraryIssue issue, Object successCallback, Object errorCallback, Map<String, Object> variables, String path) {
        // Destroying all issue session
        final ArrayList<String> assets = new ArrayList<String>(getBridge().getAssets().keySet());
        for (final String key : assets) {
            final SessionAsset asset = getBridge().getAssets().get(key);
            if (asset instanceof IssueSessionAsset) {
                // Each asset is cleared and its key removed only when its Timeout fires, after
                // this method has returned. Key and asset are captured per iteration.
                Timeout.set(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("451", "Kill asset: " + key);
                        asset.clear();
                        getBridge().getAssets().remove(key);
                    }
                }, 1000);
            }
        }


        // Initialize readers
        final ArrayList<String> assetNames = new ArrayList<String>(getBridge().getAssets().keySet());
        for (String key : assetNames) {
            SessionAsset asset = getBridge().getAssets().get(key);
            if (asset instanceof ReaderSessionAsset) {
                String url = "file://" + path + "/root";

                // The value stored under the reader asset's target holds the URL, the raw issue
                // data and a "custom" entry of BigDecimal.ONE.
                getSession().put(asset.getTarget(), Maps.asMap(
                        "url", url,
                        "issue", issue.getRawIssueData(),
                        "custom", BigDecimal.ONE
                ));
            }
        }

        Log.e("MLDEBUG", "OPEN READER " + path);
        // Cleared as soon as the reader targets are set, before the delayed issue-asset removals
        // run. A new open request can therefore start while old issue assets are still in the map.
        sAllIssueRequestsLocked = false;
    }

}
