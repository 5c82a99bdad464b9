package com.jxywl.sdk.util;

import android.widget.TextView;

/**
 * Counts 60 s down on a "send code" view, which stays disabled meanwhile.
 */
public class SendVerifyCodeUtil {
    private static final int SECONDS = 60;
    private final TextView view;
    private CharSequence text;
    private int left;

    public SendVerifyCodeUtil(TextView view) {
        this.view = view;
    }

    public void send() {
        // a second send while counting restarts nothing
        if (left > 0) return;
        text = view.getText();
        left = SECONDS;
        view.setEnabled(false);
        tick();
    }

    private void tick() {
        if (left == 0) {
            view.setText(text);
            view.setEnabled(true);
            return;
        }
        view.setText(left + "s");
        left--;
        MainLooper.getInstance().postDelayed(this::tick, 1000);
    }
}
