package com.jxywl.sdk.util;

import android.os.SystemClock;

/**
 * Guards buttons against double taps.
 */
public class ClickUtils {
    private static long lastClickTime;

    public static boolean isFastClick() {
        return isFastClick(500);
    }

    /**
     * True when the last accepted click was less than ms ago; else this click is accepted.
     */
    public static synchronized boolean isFastClick(long ms) {
        long time = SystemClock.elapsedRealtime();
        long diff = time - lastClickTime;
        // The first click, and a clock that went back, never count as fast
        if (lastClickTime > 0 && diff >= 0 && diff < ms) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
