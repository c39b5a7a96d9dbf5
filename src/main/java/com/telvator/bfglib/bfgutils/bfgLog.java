/*
 * Thin static wrappers that pass a tag, message and optional throwable straight to
 * android.util.Log at debug, error or info level; debug and d with a throwable make the same Log.d
 * call.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

/**
 * bfglib's log, over android.util.Log.
 */
public class bfgLog
{
    public static void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable)
    {
        Log.d(tag, message, throwable);
    }

    public static void d(String tag, String message, Throwable throwable)
    {
        Log.d(tag, message, throwable);
    }

    public static void e(String tag, String message)
    {
        // String.valueOf turns a null message into the text "null" before it reaches Log.e.
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }

    public static void i(String tag, String message)
    {
        Log.i(tag, message);
    }
}
