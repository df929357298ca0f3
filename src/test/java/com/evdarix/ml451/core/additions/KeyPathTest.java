/*
 * Checks that KeyPath.put writes through dotted paths into the very map or list passed in,
 * building nested containers on the way.
 */
package com.evdarix.ml451.core.additions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values put under dotted key paths.
 */
public class KeyPathTest {

    @Test
    public void aPutReachesTheCallersOwnRootOfAnyKind() {
        Map<String, Object> map = new TreeMap<>();
        // The "issue" segment gets a nested map holding "title", which KeyPath.get reads back.
        KeyPath.put(map, "issue.title", "Mars");
        KeyPath.put(map, "page", 2);
        assertEquals("Mars", KeyPath.get(map, "issue.title"));
        assertEquals(2, map.get("page"));

        List<Object> list = new LinkedList<>();
        // The "1" segment acts as a list index: index 0 is padded with null and index 1 gets a map
        // holding "title".
        KeyPath.put(list, "1.title", "Venus");
        assertEquals(Arrays.asList(null, Maps.asMap("title", "Venus")), list);
    }
}
