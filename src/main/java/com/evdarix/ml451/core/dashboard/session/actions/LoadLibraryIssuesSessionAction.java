/*
 * Fire-and-forget request: the filters are posted as a "LoadLibraryIssuesAction" notification and
 * the action releases itself at once, without running any success or error callback.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

/**
 * Asks the library asset to load the member's remote issues (rights) with the given filters.
 */
public class LoadLibraryIssuesSessionAction extends SessionAction {

    public LoadLibraryIssuesSessionAction() {
    }

    @Override
    public void handleAction(SessionBridge bridge, Map<String, Object> params, WidgetView view, String name) {
        super.handleAction(bridge, params, view, name);

        // Absent filters are sent as null values rather than left out of the map.
        NotificationCenter.defaultCenter().post("LoadLibraryIssuesAction", Maps.asMap(
                "categories", params.get("categories"),
                "titles", params.get("titles"),
                "versions", params.get("versions"),
                "start_date", params.get("start_date"),
                "end_date", params.get("end_date"),
                "with_number_of_pages", params.get("with_number_of_pages"),
                "with_size", params.get("with_size"),
                "with_add_ins", params.get("with_add_ins")));

        // Nothing here waits for an answer, so the action ends right after the post.
        release();
    }
}
