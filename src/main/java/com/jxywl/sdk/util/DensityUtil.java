/*
 * Converts between dp and pixels using AwSDK.mActivity's screen density; adding 0.5 before the int
 * cast rounds positive values to the nearest whole number.
 */
package com.jxywl.sdk.util;

import com.jxywl.sdk.AwSDK;

public class DensityUtil {

    public static int dp2px(float dp) {
        return (int) (dp * density() + 0.5f);
    }

    public static int px2dip(float px) {
        return (int) (px / density() + 0.5f);
    }

    private static float density() {
        return AwSDK.mActivity.getResources().getDisplayMetrics().density;
    }
}
