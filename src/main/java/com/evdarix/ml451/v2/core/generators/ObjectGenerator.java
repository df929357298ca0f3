package com.evdarix.ml451.v2.core.generators;

/**
 * Builds a new object for a CREATE_OBJECT instruction; params are the whole instruction params.
 */
public interface ObjectGenerator {

    Object getObject(Object... params);
}
