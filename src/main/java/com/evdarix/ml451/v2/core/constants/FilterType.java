package com.evdarix.ml451.v2.core.constants;

/**
 * Filter kinds an ADD_FILTER instruction can name. The ordinal is the integer sent to and from JavaScript, and toString() gives the constant
 * name the script constants are built from.
 */
public enum FilterType {
    CLASS, NOT_CLASS, VERTICAL, HORIZONTAL, PORTRAIT, LANDSCAPE, PHONE, TABLET, RATIO, CUSTOM;

    /**
     * The constants in ordinal order, indexed by the integers JavaScript sends.
     */
    public static final class values {
        public static final FilterType[] VALUES = FilterType.values();
    }
}
