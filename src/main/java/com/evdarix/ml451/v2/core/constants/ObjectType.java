package com.evdarix.ml451.v2.core.constants;

/**
 * Kinds of bridge objects a CREATE_OBJECT instruction can build. The ordinal is the integer sent to and from JavaScript, and toString() gives the constant
 * name the script constants are built from.
 */
public enum ObjectType {
    WIDGET, ASSET, ACTION, APPLICATION, CUSTOM;

    /**
     * The constants in ordinal order, indexed by the integers JavaScript sends.
     */
    public static final class values {
        public static final ObjectType[] VALUES = ObjectType.values();
    }
}
