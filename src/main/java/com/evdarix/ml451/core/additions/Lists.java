package com.evdarix.ml451.core.additions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lists {

    /**
     * A new mutable list of the items. The return type stays raw, as callers cast it to the list
     * type they need.
     */
    @SafeVarargs
    @SuppressWarnings("rawtypes")
    public static <T> List asList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
