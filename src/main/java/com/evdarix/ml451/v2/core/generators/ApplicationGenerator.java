package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Application;

/**
 * Builds a new application for a CREATE_OBJECT instruction; params are the whole instruction params.
 */
public interface ApplicationGenerator {

    Application getApplication(Object... params);
}
