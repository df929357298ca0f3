/*
 * Reads, writes and removes values in nested Map and List trees addressed by dot-separated key
 * paths such as "items.2.title". Numeric components index lists, and the other components key
 * maps. Each path string is split once and cached in the shared "keypath" Cache. Reads recurse
 * through container types until the components run out. put walks iteratively, creating missing
 * containers as HashMaps. It copies non-HashMap or non-ArrayList inner containers and reattaches
 * the copies to their parents.
 */
package com.evdarix.ml451.core.additions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyPath {
    /**
     * Maps each key path string to its split components. It is shared by all callers and guarded
     * by synchronizing on the cache itself.
     */
    private static final Cache sCache = Cache.forName("keypath");

    /*
     * key paths helper
     */
    private static String[] getComponents(String key) {
        synchronized (sCache) {
            // The same cached array is returned to every caller, so callers must not modify it.
            // remove uses Arrays.copyOf for this reason.
            String[] keyPath = (String[]) sCache.get(key);
            if (keyPath == null) {
                keyPath = Strings.split(key, ".");
                sCache.put(key, keyPath);
            }
            return keyPath;
        }
    }

    /**
     * Returns every prefix path. For example, "a.b.c" gives ["a", "a.b", "a.b.c"].
     */
    public static String[] subkeysOfKey(String key) {
        String[] keys = getComponents(key);

        ArrayList<String> allKeys = new ArrayList<String>();

        String keyPath = null;
        for (String subKey : keys) {
            if (keyPath == null)
                keyPath = subKey;
            else
                keyPath += "."+subKey;
            allKeys.add(keyPath);
        }

        return allKeys.toArray(new String[allKeys.size()]);
    }

    /**
     * Returns null when any component is missing, or when a scalar is reached before the last
     * component.
     */
    public static Object get(Map<String, Object> map, String keyPath) {
        String[] keys = getComponents(keyPath);
        return get(map, keys, 0, keys.length);
    }

    public static Object get(List<Object> array, String keyPath) {
        String[] keys = getComponents(keyPath);
        return get(array, keys, 0, keys.length);
    }

    public static void put(Map<String, Object> map, String keyPath, Object value) {
        String[] keys = getComponents(keyPath);
        put(map, value, keys, 0, keys.length);
    }

    public static void put(List<Object> array, String keyPath, Object value) {
        String[] keys = getComponents(keyPath);
        put(array, value, keys, 0, keys.length);
    }

    /**
     * Resolves the parent with the first count-1 components, then removes the last component. It
     * is removed by index when the parent is a List and by key when it is a Map. If the parent is
     * missing or is a scalar, nothing happens.
     */
    public static void remove(Map<String, Object> map, String keyPath) {
        String[] keys = getComponents(keyPath);
        int count = keys.length;

        if (count == 0) {}
        else if (count == 1)
            map.remove(keys[0]);
        else {
            String currentKey = keys[count - 1];
            // Works on a copy so the cached component array stays unchanged for other callers.
            keys = Arrays.copyOf(keys, count - 1);
            Object location = get(map, keys, 0, count - 1);
            if (location != null) {
                if (location instanceof List) {
                    // Unboxing to int selects List.remove(int), which removes by position rather
                    // than by value. A non-numeric component throws NumberFormatException here.
                    int realIndex = Integer.valueOf(currentKey);
                    if (realIndex < ((List)location).size())
                        ((List)location).remove(realIndex);
                }
                else if (location instanceof Map)
                    ((Map)location).remove(currentKey);
            }
        }
    }

    public static void remove(List<Object> array, String keyPath) {
        String[] keys = getComponents(keyPath);
        int count = keys.length;

        if (count == 0) {}
        else if (count == 1) {
            // Unlike a get on a list, a non-numeric first component is not caught here and
            // propagates.
            int realIndex = Integer.valueOf(keys[0]);
            if (realIndex < array.size())
                array.remove(realIndex);
        }
        else {
            String currentKey = keys[count-1];
            keys = Arrays.copyOf(keys, count-1);
            Object location = get(array, keys, 0, count-1);
            if (location != null) {
                if (location instanceof List) {
                    int realIndex = Integer.valueOf(currentKey);
                    if (realIndex < ((List)location).size())
                        ((List)location).remove(realIndex);

                }
                else if (location instanceof Map)
                    ((Map)location).remove(currentKey);
            }
        }
    }

    /**
     * offset is the component being resolved, and count is how many components to use. count can
     * be smaller than keys.length, as in remove. A null value at any step ends the walk with null.
     */
    private static Object get(Map<String, Object> map, String[] keys, int offset, final int count) {
        String currentKey = keys[offset];
        Object result = map.get(currentKey);

        if (result == null)
            return null;

        offset++;
        if (offset < count) {
            if (result instanceof Map)
                result = get((Map<String, Object>)result, keys, offset, count);
            else if (result instanceof List)
                result = get((List<Object>) result, keys, offset, count);
            else { // result is neither a Map nor a List
                result = get(result, keys, offset, count);
            }
        }

        return result;
    }

    private static Object get(List<Object> array, String[] keys, int offset, final int count) {
        String currentKey = keys[offset];
        Object result = null;
        {
            int realIndex = -1;
            // A component that is not a number leaves realIndex at -1, so the lookup yields null
            // instead of throwing.
            try { realIndex = Integer.valueOf(currentKey); } catch (Throwable ignored) {}
            if (realIndex >= 0 && realIndex < array.size())
                result = array.get(realIndex);
        }

        if (result == null)
            return null;

        offset++;

        if (offset < count) {
            if (result instanceof Map)
                result = get((Map<String, Object>)result, keys, offset, count);
            else if (result instanceof List)
                result = get((List<Object>) result, keys, offset, count);
            else { // result is neither a Map nor a List
                result = get(result, keys, offset, count);
            }
        }

        return result;
    }

    /**
     * Any component left below a non-container value resolves to null.
     */
    private static Object get(Object object, String[] keys, int offset, final int count) {
        return null;
    }

    /**
     * Public callers pass offset 0 and count equal to keys.length, so offset tracks currentKey's
     * index. For example, put on an empty map with "a.0.b" stores null at "a", replaces that null
     * with a new HashMap and attaches it as root "a". It does the same for "0", then stores v at
     * "b", giving {a:{"0":{b:v}}}.
     */
    private static void put(final Object root, Object value, String[] keys, int offset, final int count) {
        Object location = root;
        Object parentLocation = null;
        String parentKey = null;
        int parentArrayIndex = -1;

        for (String currentKey : keys) {
            Object currentLocation = location;

            boolean lastKeyPiece = offset + 1 == count;
            // Intermediate steps write null, and only when the slot is empty or holds a scalar.
            // Existing child containers are kept.
            final Object itemToPut = lastKeyPiece ? value : null;
            final String nextItemKey = lastKeyPiece ? null : keys[offset + 1];

            // These holders act as out-parameters reporting which map key or list index was
            // written, so the loop can descend into it.
            ValueHolder prntKey = new ValueHolder(null);
            ValueHolder prntIndx = new ValueHolder(-1);

            location = getContainerAfterPutting(itemToPut, currentKey, nextItemKey,
                    location, root, prntKey, prntIndx);
            String currentParentKey = (String) prntKey.value;
            int currentParentArrayIndex = (Integer) prntIndx.value;

            // a replaced inner container must be re-attached to its parent (the root is never
            // replaced, so there is always one)
            if (location != currentLocation) {
                if (parentKey != null)
                    ((Map)parentLocation).put(parentKey, location);
                else
                    ((List)parentLocation).set(parentArrayIndex, location);
            }

            parentLocation = location;
            parentKey = currentParentKey;
            parentArrayIndex = currentParentArrayIndex;

            // Descends into the child just written or kept. A null child becomes a fresh HashMap
            // on the next step.
            if (parentKey != null)
                location = ((Map) location).get(parentKey);
            else
                location = ((List)location).get(parentArrayIndex);

            offset++;
        }
    }

    /**
     * Returns the container that now holds the slot, which is either the given one or a
     * replacement. Exactly one of parentKey and parentArrayIndex is set: the key for maps, the
     * index for lists.
     */
    private static Object getContainerAfterPutting(Object value, String currentKey,
                                  String nextKey, Object container, Object root, ValueHolder parentKey, ValueHolder parentArrayIndex) {
        parentKey.value = null;
        parentArrayIndex.value = -1;

        if (container instanceof List) {
            // The caller's own root is written in place; only inner containers are copied.
            if (!(container instanceof ArrayList) && container != root)
                container = new ArrayList<Object>((List) container);
            int realIndex = Integer.valueOf(currentKey);
            // Pads with nulls up to the index. For example, with size 1 and index 3 it appends
            // nulls at 1, 2 and 3, then sets index 3.
            for (int i = ((List) container).size(); i <= realIndex; i++)
                ((List) container).add(null);

            if (nextKey == null)
                ((List) container).set(realIndex, value);
            else {
                Object alreadyExists = ((List) container).get(realIndex);
                if (alreadyExists == null || !(alreadyExists instanceof List) && !(alreadyExists instanceof Map))
                    ((List) container).set(realIndex, value);
            }
            parentArrayIndex.value = realIndex; // update indexes of parent
        } else {
            // Anything that is neither a List nor a Map, including null or a scalar, is replaced
            // by a new HashMap. Any scalar that was stored there is lost.
            if (!(container instanceof Map))
                container = new HashMap();
            else if (!(container instanceof HashMap) && container != root)
                container = new HashMap((Map) container);

            if (nextKey == null)
                ((Map) container).put(currentKey, value);
            else {
                Object alreadyExists = ((Map) container).get(currentKey);
                if (alreadyExists == null || !(alreadyExists instanceof List) && !(alreadyExists instanceof Map))
                    ((Map) container).put(currentKey, value);
            }
            parentKey.value = currentKey; // update last key name
        }

        return container;
    }
}
