/*
 * Static helpers that pass a tag and a message, plus an optional throwable at error level,
 * straight to the matching android.util.Log method, adding nothing of their own.
 */
package com.evdarix.foundation;

import android.util.Log;

/**
 * Logging of the foundation classes, handed on to {@link Log}.
 */
public class MLLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
