/*
 * Resolves the issue by its mid and removes it from the library inside a task queued on the
 * action's task manager, then reports through the success or error callback and releases itself.
 * Only the mid is taken from the param; the success callback receives the library's raw issue
 * data.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.Map;

/**
 * Removes the "issue" param's issue from the library: its download stops and its content is
 * deleted; the library asset follows through "LibraryDidChangeNotification".
 */
public class RemoveIssueSessionAction extends SessionAction {

    public RemoveIssueSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, final Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        // A missing or non-map "issue" param leaves the mid null, which ends in the error
        // callback.
        final String issueMID = params.get("issue") instanceof Map ? (String) ((Map) params.get("issue")).get("mid") : null;

        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                // The lookup happens when the task runs, so it sees the library as it is at that
                // moment.
                LibraryIssue issue = issueMID != null ? Library.getInstance().getIssueForMID(issueMID) : null;
                if (issue != null) {
                    Library.getInstance().removeIssue(issue);
                    if (params.get("success") != null) {
                        DynamicFunctionsManager.applyCallback(params.get("success"), Lists.asList(Maps.asMap("mid", issueMID), "remove", issue.getRawIssueData()), getVariables());
                    }
                } else if (params.get("error") != null) {
                    DynamicFunctionsManager.applyCallback(params.get("error"), Lists.asList(Maps.asMap("code", "unknown", "message", "The issue is not in the library."), "remove", params.get("issue")), getVariables());
                }
                // Runs on both paths, even when the chosen callback is absent.
                release();
            }
        }, false);
    }
}
