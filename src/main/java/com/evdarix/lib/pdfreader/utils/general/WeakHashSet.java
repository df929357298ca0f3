package com.evdarix.lib.pdfreader.utils.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Set holding its elements weakly: an element the rest of the program drops leaves the set.
 * Iteration runs over a snapshot, so elements may be added or removed meanwhile.
 */
public class WeakHashSet<T> implements Iterable<T> {

    private final Map<T, Boolean> mMap = new WeakHashMap<>();

    public boolean add(T element) {
        return mMap.put(element, Boolean.TRUE) == null;
    }

    public boolean remove(Object element) {
        return mMap.remove(element) != null;
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(mMap.keySet())).iterator();
    }
}
