package com.evdarix.ml451.core.additions;

public class Stack
{
    /**
     * @return Current thread's stack trace as a human-readable string
     */
    public static String asString()
    {
        String stack = "";
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement trace : stackTrace)
        {
            stack += trace.toString() + "\n";
        }
        // trim drops the trailing newline added by the loop.
        return stack.trim();
    }
}
