package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Action;

/**
 * Builds a new action for a CREATE_OBJECT instruction; params are the whole instruction params.
 */
public interface ActionGenerator {

    Action getAction(Object... params);
}
