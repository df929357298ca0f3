package com.evdarix.ml451.v2.core.constants;

/**
 * Widget kinds with a default generator, plus CUSTOM for mapped ones. The ordinal is the integer sent to and from JavaScript, and toString() gives the constant
 * name the script constants are built from.
 */
public enum WidgetType {
    EMPTY, ZONES, IMAGE, RICH_IMAGE, ACTIVITY_INDICATOR, TEXT, LINEAR_HORIZONTAL, LINEAR_VERTICAL,
    GRID_VERTICAL, LIST_VERTICAL, LIST_HORIZONTAL, PAGER_HORIZONTAL, DRAWER, COVERFLOW, WEB,
    TEXTFIELD, SELECT, CUSTOM;

    /**
     * The constants in ordinal order, indexed by the integers JavaScript sends.
     */
    public static final class values {
        public static final WidgetType[] VALUES = WidgetType.values();
    }
}
