package com.evdarix.ml451.v2.core.constants;

/**
 * Asset kinds; only mapped CUSTOM assets exist. The ordinal is the integer sent to and from JavaScript, and toString() gives the constant
 * name the script constants are built from.
 */
public enum AssetType {
    CUSTOM;

    /**
     * The constants in ordinal order, indexed by the integers JavaScript sends.
     */
    public static final class values {
        public static final AssetType[] VALUES = AssetType.values();
    }
}
