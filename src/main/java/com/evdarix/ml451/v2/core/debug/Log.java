/*
 * Static calls that hand a tag and message to android.util.Log at the matching level; the last one
 * also passes a throwable.
 */
package com.evdarix.ml451.v2.core.debug;

/**
 * The engines' logging facade, handed on to {@link android.util.Log}.
 */
public class Log {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", and every method here does the
        // same.
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
