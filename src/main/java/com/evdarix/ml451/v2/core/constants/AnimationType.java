package com.evdarix.ml451.v2.core.constants;

/**
 * Animations a widget can be shown or hidden with. The ordinal is the integer sent to and from JavaScript, and toString() gives the constant
 * name the script constants are built from.
 */
public enum AnimationType {
    FADE_IN, FADE_OUT, SLIDE_FROM_TOP, SLIDE_TO_TOP;

    /**
     * The constants in ordinal order, indexed by the integers JavaScript sends.
     */
    public static final class values {
        public static final AnimationType[] VALUES = AnimationType.values();
    }
}
