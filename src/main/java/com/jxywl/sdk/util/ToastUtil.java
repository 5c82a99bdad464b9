package com.jxywl.sdk.util;

import android.widget.Toast;

import com.jxywl.sdk.AwSDK;

public class ToastUtil {

    /**
     * Shows a short toast on the main thread; an empty message shows nothing.
     */
    public static void toast(String msg) {
        if (Kits.Empty.check(msg)) return;
        MainLooper.getInstance().post(() -> Toast.makeText(AwSDK.mActivity, msg, Toast.LENGTH_SHORT).show());
    }
}
