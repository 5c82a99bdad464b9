package com.jxywl.sdk.util;

import android.app.Activity;

public class ContextUtil {

    /**
     * True when the Activity is missing, finishing or destroyed.
     */
    public static boolean isDestroy(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
