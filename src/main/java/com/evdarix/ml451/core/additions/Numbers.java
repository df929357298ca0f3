/*
 * Converts loosely typed values (numbers, booleans, numeric or percentage text) into int, long and
 * float; each goes through one double conversion, except that asLong takes a Number's own long
 * value.
 */
package com.evdarix.ml451.core.additions;

public class Numbers {

    public static int asInt(Object value) {
        // The cast truncates toward zero: "2.9" gives 2 and "-1.5" gives -1.
        return (int) asDouble(value);
    }

    public static long asLong(Object value) {
        // Read directly so that longs beyond 2^53 keep their exact value.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return (long) asDouble(value);
    }

    public static float asFloat(Object value) {
        return (float) asDouble(value);
    }

    /**
     * null and text that is no number give 0; a Boolean gives 1 or 0; a percentage gives its
     * fraction ("50%" is 0.5).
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
            String text = value.toString().trim();
            if (text.endsWith("%")) {
                // Example: " 12.5 % " trims to "12.5 %", then cuts to "12.5 " and trims to "12.5",
                // giving 0.125.
                return Double.parseDouble(text.substring(0, text.length() - 1).trim()) / 100;
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
