/*
 * Wraps android.util.Log under one tag. The level flags are read once when the class loads, so
 * later changes to the tag's log level have no effect here. Info, debug and warning output also
 * need setLog(true), while error output depends only on the tag's level.
 */
package com.ixlalio.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    private static final String TAG = "Ixlalio";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    private static final boolean WARNING = Log.isLoggable(TAG, Log.WARN);
    private static final boolean ERROR = Log.isLoggable(TAG, Log.ERROR);
    private static final boolean INFO = Log.isLoggable(TAG, Log.INFO);
    /**
     * Off by default. setLog switches it, and every info, debug and warning call reads it.
     */
    private static boolean mIsLoggable = false;

    public static void setLog(boolean value) {
        mIsLoggable = value;
    }

    public static void i(String msg) {
        if (mIsLoggable && INFO)
            Log.i(TAG, msg);
    }

    /**
     * Vararg parts are joined with single spaces; for example, ("a", 1) logs "a 1".
     */
    public static void d(Object... msg) {
        if (mIsLoggable && DEBUG)
            Log.d(TAG, TextUtils.join(" ", msg));
    }

    public static void d(String msg) {
        if (mIsLoggable && DEBUG)
            Log.d(TAG, msg);
    }

    public static void w(String msg) {
        if (mIsLoggable && WARNING)
            Log.w(TAG, msg);
    }

    public static void w(Object... msg) {
        if (mIsLoggable && WARNING)
            Log.w(TAG, TextUtils.join(" ", msg));
    }

    public static void e(String msg) {
        if (ERROR)
            Log.e(TAG, msg);
    }

    public static void e(Object... msg) {
        if (ERROR)
            Log.e(TAG, TextUtils.join(" ", msg));
    }

    /**
     * The throwable is passed to Log.e, so its stack trace is printed after the joined message.
     */
    public static void e(Throwable throwable, Object... msg) {
        if (ERROR)
            Log.e(TAG, TextUtils.join(" ", msg), throwable);
    }
}
