package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Widget;

/**
 * Builds a new widget for a CREATE_OBJECT instruction; params are the whole instruction params.
 */
public interface WidgetGenerator {

    Widget getWidget(Object... params);
}
