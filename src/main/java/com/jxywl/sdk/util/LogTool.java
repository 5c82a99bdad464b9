/*
 * Wraps android.util.Log with one shared tag; String.valueOf lets a null message print as "null"
 * instead of failing.
 */
package com.jxywl.sdk.util;

import android.util.Log;

/**
 * SDK log; prints only while isDebug is on.
 */
public class LogTool {
    public static final String TAG_PUBLIC = "AwSDK";
    /**
     * Starts false, so nothing prints until it is set to true.
     */
    public static boolean isDebug;

    public static void d(String msg) {
        d(TAG_PUBLIC, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        if (isDebug) Log.w(TAG_PUBLIC, String.valueOf(msg));
    }

    public static void e(String msg) {
        if (isDebug) Log.e(TAG_PUBLIC, String.valueOf(msg));
    }

    public static void e(Throwable throwable) {
        if (isDebug) Log.e(TAG_PUBLIC, String.valueOf(throwable), throwable);
    }
}
