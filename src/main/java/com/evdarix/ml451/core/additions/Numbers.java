package com.evdarix.ml451.core.additions;

public class Numbers {

    public static int asInt(Object value) {
        return (int) asDouble(value);
    }

    public static long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return (long) asDouble(value);
    }

    public static float asFloat(Object value) {
        return (float) asDouble(value);
    }

    /**
     * null and text that is no number give 0; a Boolean gives 1 or 0.
     */
    private static double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
