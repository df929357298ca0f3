/*
 * Keeps init's subdomain and site id in static fields and stamps them on every hit map that record
 * appends to a synchronized list, leaving out optional fields that are null.
 */
package com.evdarix.ml451.lib.xiti;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Xiti (AT Internet) analytics tagger, a service that can't be had: it records
 * the hits it is given, with the site they were tagged for, instead of sending them.
 */
public class XitiTag {

    public enum XitiTagActionType {
        XitiTagActionTypeDownload, XitiTagActionTypeAction, XitiTagActionTypeExit, XitiTagActionTypeNavigation
    }

    private static String sSubDomain;
    private static String sSiteId;
    private static final List<Map<String, Object>> sHits = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public static void init(Context context, String subDomain, String siteId, String options) {
        sSubDomain = subDomain;
        sSiteId = siteId;
    }

    public static void tagPage(String name) {
        record("page", name, null, null, null, null);
    }

    public static void tagPage(String name, String level) {
        record("page", name, level, null, null, null);
    }

    public static void tagAction(String name, XitiTagActionType type, String level) {
        record("action", name, level, type, null, null);
    }

    public static void tagPageId(String id, String name, String date) {
        record("page_id", name, null, null, id, date);
    }

    private static void record(String kind, String name, String level, XitiTagActionType type, String id, String date) {
        Map<String, Object> hit = new HashMap<String, Object>();
        hit.put("kind", kind);
        hit.put("subdomain", sSubDomain);
        hit.put("siteid", sSiteId);
        hit.put("name", name);
        if (level != null) hit.put("level", level);
        if (type != null) hit.put("type", type);
        if (id != null) hit.put("id", id);
        if (date != null) hit.put("date", date);
        sHits.add(hit);
    }
}
