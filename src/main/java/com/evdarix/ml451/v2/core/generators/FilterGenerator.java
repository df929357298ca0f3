package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Filter;

/**
 * Builds a new filter for an ADD_FILTER or REMOVE_FILTER instruction of a mapped custom type.
 */
public interface FilterGenerator {

    Filter getFilter(Object... params);
}
