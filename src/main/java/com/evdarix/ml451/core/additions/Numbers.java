package com.evdarix.ml451.core.additions;

public class Numbers {

    private static final java.util.regex.Pattern LEADING_NUMBER = java.util.regex.Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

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
     * null and text that doesn't start with a number give 0; a Boolean gives 1 or 0. Text is read
     * up to the end of its leading number, so a unit may follow it; a percentage is a fraction:
     * "50%" gives 0.5, "12px" gives 12.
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
        java.util.regex.Matcher number = LEADING_NUMBER.matcher(value.toString().trim());
        if (!number.lookingAt()) {
            return 0;
        }
        return Double.parseDouble(number.group()) / (value.toString().trim().substring(number.end()).equals("%") ? 100 : 1);
    }
}
