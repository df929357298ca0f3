package com.evdarix.ml451.core.additions.object;

import java.util.List;
import java.util.Map;

/**
 * An object that keeps other objects alive alongside itself.
 */
public interface RelatedObjectsHolder {

	List<Object> getRelatedObjectsList();

	Map<String, Object> getRelatedObjectsMap();
}
