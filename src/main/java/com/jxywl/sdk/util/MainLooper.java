package com.jxywl.sdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler of the main thread: post and postDelayed always queue, so posted work keeps its order.
 */
public class MainLooper extends Handler {
    private static MainLooper instance;

    private MainLooper(Looper looper) {
        super(looper);
    }

    public static synchronized MainLooper getInstance() {
        // A new main Looper (as in a fresh test) gets a new handler
        if (instance == null || instance.getLooper() != Looper.getMainLooper()) {
            instance = new MainLooper(Looper.getMainLooper());
        }
        return instance;
    }
}
