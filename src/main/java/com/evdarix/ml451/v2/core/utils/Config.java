/*
 * Holds one process-wide configuration map. config() creates it lazily with an empty map plus a
 * "device" entry. The map then grows by merging other maps, or JSON fetched for a URL. The static
 * get overloads read from that shared instance, and lookups go through KeyPath with the given key.
 */
package com.evdarix.ml451.v2.core.utils;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

@SuppressWarnings("unchecked")
public class Config {

    private Map<String, Object> mData;
    private static Config sConfig = null;

    public Object getValueForKey(String key) {
        return KeyPath.get(mData, key);
    }

    public void appendData(Map<String, Object> data) {
        mData = Maps.getMergedMap(mData, data);
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public void appendData(String url) {
        String filename = url.substring(url.lastIndexOf('/')+1);
        String ext = filename.substring(filename.lastIndexOf('.') + 1);

        String basePath = url.substring(0, url.lastIndexOf('/'));
        filename = filename.substring(0, filename.lastIndexOf('.'));

        String str = WidgetLayoutDataSource.getData(basePath, filename, ext, null);
        // A null result leaves the map unchanged; the decoded JSON must be an object for the Map
        // cast to hold.
        if(str != null)
            this.appendData((Map<String, Object>) JSON.decode(str));
    }

    public void appendEnvironmentData() {

        mData.put("device", Maps.asMap(
            "phone", DeviceInfo.isPhone(),
            "tablet", DeviceInfo.isTablet(),
            "retina", DeviceInfo.isRetina(),
            "id", DeviceInfo.getUniqueIdentifier()
        ));
    }

    public static Config config() {
        if(sConfig == null) {
            sConfig = new Config();
            sConfig.mData = new HashMap<String, Object>();
            sConfig.appendEnvironmentData();
        }
        return sConfig;
    }

    public static Object get(String key) {
        return config().getValueForKey(key);
    }

    public static Object get(String key, Object defaultValue) {
        Object obj = config().getValueForKey(key);

        // A null lookup result, whether the key is missing or maps to null, falls back to
        // defaultValue.
        return obj != null ? obj : defaultValue;
    }
}
