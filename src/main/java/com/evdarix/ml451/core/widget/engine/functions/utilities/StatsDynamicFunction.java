/*
 * Sends analytics tags through XitiTag when the platform argument is "xiti". Any other platform
 * does nothing, and getValue always returns null. statsByXiti reads the content map and
 * initialises XitiTag with its "subdomain" and "siteid". It may then tag a page, an action and a
 * chapter view, in that order, each chosen by which sub-maps the content holds.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.util.Log;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.lib.xiti.XitiTag;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * StatsDynamicFunction
 * = sends statistics tags to the requested platform (only "xiti" is handled)
 *
 */
public class StatsDynamicFunction extends DynamicFunction {

	@Override
    @SuppressWarnings("unchecked")
    public Object getValue(List<Object> args, InstructionsEngineEnvironment environment, Map<String, Object> parent) {
		// Missing or mistyped arguments make the call a no-op.
		if (args.size() >= 2 && args.get(0) instanceof String && args.get(1) instanceof Map) {
            String platform = (String) args.get(0);
            Map<String, Object> content = (Map<String, Object>) args.get(1);
            if (platform.equals("xiti")) {
                this.statsByXiti(content, environment);
            }
        }

		return null;
	}

    public void statsByXiti(Map<String, Object> content, InstructionsEngineEnvironment environment) {

        // Values are read with "" + so a missing key becomes the text "null", never a null
        // reference.
        String subDomain = "" + content.get("subdomain");
        String siteId = "" + content.get("siteid");
        Log.d("MLWidgetKit", "subDomain = " + subDomain);
        Log.d("MLWidgetKit", "siteId = " + siteId);

        // Init runs on every call and before any tag, so each tag uses the subdomain and site id
        // of this content map.
        XitiTag.init(environment.getWidget().getContext(), subDomain, siteId, null);

        String name = ""+content.get("page");
        String level = ""+content.get("level");
        Log.d("MLWidgetKit", "pageName = " + name);
        Log.d("MLWidgetKit", "siteLevel = " + level);

        String click_name = null;
        String click_type = null;
        // click_name and click_type stay null unless "click" is a Map, and that null is what later
        // separates a click from a plain page view.
        if (content.get("click") instanceof Map) {
            click_name = ""+((Map) content.get("click")).get("name");
            click_type = ""+((Map) content.get("click")).get("type");
        }

        // The chapter name may be a single string or a list of path components
        Object chapter_name = null;
        String chapter_date = null;
        String chapter_id = null;
        if (content.get("chapter") instanceof Map) {
            chapter_name = ((Map) content.get("chapter")).get("name");
            chapter_date = ""+((Map) content.get("chapter")).get("date");
            chapter_id = ""+((Map) content.get("chapter")).get("id");
        }
        Log.d("MLWidgetKit", "chapterName = " + chapter_name);
        Log.d("MLWidgetKit", "chapterDate = " + chapter_date);
        Log.d("MLWidgetKit", "chapterId = " + chapter_id);

        // PAGE
        if (name != null && click_name != null) {
            XitiTag.tagPage(name);
        }

        // ACTION
        if (click_name instanceof String && click_type instanceof String && level instanceof String) {
            if (click_name.equals("download")) {
                XitiTag.tagAction(name, XitiTag.XitiTagActionType.XitiTagActionTypeDownload, level);
            } if (click_name.equals("action")) {
                XitiTag.tagAction(name, XitiTag.XitiTagActionType.XitiTagActionTypeAction, level);
            } if (click_name.equals("exit")) {
                XitiTag.tagAction(name, XitiTag.XitiTagActionType.XitiTagActionTypeExit, level);
            } if (click_name.equals("navigation")) {
                XitiTag.tagAction(name, XitiTag.XitiTagActionType.XitiTagActionTypeNavigation, level);
            }
        } else if (level instanceof String) {
            // Without a click, the page is tagged with its level.
            XitiTag.tagPage(name, level);
        }

        // CHAPTER VIEW
        if (chapter_name instanceof List && chapter_date instanceof String && chapter_id instanceof String) {
            // A list of path parts is joined with "::", so ["news", "sport"] gives "news::sport".
            // Date and id are always Strings once a chapter map exists.
            String sName = StringUtils.join((List)chapter_name, "::");
            XitiTag.tagPageId(chapter_id, sName, chapter_date);
        } else if (chapter_name instanceof String && chapter_date instanceof String && chapter_id instanceof String) {
            // A single String name is passed as it is. A name of any other type, including a
            // missing one, sends no chapter tag.
            Log.d("MLWidgetKit", "chapterName = " + chapter_name);
            Log.d("MLWidgetKit", "chapterDate = " + chapter_date);
            Log.d("MLWidgetKit", "chapterId = " + chapter_id);
            XitiTag.tagPageId(chapter_id, "" + chapter_name, chapter_date);
        }

        Log.d("MLWidgetKit", "END");

    }

}
