/*
 * Keeps one process-wide configuration map that starts empty and grows by merging in maps. One
 * source is a JSON "config" resource read through a layout data source and decoded. Values are
 * read by key path through the static getters.
 */
package com.evdarix.ml451.core.widget.base;

import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class WidgetConfig {

    private static WidgetConfig sConfig = null;

    private Map<String, Object> mData;

    public Object getValueForKey(String key) {
        return KeyPath.get(mData, key);
    }

    public void appendData(Map<String, Object> data) {
        mData = Maps.getMergedMap(mData, data);
    }

    public void appendData(WidgetLayoutDataSource dataSource) {
        String path = "config";
        String data = WidgetLayoutDataSource.getData(dataSource.getDirectoryPath(), path, dataSource.getExtension(), null);
        if (data != null) {
            appendData((Map<String, Object>) JSON.decode(data));
        }
    }

    // Static functions

    public static WidgetConfig config() {
        // The shared instance is created on first call with an empty HashMap, so merges and
        // key-path lookups never start from a null map.
        if (sConfig == null) {
            sConfig = new WidgetConfig();
            sConfig.mData = new HashMap<>();
        }
        return sConfig;
    }

    public static Object get(String key) {
        return WidgetConfig.config().getValueForKey(key);
    }

    /**
     * Returns defaultValue whenever the key path resolves to null, so a key stored with a null
     * value also yields the default.
     */
    public static Object get(String key, Object defaultValue) {
        Object value = WidgetConfig.config().getValueForKey(key);
        return (value != null) ? value : defaultValue;
    }

}
