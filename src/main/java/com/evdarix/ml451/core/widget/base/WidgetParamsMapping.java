/*
 * Chooses a WidgetView class for a parameter map from registered pattern maps. An entry matches
 * when every one of its pattern keys agrees with the parameters, and the matching entry with the
 * most pattern keys wins. Null parameters or patterns are treated as empty maps.
 */
package com.evdarix.ml451.core.widget.base;

import com.evdarix.ml451.core.additions.object.ExtendedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class WidgetParamsMapping extends ExtendedObject {

    /**
     * Pattern values whose equals returns true for any Number, any String, or any non-null value
     * respectively.
     */
    public final static Object anyNumber = new ObjectEqualToAnyNumber();
    public final static Object anyString = new ObjectEqualToAnyString();
    public final static Object notNull = new ObjectNotNull();

    private static class ObjectEqualToAnyNumber {
        public boolean equals(Object obj) {
            return obj instanceof Number;
        }
    }

    private static class ObjectEqualToAnyString {
        public boolean equals(Object obj) {
            return obj instanceof String;
        }
    }

    private static class ObjectNotNull {
        public boolean equals(Object obj) {
            return obj != null;
        }
    }

    private static class WidgetMappingItem {
        public Map<String, Object> params;
        public Class<? extends WidgetView> widgetClass;
    }

    private ArrayList<WidgetMappingItem> mWidgetMap = new ArrayList<>();

    public Class<? extends WidgetView> getWidgetClassForParams(Map<String, Object> params) {
        WidgetMappingItem item = getBestItemForParams((params == null) ? Collections.<String, Object>emptyMap() : params);
        return (item != null) ? item.widgetClass : null;
    }

    public void addWidgetClass(Class<? extends WidgetView> widgetClass, Map<String, Object> params) {
        params = (params == null) ? Collections.<String, Object>emptyMap() : params;

        WidgetMappingItem item = new WidgetMappingItem();
        item.params = params;
        item.widgetClass = widgetClass;
        mWidgetMap.add(item);
    }

    /**
     * Removes the best-matching entry for these parameters, which is not necessarily the entry
     * registered with an equal pattern.
     */
    public void removeWidgetClassForParams(Map<String, Object> params) {
        WidgetMappingItem item = getBestItemForParams((params == null) ? Collections.<String, Object>emptyMap() : params);
        if (item != null) {
            mWidgetMap.remove(item);
        }
    }

    public WidgetMappingItem getBestItemForParams(Map<String, Object> params) {
        WidgetMappingItem bestItem = null;
        int scoreOfBest = -1;

        for (WidgetMappingItem item : mWidgetMap) {
            int score = getScore(params, item.params);
            // The strict comparison keeps the earliest registered entry on ties. Because
            // scoreOfBest starts at -1, mismatching entries are never chosen, and an empty pattern
            // scores 0 and acts as a fallback.
            if (score > scoreOfBest) {
                bestItem = item;
                scoreOfBest = score;
            }
        }

        return bestItem;
    }

    /**
     * The score is the number of pattern keys, or -1 at the first disagreeing key; extra keys in
     * params are ignored. For example, pattern {type:"chart", mode:"x"} against {type:"chart",
     * mode:"x", id:7} scores 2.
     */
    public static int getScore(Map<String, Object> params, Map<String, Object> baseParams) {
        int score = 0;

        Object baseParam;
        for (String key: baseParams.keySet()) {
            baseParam = baseParams.get(key);
            Object param = params.get(key);

            if (!ExtendedObject.areEqual(baseParam, param)) {
                score = -1;
                break;
            }

            score++;
        }

        return score;
    }

}
