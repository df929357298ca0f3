package com.evdarix.ml451.core.additions;

import java.util.HashMap;
import java.util.Map;

public class Maps {

    /**
     * A new mutable map of alternating keys and values; a trailing key without value is ignored.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> asMap(Object... keysAndValues) {
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The value of the first of the keys that holds a non-null value, or null.
     */
    public static Object getObjectForFirstKey(Map<String, Object> map, String... keys) {
        if (map == null) {
            return null;
        }
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * A new map holding base with add laid over it; maps found under the same key in both are
     * merged the same way.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMergedMap(Map<String, Object> base, Map<String, Object> add) {
        Map<String, Object> merged = base == null ? new HashMap<>() : new HashMap<>(base);
        if (add == null) {
            return merged;
        }
        for (Map.Entry<String, Object> entry : add.entrySet()) {
            Object old = merged.get(entry.getKey());
            Object value = entry.getValue();
            if (old instanceof Map && value instanceof Map) {
                value = getMergedMap((Map<String, Object>) old, (Map<String, Object>) value);
            }
            merged.put(entry.getKey(), value);
        }
        return merged;
    }
}
