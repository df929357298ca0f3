/*
 * Builds an issue's article list on the task manager. It takes the "url" param, or else derives a
 * file URL to summary/summary.plist inside the product folder of the issue named by the "issue"
 * param's mid. It parses that plist with Summary and writes one map per article under the target.
 * Unlike the once-only assets, it has no guard and schedules this work again on every interact.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.net.Uri;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.support.Article;
import com.evdarix.ml451.support.Summary;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An issue's table of contents: the articles of the summary plist at the "url" param, or of the
 * downloaded "issue" param's product, written to "<target>.articles" (title, section, abstract,
 * first page and pages of each) and "<target>.count".
 */
public class IssueSummarySessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        super.interact(bridge, params, widget, channel);

        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                String url = (String) mParams.get("url");
                // url wins when both params are given, and the issue path is used only when the
                // content status is Available. An issue that is still downloading or unknown
                // therefore leaves url null and leads to the error event.
                if (url == null && mParams.get("issue") instanceof Map) {
                    LibraryIssue issue = Library.getInstance().getIssueForMID((String) ((Map) mParams.get("issue")).get("mid"));
                    String path = issue != null && issue.getContentStatus() == LibraryIssue.ContentStatus.Available ? issue.getProductPath() : null;
                    if (path != null) {
                        url = Uri.fromFile(new File(path + "/summary/summary.plist")).toString();
                    }
                }
                if (url == null) {
                    triggerWidgetEvent("error", Maps.asMap("error", "No summary for this issue."));
                    return;
                }

                Summary summary = new Summary(url);
                // A null getData() means the plist could not be read. Nothing is written to the
                // session then, so any earlier articles stay.
                if (summary.getData() == null) {
                    triggerWidgetEvent("error", Maps.asMap("error", "The summary can't be read at " + url));
                    return;
                }

                List<Map<String, Object>> articles = new ArrayList<Map<String, Object>>();
                for (Article a : summary.getArticles()) {
                    articles.add(Maps.asMap("mid", a.getMid(), "title", a.getTitle(), "section", a.getRubric(),
                            "abstract", a.getAbbrev(), "page", a.getFirstPage(), "pages", a.getPagesList()));
                }
                // count equals the number of articles, and an empty summary writes an empty list
                // with count 0.
                getSession().putAll(Maps.asMap(
                        getPrefixedKey("articles"), Booleans.withBoolAsDecimal(articles),
                        getPrefixedKey("count"), new BigDecimal(articles.size())));
                triggerWidgetEvent("load", null);
            }
        }, false);
    }
}
