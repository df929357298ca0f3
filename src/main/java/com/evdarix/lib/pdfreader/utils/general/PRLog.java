package com.evdarix.lib.pdfreader.utils.general;

/**
 * Logging helper; all logging is currently disabled
 */
public class PRLog {
    /**
     * Debug logging switch, currently unused
     */
    private static final boolean DEBUG_LOGGING = false;

    /**
     * File info switch, currently unused
     */
    private static final boolean FILE_INFO = false;


    /**
     * Private so the helper is only used through its static methods.
     */
    private PRLog() {
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @return Always 0
     */
    public static final int v(String tag, String msg) {
        // Every method here ignores its arguments and returns 0, so nothing is ever logged
        // whatever the switches say. Callers still pay for building the message, since Java
        // evaluates arguments before the call.
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @param tr  The throwable
     * @return Always 0
     */
    public static final int v(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @return Always 0
     */
    public static final int d(String tag, String msg) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @param tr  The throwable
     * @return Always 0
     */
    public static final int d(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @return Always 0
     */
    public static final int i(String tag, String msg) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @param tr  The throwable
     * @return Always 0
     */
    public static final int i(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @return Always 0
     */
    public static final int w(String tag, String msg) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @param tr  The throwable
     * @return Always 0
     */
    public static final int w(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @return Always 0
     */
    public static final int e(String tag, String msg) {
        return 0;
    }

    /**
     * @param tag The tag
     * @param msg The message
     * @param tr  The throwable
     * @return Always 0
     */
    public static final int e(String tag, String msg, Throwable tr) {
        return 0;
    }
}
